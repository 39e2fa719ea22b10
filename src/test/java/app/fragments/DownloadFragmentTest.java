package app.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.StringReader;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.SAXParserFactory;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;
import org.xml.sax.InputSource;

import app.R;
import app.bible.navigation.BookModel;
import app.book.xml.BookXmlHandler;
import app.common.MediaFile;
import app.main.MainActivity;
import media.AccessMethod;
import recording.AudioRecording;

@RunWith(RobolectricTestRunner.class)
public class DownloadFragmentTest {

	/**
	 * JUnit builds a new test instance per test, so each test gets its own server; its URL is only
	 * valid between start in setUp and shutdown in tearDown.
	 */
	private final MockWebServer server = new MockWebServer();
	private MainActivity activity;
	private ShadowWebView page;
	private WebView webView;

	@Before
	public void setUp() throws Exception {
		server.start();
		// setup() takes the activity through create, start and resume, so its menu, navigator and
		// services exist before any test step.
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/** Gives Ruth 2 a file from an audio source of the type, whose address is the local server. */
	private void addSource(String type) throws Exception {
		// Only the type attribute varies. The tests then expect /api/RUT_002.ogg for the download
		// type and /api/download/ENGESV/RUT/2 for the fcbh type, both under this /api/ address.
		String xml = "<app-definition><audio-sources><audio-source id=\"src\" type=\"" + type + "\">"
				+ "<name>Server</name><address>" + server.url("/api/") + "</address><folder>download</folder>"
				+ "<dam-id>ENGESV</dam-id></audio-source></audio-sources></app-definition>";
		// The fragment goes through the same handler that reads the app definition, so afterwards
		// the navigator's media holds a source with id src that can be looked up below.
		BookXmlHandler handler = new BookXmlHandler();
		handler.setBook(activity.getBibleNavigator());
		SAXParserFactory.newInstance().newSAXParser().parse(new InputSource(new StringReader(xml)), handler);
		activity.getBibleNavigator().getContext().getMedia().getMediaSource("src").getAccessMethods()
				.add(AccessMethod.DOWNLOAD);
		BookModel ruth = activity.getBibleNavigator().findBook("c01").findBookModel("RUT");
		MediaFile file = ruth.getChapter(2).getAudioFile();
		// Ruth 2's audio now names source src and this filename, which is the last part of the URL
		// the first test expects the download request to use.
		file.setFilename("RUT_002.ogg");
		file.setSource("src");
	}

	/**
	 * Opens the download page from the menu, then Ruth's chapters, and selects Ruth 2 (the second
	 * item: Ruth 1's audio is in the app).
	 */
	private DownloadFragment selectRuth2() throws Exception {
		// select idles the main looper, so the fragment transaction has committed by the time the
		// tag lookup runs.
		select(R.id.menu_downloads);
		DownloadFragment fragment = (DownloadFragment) activity.getSupportFragmentManager()
				.findFragmentByTag("Fragment-Downloads");
		// The fragment's root view is the WebView itself; the fields are kept for tap and for the
		// tests' later reads of the page.
		webView = (WebView) fragment.getView();
		page = shadowOf(webView);
		// the collections with audio, then the collection's books with audio, then a book's chapters
		String html = page.getLastLoadDataWithBaseURL().data;
		// Item ids are positional and start at ITEM-0 on every level, so the absence of ITEM-1 or
		// ITEM-2 fixes how many entries each list shows.
		assertTrue(html, html.contains("Sample Bible") && !html.contains("id=\"ITEM-1\""));
		tap("ITEM-0");
		html = page.getLastLoadDataWithBaseURL().data;
		assertTrue(html, html.contains("id=\"ITEM-1\"") && !html.contains("id=\"ITEM-2\""));
		tap("ITEM-0");
		html = page.getLastLoadDataWithBaseURL().data;
		assertTrue(html, html.contains("id=\"IMG-CHECKBOX-1\"") && html.contains("Not downloaded yet"));
		// The checkbox index in the page is the same index that getItems() uses, which the next
		// assertion relies on.
		tap("CHECKBOX-1");
		assertTrue(fragment.getItems().get(1).isSelected());
		return fragment;
	}

	@After
	public void tearDown() throws Exception {
		// Runs even when a test fails, so the server's port is always released.
		server.shutdown();
	}

	/**
	 * Builds a fresh menu each time, so visibility reflects the activity's current state. It
	 * checks that the item is shown, dispatches it, then idles the main looper so posted work such
	 * as fragment transactions has run before the caller looks at the result.
	 */
	private void select(int id) {
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		assertTrue(menu.findItem(id).isVisible());
		assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(id)));
		ShadowLooper.idleMainLooper();
	}

	private void tap(String id) {
		// Calling the client with the element's id as the URL has the same effect as the user
		// following that link in the page.
		page.getWebViewClient().shouldOverrideUrlLoading(webView, "file:///android_asset/" + id);
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void downloadsASelectedChapterAndDeletesIt() throws Exception {
		addSource("download");
		selectRuth2();
		select(R.id.menu_download_start);
		// The queued entry is an AudioRecording; its download id is the key under which
		// Robolectric's DownloadManager shadow holds the request.
		AudioRecording recording = (AudioRecording) activity.getAppServices().getAudioDownloader().getQueue().get(0);
		DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
		DownloadManager.Request request = shadowOf(manager).getRequest(recording.getDownloadId());
		assertEquals(server.url("/api/RUT_002.ogg").toString(), shadowOf(request).getUri().toString());

		// the download manager writes the file and reports it complete
		File file = new File(shadowOf(request).getDestination().getPath());
		// 2048 zero bytes are written, so the size shown later is 2048 / 1024 = 2.0 KB.
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(new byte[2048]);
		}
		shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
		// Completion reaches the page asynchronously, so the test polls. Every 20 ms it idles the
		// looper until the last script begins with updateItemDownloaded, giving up after 5 s so
		// that the assertion below reports whatever script was seen.
		long end = System.currentTimeMillis() + 5000;
		while (!String.valueOf(page.getLastEvaluatedJavascript()).startsWith("updateItemDownloaded")
				&& System.currentTimeMillis() < end) {
			Thread.sleep(20);
			ShadowLooper.idleMainLooper();
		}
		String script = page.getLastEvaluatedJavascript();
		assertTrue(script, script.startsWith("updateItemDownloaded(1, \"Downloaded ")
				&& script.contains("(2.0 KB)"));

		// Ruth 2's checkbox is tapped again before delete is chosen. The delete is then expected
		// to report item 1 as not downloaded and to remove the file that the download wrote.
		tap("CHECKBOX-1");
		select(R.id.menu_download_delete);
		assertEquals("updateItemNotDownloaded(1, \"Not downloaded yet\");", page.getLastEvaluatedJavascript());
		assertFalse(file.exists());
	}

	@Test
	public void showsTheFailureWhenTheMediaServerRefusesTheDownload() throws Exception {
		addSource("fcbh");
		// The 403 is queued before the download starts. For the fcbh type the app calls the server
		// itself, so this refusal is the answer it gets.
		server.enqueue(new MockResponse().setResponseCode(403));
		selectRuth2();
		select(R.id.menu_download_start);
		// takeRequest returns null when no request arrives within 5 s, and the test then fails
		// here.
		assertEquals("/api/download/ENGESV/RUT/2", server.takeRequest(5, TimeUnit.SECONDS).getPath());
		long end = System.currentTimeMillis() + 5000;
		// The failure dialog appears asynchronously, so the loop polls for the Fragment-Message
		// tag for at most 5 s.
		while (activity.getSupportFragmentManager().findFragmentByTag("Fragment-Message") == null
				&& System.currentTimeMillis() < end) {
			Thread.sleep(20);
			ShadowLooper.idleMainLooper();
		}
		DialogFragment message = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("Fragment-Message");
		// The message text sits in the platform's android.R.id.message view inside the dialog's
		// window.
		View root = message.getDialog().getWindow().getDecorView();
		assertEquals("Ruth 2 could not be downloaded.\n\nCheck your internet connection.",
				((TextView) root.findViewById(android.R.id.message)).getText().toString());
	}
}
