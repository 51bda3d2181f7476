/*
 * Tests WatermarkService, whose static embed hides a text in a JPEG under a pair of integer seeds
 * and whose extract reads it back with the same pair. Its main marks the pictures found in an
 * images folder under the working directory and prints one line per picture.
 */
package be.callevex.scramble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class WatermarkServiceTest {

	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void embedsATextThatOnlyItsSeedsReadBack() throws IOException {
		String text = "http://dl.example.org/u/42/k3j5h6g7f8";
		File picture = Fixtures.picture(folder.getRoot(), "cat.jpg", 480, 360);
		String marked = new File(folder.getRoot(), "cat-st.jpg").getPath();
		assertTrue(WatermarkService.embed(text, 978743243, 348999884, picture.getPath(), marked));
		assertEquals(text, WatermarkService.extract(978743243, 348999884, marked));
		// Changing the second seed by one gives null rather than a wrong text.
		assertNull(WatermarkService.extract(978743243, 348999885, marked));
		// The unmarked original also yields null.
		assertNull(WatermarkService.extract(978743243, 348999884, picture.getPath()));
	}

	@Test
	public void answersFalseOrNullForAMissingOrUnreadableImage() throws IOException {
		String missing = new File(folder.getRoot(), "missing.jpg").getPath();
		// A missing input makes embed return false and extract return null.
		assertFalse(WatermarkService.embed("text", 1, 2, missing, missing + "-st.jpg"));
		assertNull(WatermarkService.extract(1, 2, missing));
		String text = folder.newFile("notes.txt").getPath();
		Files.write(Paths.get(text), "not a picture".getBytes());
		// A file that is not an image is answered the same way as a missing one.
		assertFalse(WatermarkService.embed("text", 1, 2, text, text + "-st.jpg"));
		assertNull(WatermarkService.extract(1, 2, text));
	}

	@Test
	public void mainMarksEveryPictureInTheImagesFolder() throws IOException {
		// The folder is resolved against the working directory, created if absent and left in
		// place afterwards.
		File images = new File("images");
		images.mkdirs();
		Fixtures.picture(images, "dog.jpg", 400, 300);
		String printed = Fixtures.console(() -> {
			try {
				WatermarkService.main(new String[0]);
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		});
		// The expected line is the path, a tab field, width 400, height 300 and OK, separated by
		// commas; the printed text is the failure message.
		assertTrue(printed, printed.contains("images/dog.jpg,\t, 400, 300, OK"));
	}
}
