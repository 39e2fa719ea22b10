/*
 * JUnit checks of AssetReader's shared helpers. An anonymous subclass supplies locateFile and
 * loadFileContent so that readLines and readText can be tested without real assets, and the static
 * helpers for file extensions and gzip text are tested directly.
 */
package app.settings2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import org.junit.Test;

public class AssetReaderTest {

	@Test
	public void readLinesSplitsTheLocatedText() throws Exception {
		File file = File.createTempFile("intro", ".txt");
		file.deleteOnExit();
		Files.write(file.toPath(), "first\r\nsecond\n".getBytes(StandardCharsets.UTF_8));
		AssetReader reader = new AssetReader() {
			@Override
			public StringBuilder loadFileContent(String partialName, boolean hasNoExtension) {
				return readFileText(file.getPath());
			}

			@Override
			public List loadFileLines(String partialName, boolean hasNoExtension) {
				return null;
			}

			@Override
			public String locateFile(String partialName) {
				// Any other name gives null, and readLines passes that on as null.
				return partialName.equals("intro") ? "first\nsecond" : null;
			}
		};
		assertEquals(Arrays.asList("first", "second"), reader.readLines("intro"));
		assertNull(reader.readLines("missing"));
		// The file holds \r\n, yet the expected text has only \n and ends with a newline.
		assertEquals("first\nsecond\n", reader.readText("intro"));
		assertTrue(AssetReader.hasNoExtension("intro"));
		assertFalse(AssetReader.hasNoExtension("intro.txt"));
	}

	@Test
	public void readGzipTextUnpacksPlainGzip() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (GZIPOutputStream gzip = new GZIPOutputStream(bytes)) {
			gzip.write("Ἐν ἀρχῇ".getBytes(StandardCharsets.UTF_8));
		}
		assertEquals("Ἐν ἀρχῇ", AssetReader.readGzipText(new ByteArrayInputStream(bytes.toByteArray())));
		// Three bytes that are not gzip give null rather than an exception.
		assertNull(AssetReader.readGzipText(new ByteArrayInputStream(new byte[] {1, 2, 3})));
	}
}
