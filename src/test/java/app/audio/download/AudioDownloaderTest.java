/*
 * Tests AudioDownloader.fetchDownloadUrl against a MockWebServer that stands in for a media
 * server. chapterFrom parses an audio-source definition whose address is the server into the
 * running app and points Ruth 2's audio file at it. The test then checks the request path, the
 * callback delivered through the main looper, and what the reply changed in the chapter and the
 * recording.
 */
package app.audio.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.SAXParserFactory;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.xml.sax.InputSource;

import app.access.AccessApp;
import app.bible.navigation.Book;
import app.bible.navigation.BookModel;
import app.book.xml.BookXmlHandler;
import app.common.MediaFile;

import callback.UrlCallback;

import recording.AudioRecording;

@RunWith(RobolectricTestRunner.class)
public class AudioDownloaderTest {

	private final MockWebServer server = new MockWebServer();
	private AccessApp app;
	private AudioDownloader downloader;
	private Book book;
	private BookModel ruth;

	@Before
	public void setUp() throws Exception {
		server.start();
		app = (AccessApp) RuntimeEnvironment.getApplication();
		// The downloader, the collection and the Ruth model all come from the running application,
		// which chapterFrom then changes.
		downloader = app.getServices().getAudioDownloader();
		book = app.getAppHost().findBook("c01");
		ruth = book.findBookModel("RUT");
	}

	@After
	public void tearDown() throws Exception {
		server.shutdown();
	}

	/** Adds an audio source to the loaded app definition and gives Ruth 2 a file from it. */
	private AudioRecording chapterFrom(String type, String folder) throws Exception {
		String xml = "<app-definition><audio-sources><audio-source id=\"src\" type=\"" + type + "\">"
				+ "<name>Server</name><address>" + server.url("/api/") + "</address><folder>" + folder
				+ "</folder><dam-id>ENGESV</dam-id></audio-source></audio-sources></app-definition>";
		BookXmlHandler handler = new BookXmlHandler();
		// Parsing into the app host adds source "src", whose address is the server's "/api/".
		handler.setBook(app.getAppHost());
		SAXParserFactory.newInstance().newSAXParser().parse(new InputSource(new StringReader(xml)), handler);
		MediaFile file = ruth.getChapter(2).getAudioFile();
		file.setFilename("RUT_002.ogg");
		// The chapter's file now names source "src" and file "RUT_002.ogg", the same name the
		// recording gets.
		file.setSource("src");
		return new AudioRecording(book, ruth, 2, "RUT_002.ogg");
	}

	@Test
	public void fetchesTheDownloadAddressFromTheMediaServer() throws Exception {
		String fileUrl = server.url("/files/RUT_002b.ogg").toString() + "?Expires=1999999999";
		// The reply lists one file address, which carries an Expires query.
		server.enqueue(new MockResponse().setBody("{\"data\":[{\"path\":\"" + fileUrl + "\"}]}"));
		AudioRecording recording = chapterFrom("fcbh", "download");
		List<String> results = new ArrayList<>();
		UrlCallback callback = new UrlCallback() {
			@Override
			public void onUrlReady(AudioRecording item) {
				results.add("ready " + item.getUrl());
			}

			@Override
			public void onUrlFailed(AudioRecording item) {
				results.add("failed");
			}
		};

		downloader.fetchDownloadUrl(recording, callback);
		// The path joins the source address, its folder, its dam-id, the book id and the chapter
		// number.
		assertEquals("/api/download/ENGESV/RUT/2", server.takeRequest(5, TimeUnit.SECONDS).getPath());
		awaitResults(results, 1);
		assertEquals("ready " + fileUrl, results.get(0));
		// The chapter's file name becomes the last path part of the returned address without its
		// query, replacing RUT_002.ogg.
		assertEquals("RUT_002b.ogg", ruth.getChapter(2).getAudioFile().getFileName());
		assertTrue(recording.isUrlExpirable());
	}

	/** Runs the main looper, where the server's answers are delivered, until there are n results. */
	private static void awaitResults(List<String> results, int n) throws InterruptedException {
		// Five seconds at most; the closing assert fails with the count reached if the callback
		// never ran.
		long end = System.currentTimeMillis() + 5000;
		while (results.size() < n && System.currentTimeMillis() < end) {
			// Each idle delivers the answers already posted, and the sleep gives the network
			// thread time to post more.
			ShadowLooper.idleMainLooper();
			Thread.sleep(10);
		}
		assertEquals(n, results.size());
	}
}
