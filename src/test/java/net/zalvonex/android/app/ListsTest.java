/*
 * Robolectric tests of the book drawer, the chapter grid that a book row opens, and the history
 * dialog, each driving a MainActivity started through Screen.start. The helpers tapToolbarButton,
 * tapRow and dialog perform the click and then advance the main looper, so posted work, such as a
 * DialogFragment being shown, has taken effect before anything is asserted.
 * historyIsKeptAcrossStarts runs the application's onCreate again between two starts to check what
 * outlives a restart.
 */
package net.zalvonex.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.zalvonex.android.R;
import net.zalvonex.android.mabase.StringArrayAdapter;

@RunWith(RobolectricTestRunner.class)
public class ListsTest {
	/**
	 * Clicks every ImageButton among the toolbar's direct children. It then runs 30 steps of 20 ms
	 * each, 600 ms of looper time in all, calling computeScroll after each step so that
	 * isDrawerOpen reports the drawer's end state.
	 */
	static void tapToolbarButton(MainActivity reader) {
		Toolbar toolbar = reader.mToolbar;
		for (int i = 0; i < toolbar.getChildCount(); i++) {
			if (toolbar.getChildAt(i) instanceof ImageButton) {
				toolbar.getChildAt(i).performClick();
			}
		}
		// The drawer slides in over frames; each frame settles it a step further.
		for (int frame = 0; frame < 30; frame++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			reader.mDrawerLayout.computeScroll();
		}
	}

	/**
	 * Builds the row with getView and hands it, its position and its id to performItemClick, so
	 * the list's item click listener runs as for a real tap without any layout pass.
	 */
	static void tapRow(AbsListView list, int position) {
		list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
	}

	/**
	 * Idles the looper first so a pending fragment transaction has shown the dialog. It returns
	 * null when no fragment carries the tag, which is how a tap that opens nothing is detected.
	 */
	static Dialog dialog(MainActivity reader, String tag) {
		shadowOf(Looper.getMainLooper()).idle();
		DialogFragment fragment = (DialogFragment) reader.getSupportFragmentManager().findFragmentByTag(tag);
		return fragment == null ? null : fragment.getDialog();
	}

	@Test
	public void theToolbarButtonOpensTheDrawerAtTheCurrentBook() {
		MainActivity reader = Screen.start("John 2").get();
		View drawer = reader.findViewById(R.id.left_frame);
		tapToolbarButton(reader);
		assertTrue(reader.mDrawerLayout.isDrawerOpen(drawer));
		assertEquals(Arrays.asList("-- Old Testament --", "Genesis (Gen)", "Exodus (Exod)", "Ruth (Ruth)",
				"-- New Testament --", "Mark (Mark)", "John (John)", "Jude (Jude)"), Screen.drawerRows(reader));
		// Index 6 is John: 0 is the Old Testament separator, 1 Genesis, 2 Exodus, 3 Ruth, 4 the
		// New Testament separator, 5 Mark and 6 John.
		assertEquals(6, reader.mBookFrag.mAdapter.mSelectedItem);
		View current = reader.mBookFrag.mAdapter.getView(6, null, reader.mBookFrag.mList);
		assertEquals(reader.getColor(R.color.colorListSelected), ((ColorDrawable) current.getBackground()).getColor());
		tapToolbarButton(reader);
		assertFalse(reader.mDrawerLayout.isDrawerOpen(drawer));
	}

	@Test
	public void aBookOpensItsChapterGridAndAChapterOpensANewPager() {
		MainActivity reader = Screen.start("John 2").get();
		tapToolbarButton(reader);
		tapRow(reader.mBookFrag.mList, 6);
		Dialog grid = dialog(reader, "net.zalvonex.android.app.fragment_chapters_01");
		assertEquals("John (John) ", String.valueOf(((TextView) grid.findViewById(androidx.appcompat.R.id.alertTitle)).getText()));
		AbsListView cells = grid.findViewById(R.id.dialog_grid);
		assertEquals(3, cells.getAdapter().getCount());
		// The start place is John 2 and cells count from 0, so chapter 2 is cell 1; tapping cell 2
		// below opens chapter 3.
		assertEquals(1, ((StringArrayAdapter) cells.getAdapter()).mSelectedItem);

		ViewPagerFragment before = reader.mActiveFrag;
		tapRow(cells, 2);
		Screen.settle(reader);
		assertEquals("John 3", Screen.title(reader));
		assertTrue(reader.mActiveFrag != before);
		assertFalse(grid.isShowing());
	}

	@Test
	public void anotherBooksGridPreselectsNothingAndCancelClosesItButASeparatorOpensNothing() {
		MainActivity reader = Screen.start("John 2").get();
		// Row 0 is the Old Testament separator, so no chapter grid appears. Row 2, Exodus, opens a
		// grid with no cell selected, because the current chapter is in John.
		tapRow(reader.mBookFrag.mList, 0);
		assertNull(dialog(reader, "net.zalvonex.android.app.fragment_chapters_01"));
		tapRow(reader.mBookFrag.mList, 2);
		AlertDialog grid = (AlertDialog) dialog(reader, "net.zalvonex.android.app.fragment_chapters_01");
		AbsListView cells = grid.findViewById(R.id.dialog_grid);
		assertEquals(-1, ((StringArrayAdapter) cells.getAdapter()).mSelectedItem);
		grid.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(grid.isShowing());
	}

	static List<String> historyRows(Dialog history) {
		AbsListView list = history.findViewById(R.id.history);
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			rows.add(((TextView) row.findViewById(R.id.tvTitle)).getText() + " / " + ((TextView) row.findViewById(R.id.tvBible)).getText());
		}
		return rows;
	}

	@Test
	public void historyListsVisitedPlacesNewestFirstAndOpensOne() {
		// A start with null opens Genesis 1, so after two chapter selections the history holds
		// three places, listed newest first; row 1 is Ruth 1.
		MainActivity reader = Screen.start(null).get();
		reader.onChapterSelected("Ruth 1");
		Screen.settle(reader);
		reader.onChapterSelected("Mark 2");
		Screen.settle(reader);
		shadowOf(reader).clickMenuItem(R.id.history);
		Dialog history = dialog(reader, ".history.dialog-001");
		assertEquals(Arrays.asList("Mark 2 / Zalvonex Sample Text", "Ruth 1 / Zalvonex Sample Text",
				"Genesis 1 / Zalvonex Sample Text"), historyRows(history));
		tapRow(history.findViewById(R.id.history), 1);
		Screen.settle(reader);
		assertEquals("Ruth 1", Screen.title(reader));
	}

	@Test
	public void historyIsKeptAcrossStarts() {
		MainActivity reader = Screen.start("Jude 1").get();
		((ZalvonexApplication) RuntimeEnvironment.getApplication()).onCreate();
		// Exod 2 is the newer start and heads the list, with its book name written out in full;
		// Jude 1 from the first start follows.
		reader = Screen.start("Exod 2").get();
		shadowOf(reader).clickMenuItem(R.id.history);
		assertEquals(Arrays.asList("Exodus 2 / Zalvonex Sample Text", "Jude 1 / Zalvonex Sample Text"),
				historyRows(dialog(reader, ".history.dialog-001")));
	}
}
