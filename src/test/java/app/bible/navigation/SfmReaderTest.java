/*
 * Tests SfmReader.read on a new Mark model: how markers split text into chapter pages, items and
 * the intro page, and that reading again replaces the pages.
 */
package app.bible.navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import core.AppConfig;

public class SfmReaderTest {

	private static BookModel read(String text) {
		BookModel model = new Book("C01", new AppConfig()).addModel("MRK");
		SfmReader.read(model, text);
		return model;
	}

	@Test
	public void chaptersBecomePagesAndLinesJoinTheirItem() {
		BookModel model = read("\uFEFF\\id MRK\n\\mt Mark\n\\ip About this book.\n"
				+ "\\c 2\n\\p\n\\v 1 Again he entered\ninto Capernaum.\n\\c 1\n\\s The beginning\n\\v 1 The beginning.");
		assertEquals(2, model.getPages().size());
		// Chapter 2 comes first in the text, yet the first page is chapter 1.
		assertEquals(1, ((Page) model.getPages().get(0)).getNumber());
		Ref verse = (Ref) model.findPage(2).getItems().get(2);
		// The line without a marker joins the verse before it, after a space.
		assertEquals("1 Again he entered into Capernaum.", verse.getText());
		assertEquals("s", ((Ref) model.findPage(1).getItems().get(1)).getMarker());
		assertEquals("About this book.", ((Ref) model.getIntroPage().getItems().get(0)).getText());
		assertEquals("MRK", model.getLabel());

		// reading again replaces the pages
		SfmReader.read(model, "\\c 1\n\\v 1 Only.");
		assertEquals(1, model.getPages().size());
		assertNull(model.findPage(2));
	}
}
