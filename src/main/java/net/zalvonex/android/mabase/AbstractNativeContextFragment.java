/*
 * Binds a native pointer, held in nativeContext, to the fragment lifecycle and gives each instance
 * an id counter. Subclasses implement endContext, which onDestroy calls with the stored pointer
 * before the superclass teardown. onViewCreated reloads the pointer from savedState when a caller
 * has set that bundle.
 */
package net.zalvonex.android.mabase;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

public abstract class AbstractNativeContextFragment extends Fragment {
	public static int mids = 0;
	public final IdProvider mId;

	public static final String TAG = AbstractNativeContextFragment.class.getSimpleName();

	public AbstractNativeContextFragment() {
		super();

		// ids are shared across all instances
		mId = new IdProvider() {
			@Override
			public int incIdCount() {
				// Pre-increment on a static field, so the first call from any instance returns 1
				// and the next returns 2.
				return ++AbstractNativeContextFragment.mids;
			}
		};
	}

	public abstract void endContext(long ptr);

	public long nativeContext = 0;

	@Override
	public void onDestroy() {
		try {
			// Any Throwable from endContext or finalize is printed and swallowed, so
			// super.onDestroy still runs.
			endContext(this.nativeContext);
			finalize();
		} catch (Throwable e) {
			e.printStackTrace();
		}
		super.onDestroy();
	}

	@Override
	public void finalize() throws Throwable {
		super.finalize();
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	public Bundle savedState = null;

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		if (this.savedState != null) {
			// Bundle.getLong returns 0 when the "mnativeContext" key is absent.
			this.nativeContext = this.savedState.getLong("mnativeContext");
		}
	}
}
