/*
 * Builds the reader's first page through a Robolectric-created MainActivity and checks its HTML
 * after each test changes the sample app's state: direction marks, verse ranges, chapter labels,
 * empty chapters and verse-by-verse mapping. Setup takes the navigator from the application and
 * Ruth from book "C01". Each test changes these before calling shownPage, because that call
 * creates the activity that renders them.
 */
package app.render;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import app.access.AccessApp;
import app.bible.navigation.BibleNavigator;
import app.bible.navigation.Book;
import app.bible.navigation.BookModel;
import app.bible.navigation.SfmReader;
import app.main.MainActivity;
import app.main.ReaderScreen;
import app.settings.PaneConfig;

import core.TextDirection;

/**
 * The reader's first page as ReaderSettings renders it for the sample's Ruth 1.
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderSettingsTest {

	private BibleNavigator navigator;
	private Book book;
	private BookModel ruth;

	@Before
	public void loadTheSampleApp() {
		navigator = ((AccessApp) RuntimeEnvironment.getApplication()).getAppHost();
		book = navigator.findBook("C01");
		ruth = book.findBookModel("RUT");
	}

	/**
	 * A new activity is built on each call, and the main looper is idled so that posted rendering
	 * work finishes before the page is read.
	 */
	private String shownPage() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		ShadowLooper.idleMainLooper();
		return ReaderScreen.shownPage(activity);
	}

	@Test
	public void rightToLeftBookGetsItsDirectionAndMarkedVerseNumbers() {
		// Direction is set both in the body text rule and in the book's text config; the test
		// expects dir="rtl" on the body and a mark character before verse number 2.
		navigator.getSession().getTextOptions().findRule("body").addProperty("direction", "rtl");
		book.getTextConfig().setDirection(TextDirection.RIGHT_TO_LEFT);

		String html = shownPage();

		assertTrue(html.contains("<body class=\"single\" dir=\"rtl\">"));
		assertTrue(html.contains("<span class=\"v\">&#x200f;2</span>"));
	}

	@Test
	public void verseRangeIsOneVerseBlock() {
		// The whole range "4-5" is the verse number, because Ref.getNumber takes the first word,
		// so the block's id and its link both carry "4-5".
		SfmReader.read(ruth, "\\c 1\n\\p\n\\v 4-5 Both verses in one.");

		String html = shownPage();

		assertTrue(html.contains("<div id=\"4-5\" class=\"txs seltxt\"><a href=\"V-4-5\" class=\"verse-link\">"
				+ "<span class=\"v\">4-5</span></a><span class=\"vsp\">&nbsp;</span>Both verses in one.</div>"));
	}

	@Test
	public void chapterLabelBeforeTheFirstChapterHeadsEachChapter() {
		// A \cl label read before the first \c is joined with each chapter number, so chapter 1 is
		// headed "Part 1".
		SfmReader.read(ruth, "\\cl Part\n\\c 1\n\\p\n\\v 1 Text.");

		assertTrue(shownPage().contains("<p class=\"cl\">Part 1</p>"));
	}

	@Test
	public void chapterWithoutTextIsAnEmptyPage() {
		// Chapter 1 has no paragraph or verse, so only its number shows, and chapter two's text
		// must not appear on the first page.
		SfmReader.read(ruth, "\\c 1\n\\c 2\n\\p\n\\v 1 Text of chapter two.");

		String html = shownPage();

		assertTrue(html.contains("<p class=\"c\">1</p>"));
		assertFalse(html.contains("class=\"txs"));
		assertFalse(html.contains("chapter two"));
		assertTrue(html.trim().endsWith("</html>"));
	}

	@Test
	public void verseByVerseShowsTheVerseOfTheOtherBookThatTheVerseMappingNames() {
		BookModel plain = navigator.findBook("C02").findBookModel("RUT");
		plain.setDisplayText("Ruth in plain wording");
		SfmReader.read(ruth, "\\c 1\n\\p\n\\v 2 Main two.\n\\v 21 Main twenty-one.");
		SfmReader.read(plain, "\\c 1\n\\p\n\\v 3 Plain three.\n\\v 4 Plain four.\n\\v 21 Plain twenty-one.");
		// Mapping runs in one pass, so 1:2 becomes 1:3, not 1:4, and the digit look-arounds leave
		// 1:21 as it is, so it pairs with plain 21.
		ruth.getPronunciation().addMapping("1:2", "1:3");
		ruth.getPronunciation().addMapping("1:3", "1:4");
		// Both book ids go into the verse-by-verse config before that layout is selected and
		// applied.
		PaneConfig layout = navigator.getSession().getPaneConfigs().findConfig(LayoutMode.VERSE_BY_VERSE);
		layout.getAttributes().addBookId("C01");
		layout.getAttributes().addBookId("C02");
		navigator.getSession().setLayout(LayoutMode.VERSE_BY_VERSE);
		navigator.applySelection(layout);

		String html = shownPage();

		// each verse is mapped once, and 1:21 is not taken for 1:2
		assertTrue(html, html.contains("<div class=\"verse-by-verse-verse verse-by-verse-1\">Plain three.</div>"));
		assertFalse(html, html.contains("Plain four."));
		assertTrue(html, html.contains("<div class=\"verse-by-verse-verse verse-by-verse-1\">Plain twenty-one.</div>"));
	}
}
