/*
 * Writes and reads a two-level SparseArray of Parcelables: each outer key is a screen id whose
 * value maps view ids to saved states. writeToParcel and CREATOR share one layout, a count (or -1
 * for null) followed by key and value pairs, so a change to one must be matched in the other.
 */
package net.zalvonex.android.mabase;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;

/**
 * Parcelable holding the saved view states of detached screens, keyed by screen id and view id.
 */
public final class SavedState implements Parcelable {
    public static final Parcelable.Creator<SavedState> CREATOR
            = new Parcelable.Creator<SavedState>() {
                public SavedState createFromParcel(Parcel in) {
                    // Nested states are read with this class's class loader, so their classes must
                    // be visible to it.
                    final ClassLoader classLoader=SavedState.class.getClassLoader();
                    final int       size1=in.readInt();
                    SparseArray<SparseArray<Parcelable>>  detached;
                    // -1 restores a null outer array, distinct from an empty one written as 0.
                    if (size1 == -1) {
                        detached=null;
                    } else {
                        detached=new SparseArray<SparseArray<Parcelable>>(size1);
                        // Counts down from the written size; entries are appended in the written
                        // order, which is ascending key order, as append expects.
                        for (int i= size1; i != 0; --i) {
                            final int screenId=in.readInt();
                            final int       size2=in.readInt();
                            SparseArray<Parcelable> sparse2;
                            // -1 restores a null inner array for that screen id.
                            if (size2 == -1) {
                                sparse2=null;
                            } else {
                                sparse2=new SparseArray<Parcelable>(size2);
                                for (int j= size2; j != 0; --j) {
                                    final int viewId=in.readInt();
                                    final Parcelable state=in.readParcelable(classLoader);
                                    sparse2.append(viewId, state);
                                    }
                                }
                            detached.append(screenId, sparse2);
                            }
                    }
                    return new SavedState(detached);
                }

                public SavedState[] newArray(int size) {
                    return new SavedState[size];
                }
            };
        
    public final SparseArray<SparseArray<Parcelable>> detached;
        
    public SavedState(SparseArray<SparseArray<Parcelable>> detached) {
        this.detached=detached;
    }
    
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {        
        // Null is written as -1 so it reads back as null rather than empty.
        if (detached == null) {
            out.writeInt(-1);
        } else {
            final int size1=detached.size();
            out.writeInt(size1);
            for(int i=0; i != size1; ++i) {
                out.writeInt(detached.keyAt(i));
                final SparseArray<Parcelable> sparse2=detached.valueAt(i);
                if (sparse2 == null) {
                    out.writeInt(-1);
                } else {
                    final int size2=sparse2.size();
                    out.writeInt(size2);
                    for(int j=0; j != size2; ++j) {
                        out.writeInt(sparse2.keyAt(j));
                        Parcelable inside=sparse2.valueAt(j);
                        // writeParcelable records each state's class name, which readParcelable
                        // needs to rebuild it.
                        out.writeParcelable(inside, flags);
                    }
                }
            }
        }
    }
}
