/*
 * Each test builds a fresh MainActivity, opens Jonah 2, presses the reader's play button, and then
 * watches the audio controller's current playlist, the play button's state and the message
 * dialogs. playUntilThePrompt records every dialog fragment's message into shown through a
 * lifecycle callback, and it keeps idling until two messages have appeared. accept clicks the
 * prompt's positive button and reads the queued download's request from the shadow download
 * manager, where setting a status acts as the system's report. playJonah2 waits for the
 * controller's playlist to change from the one that existed before, so it serves both a first play
 * and a replay. A media file becomes playable only after its data source is registered with
 * ShadowMediaPlayer. Polling loops sleep in real time, up to 5 s, between idles.
 */
package app.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import okio.Buffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import app.bible.navigation.ChapterRequest;
import app.common.ChapterFilter;
import app.common.MediaFile;
import app.playback.ActivityState;
import app.views.PlayButton;

import media.AccessMethod;
import media.ActionListener;
import media.ContentSource;
import recording.AudioRecording;

/**
 * Jonah 2 names its audio file, from the definition's download source, but the app does not ship
 * it: playing the chapter looks for the file on the device and then offers to download it. A
 * downloaded file, a file found on the device, or a source that streams, is played.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ListenTest.SpeedShadow.class)
public class MissingAudioTest {

	/**
	 * Reads the standard alert message view; a dialog with no such view makes getText throw a
	 * NullPointerException.
	 */
	private static String message(Dialog dialog) {
		return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
	}

	/**
	 * Filled in the order that dialog fragments start. JUnit makes a new test instance per method,
	 * so each test starts with an empty list.
	 */
	private final List<String> shown = new ArrayList<>();

	// Opens Jonah 2, presses play and waits (at most 5 s) for the prompt to download the chapter;
	// the messages of the dialogs shown go to the list.
	private AlertDialog playUntilThePrompt(MainActivity activity) throws InterruptedException {
		activity.openReference(new ChapterRequest("C01", "JON", 2));
		ShadowLooper.idleMainLooper();
		// The callback is registered after the chapter opens and before play is pressed, so only
		// dialogs caused by playback are recorded; false keeps it to this manager and not to child
		// fragment managers.
		activity.getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
			@Override
			public void onFragmentStarted(@NonNull FragmentManager manager, @NonNull Fragment fragment) {
				if (fragment instanceof DialogFragment) {
					shown.add(message(((DialogFragment) fragment).getDialog()));
				}
			}
		}, false);
		ReaderScreen.find(ReaderScreen.reader(activity).getView(), PlayButton.class).performClick();
		// Stops at two messages, the search's progress and the prompt, or after 5 s without
		// failing; a missing prompt then fails at the lookup below.
		for (long end = System.currentTimeMillis() + 5000; shown.size() < 2 && System.currentTimeMillis() < end; Thread.sleep(10)) {
			ShadowLooper.idleMainLooper();
		}
		// The prompt is whichever dialog fragment carries the Fragment-Message tag once the loop
		// ends.
		return (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager()
				.findFragmentByTag("Fragment-Message")).getDialog();
	}

	// Accepts the prompt; the download manager's request for the chapter's file.
	private static DownloadManager.Request accept(AlertDialog prompt, MainActivity activity) {
		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// The head of the downloader's queue is the chapter's recording, and its download id is
		// the key under which the shadow stored the request.
		long id = activity.getAppServices().getAudioDownloader().getQueue().get(0).getDownloadId();
		DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
		return shadowOf(manager).getRequest(id);
	}

	@Test
	public void playingAChapterWithoutItsFileSearchesThenDownloadsItFromItsSourceAndPlaysIt() throws Exception {
		// The activity is built without start, so the test goes straight to playback.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		AlertDialog prompt = playUntilThePrompt(activity);
		// the search's progress, then the prompt
		assertEquals(List.of("Looking for file...", "Download the audio for this chapter?"), shown);
		// The prompt also offers, through its check box, to download without asking.
		assertEquals("Always download", ReaderScreen.find(prompt.getWindow().getDecorView(), CheckBox.class).getText().toString());

		DownloadManager.Request request = accept(prompt, activity);
		// The asserted address joins the definition's download source with the chapter's file
		// name, the same name the later tests use.
		assertEquals(Uri.parse("https://audio.example.org/sample/32JON_002.mp3"), shadowOf(request).getUri());

		// the download manager writes the file and reports it complete; the player opens it where
		// the download put it
		File file = new File(shadowOf(request).getDestination().getPath());
		// A shipped asset is copied to the request's destination so that a real file exists where
		// the download would have put it.
		Files.copy(Paths.get("src/main/assets/audio/RUT-001.mp3"), file.toPath());
		MediaFile downloaded = ((AudioRecording) activity.getAppServices().getAudioDownloader().getQueue().get(0)).getMediaFile();
		shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
		// The loop body is empty: it waits for the media file to be marked downloaded without
		// idling the main looper.
		for (long end = System.currentTimeMillis() + 5000; !downloaded.isDownloaded() && System.currentTimeMillis() < end; Thread.sleep(10)) {
		}
		// The duration is registered only now, because the file's location is known only once the
		// download is done.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(downloaded.getLocation()), new ShadowMediaPlayer.MediaInfo(3000, 0));
		// Polls until the controller has a playlist, which shows that playback of the downloaded
		// file has started.
		for (long end = System.currentTimeMillis() + 5000; activity.getAudioController().getCurrentPlaylist() == null
				&& System.currentTimeMillis() < end; Thread.sleep(10)) {
			ShadowLooper.idleMainLooper();
		}
		assertTrue(activity.getAudioController().getCurrentPlaylist().getMediaPlayer().isPlaying());
		assertEquals(ActivityState.PLAYING, ReaderScreen.find(ReaderScreen.reader(activity).getView(), PlayButton.class).getAudioState());
		assertNull(activity.getSupportFragmentManager().findFragmentByTag("Fragment-Message"));
		// Playback is paused so the next play starts from a known state.
		ReaderScreen.reader(activity).pausePlayback();

		// Ruth 1 plays its own audio; back on Jonah 2, the chapter plays from the download without
		// a prompt
		ListenTest.addAsset("audio/RUT-001.mp3", 3000);
		activity.openReference(new ChapterRequest("C01", "RUT", 1));
		ShadowLooper.idleMainLooper();
		PlayButton play = ReaderScreen.find(ReaderScreen.reader(activity).getView(), PlayButton.class);
		play.performClick();
		// Advances the looper clock 100 ms so the player can start before its data source and
		// state are checked.
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		MediaPlayer ruth = activity.getAudioController().getCurrentPlaylist().getMediaPlayer();
		assertEquals(DataSource.toDataSource("asset:audio/RUT-001.mp3"), shadowOf(ruth).getDataSource());
		assertEquals(ActivityState.PLAYING, play.getAudioState());
		ReaderScreen.reader(activity).pausePlayback();
		// playJonah2 waits for a playlist other than Ruth's; its player must read the downloaded
		// location, not a new search or download.
		assertEquals(DataSource.toDataSource(downloaded.getLocation()), shadowOf(playJonah2(activity)).getDataSource());
		// The only message added after the prompt is the download's progress, so the replay showed
		// neither the search nor the prompt.
		assertEquals(List.of("Looking for file...", "Download the audio for this chapter?", "Downloading Jonah"), shown);
		ReaderScreen.reader(activity).pausePlayback();
	}

	// The download manager reports the download failed: its progress closes and the bar offers
	// play again.
	@Test
	public void aFailedDownloadClosesItsProgressAndLeavesTheChapterPaused() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Sets audio-no-media-file before play, and the assertion below expects a .nomedia marker
		// in the download's folder.
		activity.getBibleNavigator().getContext().getAppConfig().setBoolean("audio-no-media-file", true);
		DownloadManager.Request request = accept(playUntilThePrompt(activity), activity);
		// the download's folder is kept out of the media library
		assertTrue(new File(new File(shadowOf(request).getDestination().getPath()).getParent(), ".nomedia").exists());
		// Reporting failure through the shadow request makes the app drop the download's progress
		// dialog.
		shadowOf(request).setStatus(DownloadManager.STATUS_FAILED);
		FragmentManager fragments = activity.getSupportFragmentManager();
		// Polls until no message fragment remains, for up to 5 s.
		for (long end = System.currentTimeMillis() + 5000; fragments.findFragmentByTag("Fragment-Message") != null
				&& System.currentTimeMillis() < end; Thread.sleep(10)) {
			ShadowLooper.idleMainLooper();
		}
		// The third message is the download's progress, which is the dialog that the failure
		// closed.
		assertEquals("Downloading Jonah", shown.get(2));
		assertNull(fragments.findFragmentByTag("Fragment-Message"));
		assertEquals(ActivityState.PAUSED, ReaderScreen.find(ReaderScreen.reader(activity).getView(), PlayButton.class).getAudioState());
	}

	// Plays Jonah 2 and waits (at most 5 s) for its player, which plays as the play button shows.
	private static MediaPlayer playJonah2(MainActivity activity) throws InterruptedException {
		// The playlist that existed before, possibly null, is compared by identity, so a replay is
		// told apart from the previous playlist.
		ActionListener before = activity.getAudioController().getCurrentPlaylist();
		activity.openReference(new ChapterRequest("C01", "JON", 2));
		ShadowLooper.idleMainLooper();
		PlayButton play = ReaderScreen.find(ReaderScreen.reader(activity).getView(), PlayButton.class);
		play.performClick();
		for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(10)) {
			ShadowLooper.idleMainLooper();
			if (activity.getAudioController().getCurrentPlaylist() != before) {
				// Once the playlist has changed, 100 ms more lets the player start, and both the
				// player and the button must agree that it plays.
				ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
				MediaPlayer player = activity.getAudioController().getCurrentPlaylist().getMediaPlayer();
				assertTrue(player.isPlaying() && play.getAudioState() == ActivityState.PLAYING);
				return player;
			}
		}
		// Reached only when no new playlist appears within 5 s.
		throw new AssertionError("no player");
	}

	// The search looks through the storage's folders; the file found there is played from there,
	// and the search's progress closes.
	@Test
	public void aFileOfTheChapterOnTheDeviceIsFoundAndPlayedFromThere() throws Exception {
		// The file gets the chapter's file name under Music in external storage, which the search
		// looks through.
		File file = new File(Environment.getExternalStorageDirectory(), "Music/32JON_002.mp3");
		file.getParentFile().mkdirs();
		Files.copy(Paths.get("src/main/assets/audio/RUT-001.mp3"), file.toPath());
		// The duration is registered before play, so the player can open the found file.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(3000, 0));
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

		MediaPlayer player = playJonah2(activity);
		assertEquals(DataSource.toDataSource(file.getPath()), shadowOf(player).getDataSource());
		assertNull(activity.getSupportFragmentManager().findFragmentByTag("Fragment-Message"));
		ReaderScreen.reader(activity).pausePlayback();
	}

	// A source that streams its files plays the chapter from its address.
	@Test
	public void aStreamingSourcePlaysTheChapterFromItsAddress() throws Exception {
		// The server supplies a local address, so the streamed file's address is known before the
		// activity starts.
		MockWebServer server = new MockWebServer();
		String url = server.url("/sample/32JON_002.mp3").toString();
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(3000, 0));
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		ContentSource source = activity.getBibleNavigator().getContext().getMedia().getMediaSource("D1");
		source.setAddress(server.url("/sample/").toString());
		// Clearing the access methods first makes streaming the source's only one.
		source.getAccessMethods().clear();
		source.getAccessMethods().add(AccessMethod.STREAM);

		MediaPlayer player = playJonah2(activity);
		assertEquals(DataSource.toDataSource(url), shadowOf(player).getDataSource());
		ReaderScreen.reader(activity).pausePlayback();
		server.shutdown();
	}

	// A media server source streams the chapter from the address that the server gives for it; the
	// server serves the file there.
	@Test
	public void aMediaServerSourceStreamsTheChapterFromTheAddressItGives() throws Exception {
		MockWebServer server = new MockWebServer();
		String url = server.url("/files/32JON_002.mp3").toString();
		byte[] file = Files.readAllBytes(Paths.get("src/main/assets/audio/RUT-001.mp3"));
		server.setDispatcher(new Dispatcher() {
			@Override
			public MockResponse dispatch(RecordedRequest request) {
				// The file's path returns the asset's bytes; any other path returns a JSON answer
				// whose path field is the file's address.
				return request.getPath().equals("/files/32JON_002.mp3") ? new MockResponse().setBody(new Buffer().write(file))
						: new MockResponse().setBody("{\"data\": [{\"path\": \"" + url + "\"}]}");
			}
		});
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(3000, 0));
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		ContentSource source = activity.getBibleNavigator().getContext().getMedia().getMediaSource("D1");
		// The FCBH source type makes the app ask the server where the file is, instead of building
		// the file's address from its own name.
		source.setSourceType(ChapterFilter.FCBH);
		source.setAddress(server.url("/api/").toString());
		source.setFolder("download");
		source.setDamId("ENGESV");
		source.getAccessMethods().clear();
		source.getAccessMethods().add(AccessMethod.STREAM);

		MediaPlayer player = playJonah2(activity);
		// takeRequest returns the first request, which is the lookup: the address /api/, then the
		// folder download, the id ENGESV, the book JON and the chapter 2 give
		// /api/download/ENGESV/JON/2.
		assertEquals("/api/download/ENGESV/JON/2", server.takeRequest().getPath());
		assertEquals(DataSource.toDataSource(url), shadowOf(player).getDataSource());
		ReaderScreen.reader(activity).pausePlayback();
		server.shutdown();
	}
}
