package app.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.webkit.WebView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import app.R;
import app.bible.navigation.BookType;
import app.bible.navigation.ChapterRequest;
import app.views.PlayButton;

@RunWith(RobolectricTestRunner.class)
public class ReaderTest {

	private MainActivity activity;

	@Before
	public void openApp() {
		// setup() drives the activity through create, start and resume; idling the main looper
		// then runs what was posted during start-up, so the first page is loaded before any test
		// reads it.
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void opensOnTheReaderWithChapterOne() {
		String html = ReaderScreen.shownPage(activity);
		assertTrue(html.startsWith("<!DOCTYPE html>"));
		assertTrue(html.trim().endsWith("</html>"));
		assertTrue(html.contains("<div id=\"s1\">Naomi goes home</div>"));
		assertTrue(html.contains("<span class=\"v\">1</span>"));
		assertTrue(html.contains("<span class=\"v\">3</span>"));
		// The HTML is passed as the failure message so that a failing check prints the whole page.
		assertTrue(html, html.contains("In the days when the judges ruled, there was a famine in the land."));
		// The footnote marker links to F-0, the same href that aFootnoteLinkOpensItsPopup hands to
		// the page's client.
		assertTrue(html.contains("<span class=\"footnote\"><a href=\"F-0\"><sup>a</sup></a></span>"));
		assertTrue(html.contains("<span class=\"ft\">The land of Judah.</span>"));
	}

	@Test
	public void thePageCarriesTheScriptsForSelectionHighlightsAndPhraseFade() {
		String html = ReaderScreen.shownPage(activity);
		assertTrue(html, html.contains("<div id=\"1\" class=\"txs seltxt\">"));
		assertTrue(html, html.contains("if ((els[i].className.indexOf('seltxt') >= 0) && (els[i].id != '')) {"));
		assertTrue(html, html.contains("els[i].addEventListener('click', onClickText, false);"));
		assertTrue(html, html.contains("window.location.href = 'SELECT-' + id;"));
		// The functions that the reader's pages run
		for (String function : new String[] {"onClickText(e)", "selectElements(id)", "deselectElements(id)",
				"deselectAllElements()", "highlightElements(id, penIndex)", "removeHighlightingFromElements(id)",
				"fade(element, startcolor, endcolor, finalcolor, time_elapsed)"}) {
			// Each name is checked with its parameter list and opening brace, so a renamed
			// parameter fails just as a missing function does.
			assertTrue(function, html.contains("function " + function + " {"));
		}
	}

	@Test
	public void movingToTheNextChapterShowsChapterTwo() {
		// Item 1 of the first pager is the second chapter, as the page number 2 asserted below
		// shows; the looper is idled so the page change is handled before the checks.
		ReaderScreen.pagers(ReaderScreen.reader(activity).getView()).get(0).setCurrentItem(1);
		ShadowLooper.idleMainLooper();
		assertTrue(ReaderScreen.shownPage(activity).contains("Naomi had a relative of her husband"));
		assertEquals(2, activity.getBibleNavigator().getSelectedPage().getNumber());
	}

	@Test
	public void aPictureStoryShowsItsAudioBarOverThePicture() {
		// The book type is changed on the navigator's model and the chapter is then reopened, so
		// the reader is rebuilt with the picture-story layout instead of the text layout it opened
		// with.
		activity.getBibleNavigator().findBook("C01").findBookModel("RUT").setBookType(BookType.PICTURE_STORY);
		activity.openReference(new ChapterRequest("RUT.1"));
		ShadowLooper.idleMainLooper();
		PlayButton play = ReaderScreen.find(ReaderScreen.reader(activity).getView(), PlayButton.class);
		// The null check comes first, so a missing button fails the assertion instead of throwing.
		assertTrue(play != null && play.isShown());
	}

	@Test
	public void aBookWithoutTabsShowsNoTabBar() {
		// With the assistant switched off, opening chapter 2 gives the reader no tabs, and the tab
		// layout must be GONE rather than merely empty.
		activity.getBibleNavigator().getAssistant().setEnabled(false);
		activity.openReference(new ChapterRequest("RUT.2"));
		ShadowLooper.idleMainLooper();
		assertEquals(View.GONE, ReaderScreen.reader(activity).getView().findViewById(R.id.tab_layout).getVisibility());
		assertTrue(ReaderScreen.shownPage(activity).contains("Naomi had a relative of her husband"));
	}

	@Test
	public void aFootnoteLinkOpensItsPopup() {
		WebView view = ReaderScreen.page(activity, 0, 0);
		// Passing the link's URL to the page's client is how a tap on it is simulated here; the
		// popup it opens is then read as the latest alert dialog.
		shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "file:///android_asset/F-0");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		WebView popup = (WebView) shadowOf(dialog).getView();
		assertTrue(ReaderScreen.html(popup).contains("The land of Judah."));
	}

	@Test
	public void referencesAreLinksAndTheCrossReferenceOpensJonahOne() {
		WebView view = ReaderScreen.page(activity, 0, 0);
		String html = ReaderScreen.html(view);
		// The collection's ref-extra-material word before a reference is part of its link
		assertTrue(html, html.contains("<span class=\"reflink\"><a href=\"R-0\">cf. Jonah 2:1</a></span>."));

		// X-0 is the cross-reference link. The R- numbers in its popup are not fixed, so the href
		// of the Jonah 1:3 link is found with a pattern, and that same href is then tapped in the
		// popup.
		shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "file:///android_asset/X-0");
		WebView popup = (WebView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		Matcher link = Pattern.compile("<a href=\"(R-\\d+)\">Jonah 1:3</a>").matcher(ReaderScreen.html(popup));
		assertTrue(ReaderScreen.html(popup), link.find());
		shadowOf(popup).getWebViewClient().shouldOverrideUrlLoading(popup, "file:///android_asset/" + link.group(1));
		// Following the reference changes the chapter on the main thread, so the looper is idled
		// before the navigator's selection is checked.
		ShadowLooper.idleMainLooper();
		assertEquals("JON", activity.getBibleNavigator().getSelectedChapter().getLabel());
		assertEquals(1, activity.getBibleNavigator().getSelectedPage().getNumber());
		assertTrue(ReaderScreen.shownPage(activity).contains("But Jonah rose up to flee to Tarshish"));
	}

	@Test
	public void aBooksFooterShowsOnItsChapterPage() {
		// JON.2 is opened because the footer is expected on that chapter's page.
		activity.openReference(new ChapterRequest("JON.2"));
		ShadowLooper.idleMainLooper();
		String html = ReaderScreen.shownPage(activity);
		assertTrue(html, html.contains("<div class=\"footer\">Jonah: sample text, free to share.</div>"));
	}
}
