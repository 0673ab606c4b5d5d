/*
 * Switch preference set up the same way as the plain settings preference. Each constructor calls
 * init, which turns persistence off and selects the settings_switch_item layout. Binding runs the
 * standard SwitchPreferenceCompat binding first and then looks up the layout's switchWidget view.
 */
package net.zalvonex.android.mabase;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;

import androidx.appcompat.widget.SwitchCompat;
import androidx.preference.PreferenceViewHolder;
import androidx.preference.SwitchPreferenceCompat;

/**
 * Optional: Custom Preference setup
 */
@SuppressWarnings({"EmptyMethod", "UnusedParameters"})
public class SettingsSwitchPreferenceCompat extends SwitchPreferenceCompat {

    // Requires API 21, where the superclass constructor taking defStyleRes exists.
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public SettingsSwitchPreferenceCompat(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    public final void init() {
        setPersistent(false);
        // The layout must contain a view with id switchWidget for the lookup during binding.
        setLayoutResource(R.layout.settings_switch_item);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder view) {
        super.onBindViewHolder(view);
        // If that view is not a SwitchCompat, the cast throws ClassCastException; if the view is
        // missing, the lookup returns null and the cast passes.
        SwitchCompat switchWidget = (SwitchCompat) view.findViewById(R.id.switchWidget);
    }

    public SettingsSwitchPreferenceCompat(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    // The constructor taking Context and AttributeSet is used when the preference is inflated from
    // XML.
    public SettingsSwitchPreferenceCompat(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SettingsSwitchPreferenceCompat(Context context) {
        super(context);
        init();
    }
}
