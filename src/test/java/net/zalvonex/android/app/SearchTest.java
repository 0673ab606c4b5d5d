/*
 * Robolectric tests of search, where a query reaches MainActivity as an ACTION_SEARCH intent
 * through newIntent and results are read back from the page's HTML. The tests cover paging by the
 * rows-per-page setting, the case-sensitive setting, the no-match text, result links and the
 * random menu item.
 */
package net.zalvonex.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

import net.zalvonex.android.R;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {
	/** What the search action's SearchView sends to the activity. */
	static MainActivity search(ActivityController<MainActivity> controller, String text) {
		controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, text));
		Screen.settle(controller.get());
		return controller.get();
	}

	static int rows(MainActivity reader) {
		// Each result row begins with "<p><a href=", so n rows split the HTML into n + 1 parts.
		return Screen.html(Screen.activePage(reader)).split("<p><a href=").length - 1;
	}

	@Test
	public void aSearchShowsMatchingVersesARowsPerPageAtATime() {
		ActivityController<MainActivity> controller = Screen.start(null);
		// 7 matches at 5 rows per page make 2 pages, 5 rows and then 2. All three pager pages
		// carry the query as their title, and swiping to index 0 wraps round to the last page,
		// 2/2.
		SettingsActivityCompat.setRowsPerPage(5);
		MainActivity reader = search(controller, "light");
		assertEquals("light", Screen.title(reader));
		assertTrue(Screen.pageText(reader).startsWith("light (1/2) Genesis 1:1 The morning light spread"));
		assertEquals(5, rows(reader));
		assertEquals(Arrays.asList("light", "light", "light"), ReaderTest.pageTitles(reader));
		ReaderTest.swipeTo(reader, 2);
		assertTrue(Screen.pageText(reader).startsWith("light (2/2)"));
		assertEquals(2, rows(reader));
		ReaderTest.swipeTo(reader, 0);
		assertTrue(Screen.pageText(reader).startsWith("light (2/2)"));
	}

	@Test
	public void caseMattersOnlyWhileCaseSensitiveIsOn() {
		ActivityController<MainActivity> controller = Screen.start(null);
		// With case ignored, LIGHT matches 7 verses; with case-sensitive search on, Light matches
		// only Mark 1:3.
		assertEquals(7, rows(search(controller, "LIGHT")));
		SettingsActivityCompat.setCaseSensitive(1);
		assertEquals(1, rows(search(controller, "Light")));
		assertTrue(Screen.pageText(controller.get()).contains("Mark 1:3 A Light was seen"));
	}

	@Test
	public void aSearchWithNoMatchSaysSo() {
		MainActivity reader = search(Screen.start(null), "zebra");
		assertEquals("zebra (1/1) No verse holds \"zebra\".", Screen.pageText(reader));
	}

	@Test
	public void aResultLinkOpensItsChapterWithTheVerseMarked() {
		MainActivity reader = Screen.start(null).get();
		ReaderTest.tapLink(reader, "zalvonex://localhost/m/?q=seen+over");
		// The + in the search link becomes a space in the title.
		assertEquals("seen over", Screen.title(reader));
		ReaderTest.tapLink(reader, "zalvonex://localhost/m/Mark%201:3");
		assertEquals("Mark 1", Screen.title(reader));
		assertTrue(Screen.html(Screen.activePage(reader)).contains("<p id=\"v3\" class=\"mark\">"));
	}

	@Test
	public void theRandomItemOpensAChapterInANewPager() {
		MainActivity reader = Screen.start(null).get();
		ViewPagerFragment before = reader.mActiveFrag;
		shadowOf(reader).clickMenuItem(R.id.random);
		Screen.settle(reader);
		assertNotSame(before, reader.mActiveFrag);
		// Any chapter of the six books may come up, so only the form of the title is checked.
		assertTrue(Screen.title(reader).matches("(Genesis|Exodus|Ruth|Mark|John|Jude) \\d"));
	}
}
