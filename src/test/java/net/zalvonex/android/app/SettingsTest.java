/*
 * Robolectric tests of the settings screen opened from the reader's menu: saved values and
 * summaries, saving and rebuilding on a change, the font size bounds, the language choice, and the
 * reader's state on return. openSettings fills main, settingsIntent and settingsController, which
 * backToTheReader then uses, so it must run first. Static setters of SettingsActivityCompat seed
 * values before the screen opens, and rerunning the application's onCreate shows what was saved.
 */
package net.zalvonex.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Looper;
import android.widget.SeekBar;

import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreferenceCompat;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;

import net.zalvonex.android.R;
import net.zalvonex.android.mabase.SettingsSeekBarPreference;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	ActivityController<MainActivity> main;
	Intent settingsIntent;
	ActivityController<SettingsActivityCompat> settingsController;

	/** Opens the settings from the reader's menu. */
	SettingsActivityCompat openSettings() {
		main = Screen.start(null);
		shadowOf(main.get()).clickMenuItem(R.id.preferences);
		// The menu item starts the settings for a result. Its intent builds the settings activity
		// and is later handed back together with the result.
		settingsIntent = shadowOf(main.get()).getNextStartedActivityForResult().intent;
		// Pausing and stopping the reader mirrors the reader being covered by the settings.
		main.pause().stop();
		settingsController = Robolectric.buildActivity(SettingsActivityCompat.class, settingsIntent).setup();
		return settingsController.get();
	}

	/** The Up arrow closes the settings; the reader comes back with request code 85's result. */
	MainActivity backToTheReader(SettingsActivityCompat settings) {
		shadowOf(settings).clickMenuItem(android.R.id.home);
		assertTrue(settings.isFinishing());
		// The steps run in the order restart, result, resume, so the result is delivered before
		// the reader resumes, as Android does when an activity comes back.
		main.restart();
		shadowOf(main.get()).receiveResult(settingsIntent, Activity.RESULT_CANCELED, null);
		main.resume();
		Screen.settle(main.get());
		return main.get();
	}

	static PreferenceFragmentCompat screen(SettingsActivityCompat settings) {
		// Idles first so a pending fragment replacement has taken place. A change can rebuild the
		// screen as a new fragment, so callers look the screen up afresh each time.
		shadowOf(Looper.getMainLooper()).idle();
		return (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.settings_headers_frame);
	}

	/**
	 * The generic result lets callers assign to the expected preference type without a cast; a
	 * wrong type fails at that assignment.
	 */
	static <T extends Preference> T pref(SettingsActivityCompat settings, String key) {
		return screen(settings).findPreference(key);
	}

	/** Binds the font size row, as the list does when it shows it, and drags its bar to the value. */
	static void dragFontSize(SettingsActivityCompat settings, int progress) {
		RecyclerView list = screen(settings).getListView();
		// Measuring and laying out the list at 480 by 4000 px binds its rows, and binding is what
		// gives the font size row its mSeekBar.
		list.measure(0, 0);
		list.layout(0, 0, 480, 4000);
		SettingsSeekBarPreference size = pref(settings, "font_size");
		SeekBar bar = size.mSeekBar;
		bar.setProgress(progress);
		// Ending the touch is what hands the bar's value to the preference's listener here.
		size.mListener.onStopTrackingTouch(bar);
	}

	@Test
	public void theSettingsScreenShowsEachSavedValueAndSummary() {
		// These values are seeded before the screen opens, so the screen must show them as saved.
		SettingsActivityCompat.setWrapVerses(0);
		SettingsActivityCompat.setRowsPerPage(20);
		SettingsActivityCompat settings = openSettings();
		assertEquals("Settings", String.valueOf(settings.getSupportActionBar().getTitle()));
		ListPreference font = pref(settings, "font_face");
		assertEquals("serif", font.getValue());
		assertEquals("Serif", font.getSummary());
		assertEquals("16", pref(settings, "font_size").getSummary());
		SwitchPreferenceCompat wrap = pref(settings, "wrap_verses");
		assertFalse(wrap.isChecked());
		assertEquals("Verses run on as one paragraph", wrap.getSummary());
		assertTrue(((SwitchPreferenceCompat) pref(settings, "show_book_names")).isChecked());
		assertEquals("20", pref(settings, "rows_per_page").getSummary());
		assertEquals("Search ignores case", pref(settings, "case_sensitive").getSummary());
		assertEquals("English", pref(settings, "language").getSummary());
		assertEquals("3.1.2.12", pref(settings, "about_version").getSummary());
		// The author line ends with the current calendar year.
		assertEquals("The Zalvonex team \u00a9 " + Calendar.getInstance().get(Calendar.YEAR),
				pref(settings, "about_author").getSummary());
	}

	@Test
	public void aChangeIsSavedAndRebuildsTheScreenButTheSameValueChangesNothing() {
		SettingsActivityCompat settings = openSettings();
		PreferenceFragmentCompat before = screen(settings);
		pref(settings, "show_sections").performClick();
		// A changed value rebuilds the screen as a new fragment, and both the switch and its
		// summary show the new state.
		assertNotSame(before, screen(settings));
		SwitchPreferenceCompat sections = pref(settings, "show_sections");
		assertFalse(sections.isChecked());
		assertEquals("Books are listed without sections", sections.getSummary());

		before = screen(settings);
		// Passing the value already saved is accepted, yet it keeps the same fragment, so nothing
		// is rebuilt.
		assertTrue(pref(settings, "font_face").callChangeListener("serif"));
		assertSame(before, screen(settings));
		pref(settings, "font_face").callChangeListener("monospace");
		assertEquals("Monospace", pref(settings, "font_face").getSummary());

		((ZalvonexApplication) RuntimeEnvironment.getApplication()).onCreate();
		// After the application starts again, both changes read back as saved.
		assertEquals("monospace", SettingsActivityCompat.getFontFace());
		assertEquals(0, SettingsActivityCompat.getShowSections());
	}

	@Test
	public void aRecreatedScreenTakesAChangeAndTheBackButtonLeavesIt() {
		openSettings();
		settingsController.recreate();
		SettingsActivityCompat settings = settingsController.get();
		PreferenceFragmentCompat before = screen(settings);
		pref(settings, "show_sections").performClick();
		assertNotSame(before, screen(settings));
		assertFalse(((SwitchPreferenceCompat) pref(settings, "show_sections")).isChecked());
		settings.getOnBackPressedDispatcher().onBackPressed();
		assertTrue(settings.isFinishing());
	}

	@Test
	public void theFontSizeStaysWithinFiveAndTwentySeven() {
		SettingsActivityCompat settings = openSettings();
		// Progress 40 is clamped to 27 and progress 2 to 5; setFontSize with 3, below that range,
		// returns 0.
		dragFontSize(settings, 40);
		assertEquals(27, SettingsActivityCompat.getFontSize());
		assertEquals("27", pref(settings, "font_size").getSummary());
		dragFontSize(settings, 2);
		assertEquals(5, SettingsActivityCompat.getFontSize());
		assertEquals(0, SettingsActivityCompat.setFontSize(3));
	}

	@Test
	public void theLanguageSwitchesTheUiAndAppliesAtTheNextStart() {
		SettingsActivityCompat settings = openSettings();
		pref(settings, "language").callChangeListener("de");
		// Choosing de relabels the open screen at once: the title, the summaries and the
		// language's own name.
		assertEquals("Einstellungen", String.valueOf(settings.getSupportActionBar().getTitle()));
		assertTrue(String.valueOf(pref(settings, "about_author").getSummary()).startsWith("Das Zalvonex-Team \u00a9"));
		assertEquals("Jeder Vers beginnt eine neue Zeile", pref(settings, "wrap_verses").getSummary());
		assertEquals("Deutsch", pref(settings, "language").getSummary());
		assertEquals("de", SettingsActivityCompat.getLanguage());

		Resources resources = RuntimeEnvironment.getApplication().getResources();
		Configuration english = new Configuration(resources.getConfiguration());
		english.setLocale(Locale.ENGLISH);
		// Puts the resources back to English before the application starts again. The German title
		// after onCreate therefore comes from the saved language, not from the configuration left
		// over from the change above.
		resources.updateConfiguration(english, resources.getDisplayMetrics());
		((ZalvonexApplication) RuntimeEnvironment.getApplication()).onCreate();
		assertEquals("Einstellungen", RuntimeEnvironment.getApplication().getString(R.string.title_activity_settings));
	}

	@Test
	public void backInTheReaderTheDrawerReloadsAndThePagesAreDrawnAnew() {
		SettingsActivityCompat settings = openSettings();
		pref(settings, "show_book_names").performClick();
		pref(settings, "show_verse_numbers").performClick();
		pref(settings, "wrap_verses").performClick();
		pref(settings, "font_face").callChangeListener("sans-serif");
		dragFontSize(settings, 21);
		// Five changes are made, then the reader comes back through the result path.
		MainActivity reader = backToTheReader(settings);

		// With book names off, the drawer titles become the abbreviations. The page HTML carries
		// the new font face and the 21 px size, puts each verse in its own paragraph and has no
		// verse-number superscripts.
		assertEquals(Arrays.asList("-- Old Testament --", "Gen (Gen)", "Exod (Exod)", "Ruth (Ruth)",
				"-- New Testament --", "Mark (Mark)", "John (John)", "Jude (Jude)"), Screen.drawerRows(reader));
		String html = Screen.html(Screen.activePage(reader));
		assertTrue(html.contains("font-family:sans-serif;font-size:21px"));
		assertTrue(html.contains("<p><span id=\"v1\">The morning light"));
		assertFalse(html.contains("<sup>"));
	}
}
