package app.render;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.bible.navigation.Book;
import app.bible.navigation.BookModel;
import app.bible.navigation.SfmReader;
import app.main.AppServices;

import core.TextDirection;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ReaderSettingsTest {

	private AppServices services;
	private Book book;
	private BookModel ruth;

	@Before
	public void loadTheSampleApp() {
		services = new AppServices(RuntimeEnvironment.getApplication());
		assertTrue(services.load());
		book = services.getNavigator().findBook("C01");
		ruth = book.findBookModel("RUT");
	}

	@Test
	public void rendersChapterOneOfTheSampleBookAsAWholePage() {
		String html = services.renderChapter(book, ruth, 1);

		assertTrue(html.startsWith("<!DOCTYPE html>"));
		assertTrue(html.trim().endsWith("</html>"));
		assertTrue(html.contains("<div id=\"s1\">Naomi goes home</div>"));
		assertTrue(html.contains("<span class=\"v\">1</span>"));
		assertTrue(html.contains("<span class=\"v\">3</span>"));
		assertTrue(html.contains("In the days when the judges ruled, there was a famine in the land."));
		assertTrue(html.contains("<span class=\"footnote\"><a href=\"F-0\"><sup>a</sup></a></span>"));
		assertTrue(html.contains("<span class=\"ft\">The land of Judah.</span>"));
	}

	@Test
	public void rightToLeftBookGetsItsDirectionAndMarkedVerseNumbers() {
		services.getNavigator().getSession().getTextOptions().findRule("body").addProperty("direction", "rtl");
		book.getTextConfig().setDirection(TextDirection.RIGHT_TO_LEFT);

		String html = services.renderChapter(book, ruth, 1);

		assertTrue(html.contains("<body class=\"single\" dir=\"rtl\">"));
		assertTrue(html.contains("<span class=\"v\">&#x200f;2</span>"));
	}

	@Test
	public void verseRangeIsOneVerseBlock() {
		SfmReader.read(ruth, "\\c 1\n\\p\n\\v 4-5 Both verses in one.");

		String html = services.renderChapter(book, ruth, 1);

		assertTrue(html.contains("<div id=\"4-5\" class=\"txs seltxt\"><a href=\"V-4-5\" class=\"verse-link\">"
				+ "<span class=\"v\">4-5</span></a><span class=\"vsp\">&nbsp;</span>Both verses in one.</div>"));
	}

	@Test
	public void chapterWithoutTextIsAnEmptyPage() {
		SfmReader.read(ruth, "\\c 1\n\\c 2\n\\p\n\\v 1 Text of chapter two.");

		String html = services.renderChapter(book, ruth, 1);

		assertTrue(html.contains("<p class=\"c\">1</p>"));
		assertFalse(html.contains("txs"));
		assertFalse(html.contains("chapter two"));
		assertTrue(html.trim().endsWith("</html>"));
	}
}
