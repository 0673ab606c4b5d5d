/*
 * Preference whose constructors all call init, so it never persists its value and always renders
 * with the settings_list_item layout. The four constructors match the Preference superclass, which
 * allows creating it in code or inflating it from XML.
 */
package net.zalvonex.android.mabase;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;

import androidx.preference.Preference;

/**
 * Optional: Custom Preference setup
 */
@SuppressWarnings({"EmptyMethod", "UnusedParameters"})
public class SettingsPreference extends Preference {

    // The four-argument superclass constructor, which takes defStyleRes, exists only from API 21,
    // hence the annotation.
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public SettingsPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    public final void init() {
        // With persistence off, the value is not written to SharedPreferences.
        setPersistent(false);
        setLayoutResource(R.layout.settings_list_item);
    }

    public SettingsPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public SettingsPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SettingsPreference(Context context) {
        super(context);
        init();
    }
}
