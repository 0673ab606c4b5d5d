/*
 * Settings screen whose displayed values are read from and written to native code: on load each
 * leaf preference is filled from a native getter, and each user change goes through one static
 * listener to the matching native setter. updatePrefItem handles both directions, chosen by
 * whether a new value is given. When a setter reports a positive result, the page is rebuilt by
 * swapping in a fresh preference fragment, after reapplying the UI locale for a language change,
 * so titles and summaries are reloaded. The static instance field lets that static path reach the
 * live activity.
 */
package net.zalvonex.android.app;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreferenceCompat;

import java.util.Calendar;
import java.util.Locale;

import net.zalvonex.android.R;
import net.zalvonex.android.mabase.AbstractActivityBase;
import net.zalvonex.android.mabase.AbstractBaseActivity;
import net.zalvonex.android.mabase.SettingsSeekBarPreference;

public class SettingsActivityCompat extends AbstractBaseActivity implements PreferenceFragmentCompat.OnPreferenceStartScreenCallback {
	public static final String TAG = SettingsActivityCompat.class.getSimpleName();

	public Fragment mFragment;

	/**
	 * Author summary with the current year, built once per process by the first onCreate and
	 * rebuilt after a reloading change; while it is null the about_author summary is left as it
	 * is.
	 */
	public static String mAuthor = null;
	/**
	 * Static handle used by the static update path. Each onCreate sets it, also on recreation, and
	 * onDestroy clears it.
	 */
	public static SettingsActivityCompat instance = null;

	/**
	 * Shared by every leaf preference that has no listener of its own; returning true lets the
	 * library accept and store the new value after updatePrefItem has pushed it to native code.
	 */
	public static final Preference.OnPreferenceChangeListener sBindPreferenceListener = new Preference.OnPreferenceChangeListener() {
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			updatePrefItem(preference, newValue);
			return true;
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_settings_compat);

		setupToolbar();

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}

		if (mAuthor == null) {
			mAuthor = getResources().getString(R.string.pref_summary_about_author) + " \u00a9 " + Calendar.getInstance().get(Calendar.YEAR);
		}

		instance = this;
		// Only on a fresh start: after recreation the fragment manager restores the fragment
		// itself, so its state is kept, and mFragment is then left unset.
		if (savedInstanceState == null) {
			FragmentManager fm = getSupportFragmentManager();
			Fragment fragment = fm.findFragmentByTag(preferenceFragment.TAG);
			if (fragment == null) {
				fragment = new preferenceFragment();
			}
			FragmentManager manager = getSupportFragmentManager();
			FragmentTransaction transaction = manager.beginTransaction();
			transaction.replace(R.id.settings_headers_frame, fragment, preferenceFragment.TAG);
			transaction.commit();
			mFragment = fragment;
		}
	}

	/**
	 * Root preference page built from pref_compat; each time its preferences are created,
	 * initItems fills them from native values and attaches the change listener.
	 */
	public static class preferenceFragment extends PreferenceFragmentCompat {
		static final String TAG = preferenceFragment.class.getSimpleName() + "Tag";

		/**
		 * Enabled callback. While this fragment is at least started, Back closes the activity, as
		 * the Up arrow does.
		 */
		public final OnBackPressedCallback callback = new OnBackPressedCallback(true) {
			@Override
			public void handleOnBackPressed() {
				requireActivity().finish();
			}
		};

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			setHasOptionsMenu(false);

			// Registered with this fragment as lifecycle owner, so the dispatcher drops the
			// callback when the fragment is destroyed and a replacement fragment registers its
			// own.
			requireActivity().getOnBackPressedDispatcher()
					.addCallback(this, callback);
		}

		@Override
		public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
			setPreferencesFromResource(R.xml.pref_compat, rootKey);

			SettingsActivityCompat.initItems(getPreferenceScreen());
		}

		@Override
		public void onDestroy() {
			super.onDestroy();
		}

		@Override
		public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
			super.onViewCreated(view, savedInstanceState);
			// The padding values are raw pixels, not dp, so their visual size depends on screen
			// density.
			view.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.colorWhite));
			view.setPadding(10, 5, 10, 0);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The toolbar Up arrow closes settings rather than navigating to a parent activity.
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPreferenceStartScreen(PreferenceFragmentCompat preferenceFragmentCompat, PreferenceScreen preferenceScreen) {
		return true;
	}

	/**
	 * For the switches, any native value above zero counts as on; each setter returns an int, and
	 * a positive one makes updatePrefItem rebuild the page.
	 */
	static public native int getCaseSensitive();
	static public native int getFontSize();
	static public native int getRowsPerPage();
	static public native String getFontFace();
	static public native int getWrapVerses();
	static public native int getShowSections();
	static public native int getShowBookNames();
	static public native int getShowVerseNumbers();

	public static native String getLanguage();
	public static native int setLanguage(String language);

	static public native int setCaseSensitive(int value);
	static public native int setFontFace(String text);
	static public native int setFontSize(int value);
	static public native int setRowsPerPage(int value);
	static public native int setWrapVerses(int value);
	static public native int setShowBookNames(int value);
	static public native int setShowSections(int value);
	static public native int setShowVerseNumbers(int value);

	/**
	 * Walks the preference tree depth first: groups only recurse and return 0, since child results
	 * are dropped. Each leaf is filled by updatePrefItem with a null value, which only calls
	 * getters and so returns 0 here, keeping initialisation from triggering a rebuild.
	 */
	public static int initItems(final Preference pref) {
		int result = 0;
		if (pref instanceof PreferenceGroup) {
			PreferenceGroup prefGroup = (PreferenceGroup) pref;
			for (int i = 0, cnt = prefGroup.getPreferenceCount(); i < cnt; ++i) {
				initItems(prefGroup.getPreference(i));
			}
		} else {
			result = updatePrefItem(pref, null);
			// Leaves that already carry a listener keep it and also skip the seek-bar range setup.
			if (pref.getOnPreferenceChangeListener() == null) {
				pref.setOnPreferenceChangeListener(sBindPreferenceListener);
				// Seek bars get a range of 5 to 27; mSeekBar may still be null, in which case only
				// the MIN and MAX fields change, and setMin is only called on Android O and later,
				// where SeekBar has it.
				if (pref instanceof SettingsSeekBarPreference) {
					SettingsSeekBarPreference seekBarPref = (SettingsSeekBarPreference) pref;
					seekBarPref.MIN = 5;
					SeekBar seekBar = seekBarPref.mSeekBar;
					if (seekBar != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
						seekBar.setMin(seekBarPref.MIN);
					}
					seekBarPref.MAX = 27;
					seekBar = seekBarPref.mSeekBar;
					if (seekBar != null) {
						seekBar.setMax(seekBarPref.MAX);
					}
				}
			}
		}
		return result;
	}

	/**
	 * objValue selects the direction: null loads the current native value into the widget and its
	 * summary, non-null writes a user change to native code. Keys not handled here have no effect.
	 * Returns the native setter's result, or 0 when no setter ran.
	 */
	public static int updatePrefItem(final Preference pref, Object objValue) {
		String key = pref.getKey();
		String value;
		String name;

		int result = 0;
		int resultSummary = 0;

		if (pref instanceof ListPreference) {
			ListPreference listPref = (ListPreference) pref;
			if (objValue != null) {
				// A value not among the entry values gives index -1, and then neither the summary
				// nor the native state changes.
				int index = listPref.findIndexOfValue(objValue.toString());
				if (index != -1) {
					name = listPref.getEntries()[index].toString();
					value = listPref.getEntryValues()[index].toString();

					listPref.setSummary(name);

					if ("font_face".equals(key)) {
						result = setFontFace(value);
					} else if ("language".equals(key)) {
						result = setLanguage(value);
					} else if ("rows_per_page".equals(key)) {
						// Entry values for rows_per_page must be decimal integers, or parseInt
						// throws NumberFormatException out of the listener.
						result = setRowsPerPage(Integer.parseInt(value));
					}

				}
			} else {
				// The native value is pushed into the list only for a known key; the summary then
				// shows the entry label for whatever value the list holds.
				if ("font_face".equals(key)) {
					value = getFontFace();
				} else if ("language".equals(key)) {
					value = getLanguage();
				} else if ("rows_per_page".equals(key)) {
					value = String.valueOf(getRowsPerPage());
				} else {
					value = null;
				}

				if (value != null) {
					listPref.setValue(value);
				}
				name = String.valueOf(listPref.getEntry());
				pref.setSummary(name);
			}
		} else if (pref instanceof SwitchPreferenceCompat) {
			SwitchPreferenceCompat swtchPref = (SwitchPreferenceCompat) pref;

			int enabled;
			if ("wrap_verses".equals(key)) {
				if (objValue != null) {
					// The change listener runs before the switch stores its new state, so
					// isChecked still gives the old state and inverting it yields the new one: a
					// switch that was on sends 0.
					enabled = swtchPref.isChecked() ? 0 : 1;
					result = setWrapVerses(enabled);
				} else {
					enabled = getWrapVerses();
					swtchPref.setChecked(enabled > 0);
				}
				resultSummary = enabled == 0 ? R.string.pref_description_wrap_verses_off : R.string.pref_description_wrap_verses_on;
			} else if ("show_sections".equals(key)) {
				if (objValue != null) {
					enabled = swtchPref.isChecked() ? 0 : 1;
					result = setShowSections(enabled);
				} else {
					enabled = getShowSections();
					swtchPref.setChecked(enabled > 0);
				}
				resultSummary = enabled == 0 ? R.string.pref_description_show_sections_off : R.string.pref_description_show_sections_on;
			} else if ("show_book_names".equals(key)) {
				if (objValue != null) {
					enabled = swtchPref.isChecked() ? 0 : 1;
					result = setShowBookNames(enabled);
				} else {
					enabled = getShowBookNames();
					swtchPref.setChecked(enabled > 0);
				}
				resultSummary = enabled == 0 ? R.string.pref_description_show_book_names_off : R.string.pref_description_show_book_names_on;
			} else if ("show_verse_numbers".equals(key)) {
				if (objValue != null) {
					enabled = swtchPref.isChecked() ? 0 : 1;
					result = setShowVerseNumbers(enabled);
				} else {
					enabled = getShowVerseNumbers();
					swtchPref.setChecked(enabled > 0);
				}
				resultSummary = enabled == 0 ? R.string.pref_description_show_verse_numbers_off : R.string.pref_description_show_verse_numbers_on;
			} else if ("case_sensitive".equals(key)) {
				if (objValue != null) {
					enabled = swtchPref.isChecked() ? 0 : 1;
					result = setCaseSensitive(enabled);
				} else {
					enabled = getCaseSensitive();
					swtchPref.setChecked(enabled > 0);
				}
				resultSummary = enabled == 0 ? R.string.pref_description_case_sensitive_off : R.string.pref_description_case_sensitive_on;
			}
			// Keys not matched above leave resultSummary at 0, so their summary is untouched; app
			// resource ids are large positive values.
			if (resultSummary > 1) {
				pref.setSummary(pref.getContext().getString(resultSummary));
			}
		} else {
			int fontSize;
			if ("font_size".equals(key)) {
				SettingsSeekBarPreference seekPref = (SettingsSeekBarPreference) pref;
				if (objValue != null) {
					// On a change the size is taken from the preference's mProgress, and fontSize
					// is set to 0 so the summary is only written on the load path.
					result = setFontSize(seekPref.mProgress);
					fontSize = 0;
				} else {
					fontSize = getFontSize();
					// A native size of 0 leaves the seek bar at its own value and the summary
					// unchanged.
					if (fontSize != 0) {
						seekPref.setValue(fontSize);
					}
				}
				if (fontSize > 0) {
					pref.setSummary("" + fontSize);
				}
			} else if ("about_version".equals(key)) {
				pref.setSummary("3.1.2.12");
			} else if ("about_author".equals(key)) {
				if (mAuthor != null) {
					pref.setSummary(mAuthor);
				}
			}
		}
		// A positive setter result triggers a full rebuild of the settings page, with the progress
		// indicator shown around it.
		if (result > 0) {
			if (instance == null) {
				instance = new SettingsActivityCompat();
			}

			AbstractActivityBase.showProgress(instance, true);

			// For a language change the app locale is updated first, so the title, the author text
			// and the new fragment below resolve their strings in the new language.
			if ("language".equals(key)) {
				ZalvonexApplication.setUILanguageFromPrefs();
			}

			if (instance == null) {
				instance = new SettingsActivityCompat();
			}

			Resources resources = instance.getBaseContext().getResources();
			Configuration cfg = resources.getConfiguration();
			Locale loc1 = cfg.locale;

			Fragment fragment;
			fragment = new preferenceFragment();

			mAuthor = instance.getResources().getString(R.string.pref_summary_about_author) + " \u00a9 " + Calendar.getInstance().get(Calendar.YEAR);

			String title = instance.getResources().getString(R.string.title_activity_settings);
			instance.setTitle(title);
			if (instance.mToolbar != null) {
				ActionBar actionBar = instance.getSupportActionBar();
				if (actionBar != null) {
					actionBar.setTitle(title);
				}
			}

			FragmentManager manager = instance.getSupportFragmentManager();
			FragmentTransaction transaction = manager.beginTransaction();
			// Replacing under the same tag discards the old fragment; the new one's
			// onCreatePreferences reruns initItems, which reloads every value from native code.
			transaction.replace(R.id.settings_headers_frame, fragment, preferenceFragment.TAG);
			transaction.commit();

			AbstractActivityBase.showProgress(instance, false);
		}

		return result;
	}

	@Override
	public void onDestroy() {
		// Cleared only while it still points at this activity, so an instance set by a newer
		// onCreate is kept.
		if (instance == this) {
			instance = null;
		}
		super.onDestroy();
	}

	@Override
	public void onTrimMemComplete() {
	}
}
