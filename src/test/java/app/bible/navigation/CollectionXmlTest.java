/*
 * Checks that BookXmlHandler fills a BibleNavigator from an app definition. It reads the
 * collections with their books, and the layouts with their collections, default mode and enabled
 * flags.
 */
package app.bible.navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.StringReader;

import javax.xml.parsers.SAXParserFactory;

import org.junit.Test;
import org.xml.sax.InputSource;

import app.book.xml.BookXmlHandler;
import app.render.LayoutMode;
import app.settings.PaneConfigList;
import app.settings2.AppContext;

public class CollectionXmlTest {

	private static BibleNavigator parse(String xml) throws Exception {
		// A fresh navigator in the SAB context receives everything the handler reads.
		BibleNavigator navigator = new BibleNavigator(AppContext.SAB);
		BookXmlHandler handler = new BookXmlHandler();
		handler.setBook(navigator);
		SAXParserFactory.newInstance().newSAXParser().parse(new InputSource(new StringReader(xml)), handler);
		return navigator;
	}

	@Test
	public void collectionsBooksAndLayoutsAreRead() throws Exception {
		BibleNavigator navigator = parse("<app-definition type='sab'>"
				+ "<books id='C01' lang='en'><book id='RUT'><name>Ruth</name><file name='08RUT.SFM'/></book></books>"
				+ "<books id='C02' lang='fr'><book id='RUT'><name>Ruth</name></book><book id='JON'/></books>"
				+ "<layouts default='two-pane'><layout mode='two-pane' enabled='true'>"
				+ "<layout-collection id='C01'/><layout-collection id='C02'/><layout-collection id='C09'/>"
				+ "</layout><layout mode='verse-by-verse' enabled='false'/></layouts>"
				+ "</app-definition>");

		assertEquals(2, navigator.getBooks().size());
		Book french = navigator.findBook("C02");
		// JON counts as a book although its element has no children.
		assertEquals(2, french.getBookModels().size());
		assertEquals("Ruth", navigator.findBook("C01").findBookModel("RUT").getPrefix());
		// A blank id matches no collection.
		assertNull(navigator.findBook(" "));

		PaneConfigList panes = navigator.getSession().getPaneConfigs();
		assertEquals(LayoutMode.TWO_PANE, panes.getLayout());
		// Three layout-collection entries give two attributes, and only C09 names no parsed
		// collection.
		assertEquals(2, panes.findConfig(LayoutMode.TWO_PANE).getAttributes().size());
		// enabled='false' leaves verse-by-verse inactive even though the element is present.
		assertEquals(false, panes.isActiveLayout(LayoutMode.VERSE_BY_VERSE));
	}
}
