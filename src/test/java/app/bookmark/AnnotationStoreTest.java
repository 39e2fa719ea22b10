package app.bookmark;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.access.AccessApp;
import app.bible.navigation.Book;
import app.main.AppServices;

@RunWith(RobolectricTestRunner.class)
public class AnnotationStoreTest {

	@Test
	public void storedMarksShowInTheChapterPageAgainAfterARestart() {
		AccessApp app = (AccessApp) RuntimeEnvironment.getApplication();
		Book book = app.getAppHost().findBook("C01");
		String before = app.getServices().renderChapter(book, book.findBookModel("RUT"), 1);
		assertFalse(before.contains("hlp3"));

		app.getAnnotations().add("C01", "RUT", 1, new Bookmark("2", 3));
		app.getAnnotations().add("C01", "RUT", 2, new Bookmark("1", 5));

		// the app started again: the definition and books are read anew, the marks come from the database
		AppServices services = new AppServices(app);
		assertTrue(services.load());
		book = services.getNavigator().findBook("C01");
		String html = services.renderChapter(book, book.findBookModel("RUT"), 1);
		assertTrue(html.contains("hlp3"));
		assertFalse(html.contains("hlp5"));
	}
}
