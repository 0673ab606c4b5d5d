/*
 * Preference showing a seek bar whose integer value is kept in mProgress. onBindViewHolder finds
 * the seek bar, shows mProgress and attaches mListener. While the user drags, in-range values go
 * to the summary. On release the value is clamped to MIN..MAX and passed to setValue, which stores
 * it and then persists it and notifies the change listener.
 */
package net.zalvonex.android.mabase;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.SeekBar;

import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

/**
 * Optional: Custom Preference setup
 */
@SuppressWarnings({"EmptyMethod", "UnusedParameters"})
public class SettingsSeekBarPreference extends Preference {

    // Bounds that the listener uses both for the summary and for clamping on release; setValue
    // clamps separately, to 0 and to the seek bar's own max.
    public int MIN = 0;
    public int MAX = 100;

    /**
     * The seekbar value.
     */
    public int mProgress;

    /**
     * The seekbar itself
     **/
    public AppCompatSeekBar mSeekBar;

    /**
     * Handles progress bar change
     */
    public final SeekBar.OnSeekBarChangeListener mListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Programmatic changes, such as setProgress during binding, leave the summary alone.
            if (!fromUser) return;

            // Out-of-range values keep the old summary: with MIN 0 and MAX 100, dragging to 150
            // shows nothing new.
            if (progress >= MIN && progress <= MAX) {
                setSummary(String.valueOf(progress));
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            int progress = seekBar.getProgress();
            // Example: with MIN 10, releasing at 4 stores 10.
            if (progress < MIN)
                progress = MIN;
            else if (progress > MAX)
                progress = MAX;
            setValue(progress);
        }
    };

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public SettingsSeekBarPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    public final void init() {
        setPersistent(false);
        setLayoutResource(R.layout.settings_seekbar_item);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder view) {
        super.onBindViewHolder(view);

        // Until this first bind, mSeekBar is null, so setValue updates mProgress but neither
        // persists nor notifies.
        mSeekBar = (AppCompatSeekBar) view.findViewById(R.id.seekbar);

        // set progress
        mSeekBar.setProgress(mProgress);

        // set change listener
        mSeekBar.setOnSeekBarChangeListener(mListener);
        // enable SeekBar
        mSeekBar.setEnabled(true);
    }

    @Override
    public Object onGetDefaultValue(TypedArray a, int index) {
        // Default read from the XML attribute, falling back to 0 when it is absent.
        return a.getInt(index, 0);
    }

    @Override
    public void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        // When restoring, mProgress is the fallback if nothing is persisted; otherwise the default
        // is unboxed, and a null default throws NullPointerException.
        setValue(restorePersistedValue ? getPersistedInt(mProgress) : (Integer) defaultValue);
    }

    public void setValue(int progress) {
        // Once bound, values above the seek bar's max are capped and negative ones become 0.
        // Example: with max 100, 130 becomes 100 and -5 becomes 0.
        if (mSeekBar != null && progress > mSeekBar.getMax()) {
            progress = mSeekBar.getMax();
        } else if (progress < 0) {
            progress = 0;
        }
        // An unchanged value stores nothing and does not notify the listener.
        if (progress != mProgress) {
            mProgress = progress;
            if (mSeekBar != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    mSeekBar.getMin();
                    mSeekBar.getMax();
                }
                // init turns persistence off, so this writes only if persistence is enabled again
                // later.
                if (shouldPersist()) {
                    persistInt(progress);
                }
                // The listener's boolean result is ignored because mProgress is already updated.
                callChangeListener(progress);
            }
        }
    }

    public SettingsSeekBarPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public SettingsSeekBarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SettingsSeekBarPreference(Context context) {
        super(context);
        init();
    }
}
