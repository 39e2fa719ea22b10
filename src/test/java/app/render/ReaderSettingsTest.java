package app.render;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.bible.navigation.Book;
import app.main.AppServices;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ReaderSettingsTest {

	@Test
	public void rendersChapterOneOfTheSampleBook() {
		AppServices services = new AppServices(RuntimeEnvironment.getApplication());
		assertTrue(services.load());
		Book book = services.getNavigator().findBook("C01");
		String html = services.renderChapter(book, book.findBookModel("RUT"), 1);
		System.out.println(html);
		assertTrue(html.startsWith("<!DOCTYPE html>"));
	}
}
