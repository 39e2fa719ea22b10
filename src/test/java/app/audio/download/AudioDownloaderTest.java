package app.audio.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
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
import app.bible.navigation.ChapterRequest;
import app.book.xml.BookXmlHandler;
import app.common.MediaFile;

import callback.UrlCallback;

import recording.AudioRecording;

import util.DownloadJob;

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
		handler.setBook(app.getAppHost());
		SAXParserFactory.newInstance().newSAXParser().parse(new InputSource(new StringReader(xml)), handler);
		MediaFile file = ruth.getChapter(2).getAudioFile();
		file.setFilename("RUT_002.ogg");
		file.setSource("src");
		return new AudioRecording(book, ruth, 2, "RUT_002.ogg");
	}

	@Test
	public void fetchesTheDownloadAddressFromTheMediaServerOrReportsItsRefusal() throws Exception {
		String fileUrl = server.url("/files/RUT_002b.ogg").toString() + "?Expires=1999999999";
		server.enqueue(new MockResponse().setBody("{\"data\":[{\"path\":\"" + fileUrl + "\"}]}"));
		server.enqueue(new MockResponse().setResponseCode(403));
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
		assertEquals("/api/download/ENGESV/RUT/2", server.takeRequest(5, TimeUnit.SECONDS).getPath());
		awaitResults(results, 1);
		assertEquals("ready " + fileUrl, results.get(0));
		assertEquals("RUT_002b.ogg", ruth.getChapter(2).getAudioFile().getFileName());
		assertTrue(recording.isUrlExpirable());

		downloader.fetchDownloadUrl(recording, callback);
		awaitResults(results, 2);
		assertEquals("failed", results.get(1));
	}

	@Test
	public void recordsAFinishedDownloadAndDeletesIt() throws Exception {
		AudioRecording recording = chapterFrom("download", "");
		ChapterRequest chapter = new ChapterRequest("C01", "RUT", 2);
		CountDownLatch completed = new CountDownLatch(1);

		downloader.enqueueItem(recording, new PlaybackListener() {
			@Override
			public void onComplete(DownloadJob task) {
				completed.countDown();
			}
		});
		String url = server.url("/api/RUT_002.ogg").toString();
		assertTrue(app.isInProgress(url));
		DownloadManager manager = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
		DownloadManager.Request request = shadowOf(manager).getRequest(recording.getDownloadId());
		assertEquals(Uri.parse(url), shadowOf(request).getUri());
		assertNull(downloader.findLocalAudio(chapter));

		// The download manager writes the file and reports it complete.
		File file = new File(shadowOf(request).getDestination().getPath());
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(new byte[600]);
		}
		shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
		assertTrue(completed.await(5, TimeUnit.SECONDS));
		assertEquals(file.getPath(), downloader.findLocalAudio(chapter).getLocation());
		assertFalse(app.isInProgress(url));

		assertTrue(downloader.deleteFile(recording.getMediaFile(), chapter));
		assertFalse(file.exists());
		assertNull(downloader.findLocalAudio(chapter));
	}

	/** Runs the main looper, where the server's answers are delivered, until there are n results. */
	private static void awaitResults(List<String> results, int n) throws InterruptedException {
		long end = System.currentTimeMillis() + 5000;
		while (results.size() < n && System.currentTimeMillis() < end) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(10);
		}
		assertEquals(n, results.size());
	}
}
