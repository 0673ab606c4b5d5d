/*
 * Checks, under Robolectric, that starting the app leaves the sample module's text in its files
 * directory, and that the reader screen then opens on Genesis 1 with its first verse.
 */
package net.zalvonex.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void startInstallsTheSamplePackageAndOpensTheReader() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		File text = new File(app.getFilesDir(), "modules/sample/sample");
		// The file is read before Screen.start is called, so the application itself must have
		// written it, including the line that records John as book 43.
		assertTrue(new String(Files.readAllBytes(text.toPath()), "UTF-8").contains("book|43|John|John|New Testament"));

		MainActivity reader = Screen.start(null).get();
		assertEquals("Genesis 1", Screen.title(reader));
		assertTrue(Screen.pageText(reader).startsWith("Genesis 1 1 The morning light"));
	}
}
