package net.zalvonex.android.app;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command: starts the app from StartActivity (with -Dquery=... as the query
 * extra) and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class ShowScreen {
	@Test
	public void show() {
		MainActivity activity = Screen.start(System.getProperty("query")).get();
		System.out.println("Title: " + Screen.title(activity));
		System.out.println("Drawer:");
		for (String row : Screen.drawerRows(activity)) {
			System.out.println("  " + row);
		}
		System.out.println("Page: " + Screen.pageText(activity));
	}
}
