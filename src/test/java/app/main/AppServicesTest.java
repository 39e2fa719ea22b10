package app.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.bible.navigation.BibleNavigator;
import app.bible.navigation.Book;
import app.bible.navigation.BookModel;
import app.bible.navigation.ChapterRequest;
import app.bible.navigation.Ref;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AppServicesTest {

	@Test
	public void loadsTheShippedDefinitionAndBooksAndReadsAChapter() {
		AppServices services = new AppServices(RuntimeEnvironment.getApplication());
		assertTrue(services.load());
		BibleNavigator navigator = services.getNavigator();

		Book book = navigator.findBook("c01");
		assertEquals(1, navigator.getBooks().size());
		assertEquals(3, book.getBookModels().size());
		BookModel ruth = book.findBookModel("RUT");
		services.ensureModelLoaded(book, ruth);

		List<String> items = new ArrayList<>();
		for (Object item : ruth.findPage(2).getItems()) {
			items.add(((Ref) item).getMarker() + " " + ((Ref) item).getText());
		}
		assertEquals("s Ruth in the field of Boaz", items.get(1));
		assertEquals("v 1 Naomi had a relative of her husband, a rich man named Boaz."
				+ "\\f + \\fr 2:1 \\ft A kinsman of Elimelech.\\f*", items.get(3));
		assertEquals("3", ((Ref) ruth.findPage(2).getItems().get(5)).getNumber());

		assertEquals("Ruth 2:1-3", navigator.formatVerseReference(book, new ChapterRequest("RUT", 2, "1-3"), false));
		assertEquals("Ruth Introduction", navigator.formatVerseReference(book, new ChapterRequest("C01", "RUT", 0), false));
		assertEquals(book, navigator.findBookForChapter(book.findBookModel("JON")));
	}
}
