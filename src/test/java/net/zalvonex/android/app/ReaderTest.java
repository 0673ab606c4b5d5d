/*
 * Robolectric tests of reading: the pager of chapter pages, links tapped inside a page, the back
 * key, start queries and view intents, locator parsing, and when a page must be redrawn. The
 * helpers reproduce input where the app listens for it. swipeTo feeds the pager's scroll states
 * around setCurrentItem, and tapLink calls the page's WebViewClient as a link tap would. Both
 * finish with Screen.settle, so posted work runs and page loads are reported.
 */
package net.zalvonex.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.zalvonex.android.mabase.AbstractWebViewController;

@RunWith(RobolectricTestRunner.class)
public class ReaderTest {
	/** A swipe to the page: dragging, the page selected, then idle, as the pager reports it. */
	static void swipeTo(MainActivity reader, int page) {
		ViewPagerFragment pager = reader.mActiveFrag;
		// Dragging is reported before the page change and idle after it, the order a real swipe
		// produces; settling afterwards runs posted work and reports any new page loads.
		pager.mPageChangeListener.onPageScrollStateChanged(ViewPager.SCROLL_STATE_DRAGGING);
		pager.mPager.setCurrentItem(page, false);
		pager.mPageChangeListener.onPageScrollStateChanged(ViewPager.SCROLL_STATE_IDLE);
		Screen.settle(reader);
	}

	static List<String> pageTitles(MainActivity reader) {
		List<String> titles = new ArrayList<>();
		// Produces one title per page view the adapter holds, in adapter order, read from each
		// page's viewContext through the activity's getTitle.
		for (View page : reader.mActiveFrag.mPagerAdapter.views) {
			titles.add(reader.getTitle(((AbstractWebViewController) page).viewContext));
		}
		return titles;
	}

	static void tapLink(MainActivity reader, String url) {
		AbstractWebViewController page = Screen.activePage(reader);
		// Calls shouldOverrideUrlLoading directly, as the WebView would for a tapped link, so the
		// app's link handling runs without a real page.
		page.mWebViewClient.shouldOverrideUrlLoading(page.mWebView, url);
		Screen.settle(reader);
	}

	@Test
	public void readShowsTheFirstChapterThenTheSavedPlace() {
		MainActivity reader = Screen.start(null).get();
		assertEquals("Genesis 1", Screen.title(reader));
		assertTrue(Screen.pageText(reader).startsWith("Genesis 1 1 The morning light spread"));
		// The pager starts as Jude 1, Genesis 1, Genesis 2, so index 2 is Genesis 2; that place is
		// what the next start opens.
		swipeTo(reader, 2);

		((ZalvonexApplication) RuntimeEnvironment.getApplication()).onCreate();
		reader = Screen.start(null).get();
		assertEquals("Genesis 2", Screen.title(reader));
	}

	@Test
	public void pagingSelectsANeighbourAndGrowsAtTheEnd() {
		MainActivity reader = Screen.start(null).get();
		// The window holds the previous, current and next chapters; the chapter before Genesis 1
		// wraps round to Jude 1, the last chapter.
		assertEquals(Arrays.asList("Jude 1", "Genesis 1", "Genesis 2"), pageTitles(reader));
		swipeTo(reader, 2);
		assertEquals("Genesis 2", Screen.title(reader));
		assertEquals(1, reader.getBook());
		assertEquals(2, reader.getChapter());
		assertEquals(1, reader.mActiveFrag.history.size());
		// Selecting the last page appends the chapter after it, Genesis 3.
		assertEquals(Arrays.asList("Jude 1", "Genesis 1", "Genesis 2", "Genesis 3"), pageTitles(reader));
	}

	@Test
	public void aPagerOfFivePagesDropsThePageAtTheOtherEndAndStillWrapsAround() {
		MainActivity reader = Screen.start(null).get();
		// Trace: from Jude 1, Gen 1, Gen 2, index 2 appends Gen 3. Index 3 appends Exod 1, making
		// five pages. Index 4 appends Exod 2 and drops Jude 1 from the front, which gives the
		// first list asserted below. Index 0 then prepends Jude 1 and drops Exod 2 at the back.
		swipeTo(reader, 2);
		swipeTo(reader, 3);
		swipeTo(reader, 4);
		assertEquals(Arrays.asList("Genesis 1", "Genesis 2", "Genesis 3", "Exodus 1", "Exodus 2"), pageTitles(reader));
		swipeTo(reader, 0);
		assertEquals(Arrays.asList("Jude 1", "Genesis 1", "Genesis 2", "Genesis 3", "Exodus 1"), pageTitles(reader));
	}

	@Test
	public void aPageLeftWhileItWasLoadingIsDrawnAgainWhenItComesBack() {
		MainActivity reader = Screen.start(null).get();
		ViewPagerFragment pager = reader.mActiveFrag;
		// Genesis 3 is added and starts loading; a quick swipe back takes it out of the pager's window
		pager.mPageChangeListener.onPageScrollStateChanged(ViewPager.SCROLL_STATE_DRAGGING);
		pager.mPager.setCurrentItem(2, false);
		pager.mPageChangeListener.onPageScrollStateChanged(ViewPager.SCROLL_STATE_IDLE);
		// Going back to index 1 and on to 3 brings Genesis 3 into view again; the verse link then
		// marks verse 2 in the HTML that page last loaded.
		swipeTo(reader, 1);
		swipeTo(reader, 3);
		assertEquals("Genesis 3", Screen.title(reader));
		tapLink(reader, "zalvonex://localhost/m/Genesis%203:2");
		assertTrue(Screen.html(Screen.activePage(reader)).contains("<p id=\"v2\" class=\"mark\">"));
	}

	@Test
	public void backGoesThroughPagesThenPagersThenHome() {
		MainActivity reader = Screen.start(null).get();
		swipeTo(reader, 2);
		tapLink(reader, "zalvonex://localhost/m/John%203");
		assertEquals("John 3", Screen.title(reader));
		// A link to another chapter opens a second pager, so canGoBack reports 1 here and 0 once
		// back has returned to the first pager.
		assertEquals(1, reader.canGoBack());

		reader.onBackPressed();
		Screen.settle(reader);
		assertEquals("Genesis 2", Screen.title(reader));
		assertEquals(0, reader.canGoBack());
		// With no pager left to pop, back moves through the first pager's history, from Genesis 2
		// to Genesis 1.
		reader.onBackPressed();
		Screen.settle(reader);
		assertEquals("Genesis 1", Screen.title(reader));
		// At the start place, in an app started without a query, back starts the home screen
		// rather than finishing the activity.
		reader.onBackPressed();
		Intent home = shadowOf(reader).getNextStartedActivity();
		assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
		assertFalse(reader.isFinishing());
	}

	@Test
	public void theQueryExtraOpensItsPlaceAndBackFinishes() {
		MainActivity reader = Screen.start("ruth 2").get();
		assertEquals("Ruth 2", Screen.title(reader));
		// When the app was started with a query, back finishes the activity instead of going home.
		reader.onBackPressed();
		assertTrue(reader.isFinishing());
	}

	@Test
	public void aViewIntentOpensItsPlaceAndBackFinishes() {
		ActivityController<MainActivity> controller = Screen.start(null);
		controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("zalvonex:Mark%202")));
		MainActivity reader = controller.get();
		Screen.settle(reader);
		assertEquals("Mark 2", Screen.title(reader));
		reader.onBackPressed();
		assertTrue(reader.isFinishing());
	}

	@Test
	public void aLinkOpensANewPagerWhileTheProgressBarShows() {
		MainActivity reader = Screen.start(null).get();
		assertEquals(View.INVISIBLE, reader.mProgress.getVisibility());
		AbstractWebViewController page = Screen.activePage(reader);
		page.mWebViewClient.shouldOverrideUrlLoading(page.mWebView, "zalvonex://localhost/m/Exod%202");
		// The progress bar shows from the tap until settle has finished the new page's load.
		assertEquals(View.VISIBLE, reader.mProgress.getVisibility());
		Screen.settle(reader);
		assertEquals(View.INVISIBLE, reader.mProgress.getVisibility());
		assertEquals("Exodus 2", Screen.title(reader));
		assertTrue(reader.mActiveFrag.mPager == reader.mActiveFrag.getView());
		assertTrue(Screen.pageText(reader).contains("A voice spoke from a bush"));
	}

	@Test
	public void aVerseOfTheShownChapterIsMarkedInPlace() {
		MainActivity reader = Screen.start("John 3").get();
		ViewPagerFragment pager = reader.mActiveFrag;
		tapLink(reader, "zalvonex://localhost/m/John%203:2");
		// A verse link into the chapter already shown keeps the same pager and marks the verse in
		// the page's HTML.
		assertEquals(pager, reader.mActiveFrag);
		assertTrue(Screen.html(Screen.activePage(reader)).contains("<p id=\"v2\" class=\"mark\">"));
	}

	@Test
	public void aBookAloneOpensTheChapterGrid() {
		MainActivity reader = Screen.start("John 2").get();
		tapLink(reader, "zalvonex://localhost/m/Mark");
		ChapterDialogFragment grid = (ChapterDialogFragment) reader.getSupportFragmentManager()
				.findFragmentByTag("net.zalvonex.android.app.fragment_chapters_01");
		// A locator naming only a book opens the chapter grid fragment, and the shown chapter
		// stays as it was.
		assertEquals(41, grid.column);
		assertEquals(0, grid.row);
		assertEquals("John 2", Screen.title(reader));
	}

	@Test
	public void recreationKeepsThePagerStackAndItsActivePager() {
		ActivityController<MainActivity> controller = Screen.start(null);
		tapLink(controller.get(), "zalvonex://localhost/m/John%203");
		controller.recreate();
		MainActivity reader = controller.get();
		Screen.settle(reader);
		ViewPagerFragment john = reader.mActiveFrag;
		assertEquals("John 3", Screen.title(reader));
		assertEquals(8, reader.mBookFrag.getListAdapter().getCount());
		tapLink(reader, "zalvonex://localhost/m/John%203:1");
		assertTrue(Screen.html(Screen.activePage(reader)).contains("<p id=\"v1\" class=\"mark\">"));

		reader.onBackPressed();
		Screen.settle(reader);
		// After recreation, back removes the recreated John pager and leaves the first pager
		// active.
		assertTrue(reader.mActiveFrag != john && reader.mActiveFrag.isAdded() && !john.isAdded());
		assertEquals(0, reader.canGoBack());
	}

	@Test
	public void aDownwardPullInThePageShowsTheAppBar() {
		MainActivity reader = Screen.start(null).get();
		// The app bar starts moved 56 px up; a touch that moves 100 px down within the page brings
		// it back to 0.
		reader.mAppBar.setTranslationY(-56);
		AbstractWebViewController page = Screen.activePage(reader);
		long t = SystemClock.uptimeMillis();
		page.mTouchListener.onTouch(page.mWebView, MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
		page.mTouchListener.onTouch(page.mWebView, MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, 200, 0));
		assertEquals(0f, reader.mAppBar.getTranslationY(), 0f);
	}

	@Test
	public void locatorsNameABookAndChapterInAnyCaseOrASearch() {
		MainActivity reader = Screen.start(null).get();
		// Codes as asserted: a book name is recognised in any case, with or without the zalvonex:
		// prefix and %20. Genesis 1:3 gives 1 and Genesis 2:1 gives 2. John 9, past John's three
		// chapters, still gives 2. A bare book gives 3, a ?q= search gives 2 and an empty string
		// gives 0.
		assertEquals(1, reader.getQueryType("gen 1:3", null));
		assertEquals(1, reader.getQueryType("zalvonex:GENESIS%201:2", null));
		assertEquals(2, reader.getQueryType("Genesis 2:1", null));
		assertEquals(2, reader.getQueryType("john 3", null));
		assertEquals(3, reader.getQueryType("JOHN", null));
		assertEquals(2, reader.getQueryType("John 9", null));
		assertEquals(2, reader.getQueryType("?q=light", null));
		assertEquals(0, reader.getQueryType("", null));
	}

	@Test
	public void neighboursWrapAroundAtTheLastChapter() {
		MainActivity reader = Screen.start("Jude 1").get();
		// Jude 1 is the last chapter, so its next neighbour wraps round to Genesis 1.
		assertEquals(Arrays.asList("John 3", "Jude 1", "Genesis 1"), pageTitles(reader));
	}

	@Test
	public void aPageTurnsStaleOnlyWhenASettingChangedAfterItWasDrawn() {
		MainActivity reader = Screen.start(null).get();
		WebViewController page = (WebViewController) Screen.activePage(reader);
		// A freshly drawn page needs no reload (0). A font size change made after drawing turns it
		// stale (1) until getHtmlString builds its HTML again.
		assertEquals(0, page.contextReloadIfNeeded(page.viewContext));
		assertEquals(0, page.getContextLoadState(page.viewContext));
		SettingsActivityCompat.setFontSize(SettingsActivityCompat.getFontSize() + 1);
		assertEquals(1, page.contextReloadIfNeeded(page.viewContext));
		assertEquals(1, page.getContextLoadState(page.viewContext));
		page.getHtmlString(page.viewContext);
		assertEquals(0, page.getContextLoadState(page.viewContext));
	}
}
