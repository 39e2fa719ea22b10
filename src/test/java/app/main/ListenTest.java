/*
 * Plays Ruth 1's bundled audio in a started MainActivity and checks the reader's response to
 * phrase highlighting, pause, playback speed, loss of audio focus, moving to the next chapter,
 * seeking, and the end of a chapter with and without repeat. Robolectric's media player makes no
 * sound, so addAsset gives it the asset's length and maps the descriptor the app opens back to
 * that asset, while SpeedShadow keeps the speed. Playback time moves only as the tests idle the
 * main looper for a given span. openApp runs before each test and stopPlayback pauses the reader
 * after it.
 */
package app.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import app.common.MediaFile;
import app.controls.RepeatButton;
import app.fragments.AudioFragment;
import app.fragments.ChapterFragment;
import app.playback.ActivityState;
import app.views.PlayButton;

/**
 * Ruth 1 of the sample collection has audio (assets/audio/RUT-001.mp3, 3 s) timed one verse a
 * second; the reader opens on it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ListenTest.SpeedShadow.class)
public class ListenTest {

	// Robolectric's MediaPlayer keeps no playback parameters; this one keeps the last ones set.
	@Implements(MediaPlayer.class)
	public static class SpeedShadow extends ShadowMediaPlayer {
		/**
		 * Each player gets its own PlaybackParams, replaced whole by every set call.
		 */
		private PlaybackParams params = new PlaybackParams();

		@Implementation
		protected PlaybackParams getPlaybackParams() {
			return params;
		}

		@Implementation
		protected void setPlaybackParams(PlaybackParams params) {
			this.params = params;
		}
	}

	/**
	 * The player opens the asset of the app (under src/main/assets) at the path, a file of the
	 * length in ms, and nothing else: a descriptor that the app opens is known by the bytes that
	 * it reads at its offset.
	 */
	static void addAsset(String path, int length) throws IOException {
		// The path is relative, so the test must run with the module directory as its working
		// directory.
		byte[] asset = Files.readAllBytes(Paths.get("src/main/assets", path));
		// For each descriptor the app opens, the transform reads as many bytes as the asset has,
		// starting at the descriptor's offset. A byte-for-byte match is named asset:<path>, the
		// data source registered below; anything else gets an fd@offset key that has no media
		// info.
		DataSource.setFileDescriptorTransform((fd, offset) -> {
			ByteBuffer read = ByteBuffer.allocate(asset.length);
			try {
				new FileInputStream(fd).getChannel().read(read, offset);
			} catch (IOException e) {
				return "unreadable";
			}
			return Arrays.equals(read.array(), asset) ? "asset:" + path : fd + "@" + offset;
		});
		// MediaInfo takes the duration in ms and a preparation delay, here 0, so the player is
		// prepared at once.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("asset:" + path), new ShadowMediaPlayer.MediaInfo(length, 0));
	}

	private MainActivity activity;
	private AudioFragment reader;

	@Before
	public void openApp() throws IOException {
		// The mapping is set up before the activity is built, so it is in place whenever the
		// reader hands the player its descriptor.
		addAsset("audio/RUT-001.mp3", 3000);
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		ShadowLooper.idleMainLooper();
		reader = (AudioFragment) activity.getSupportFragmentManager().findFragmentByTag("Fragment-Reader");
		WebView page = page();
		// The shadow WebView never finishes loading, so the page-finished callback is called
		// directly to let the reader treat the page as ready.
		shadowOf(page).getWebViewClient().onPageFinished(page, "file:///android_asset/");
	}

	@After
	public void stopPlayback() {
		reader.pausePlayback();
	}

	private WebView page() {
		// Only the ChapterFragment whose position argument is 0 counts; the reader's other pages
		// are skipped.
		for (Fragment child : reader.getChildFragmentManager().getFragments()) {
			if (child instanceof ChapterFragment && child.requireArguments().getInt("position") == 0) {
				return (WebView) child.getView();
			}
		}
		throw new AssertionError("no first page");
	}

	// Lets the player run for the time, then waits (at most 5 s) for the reader's ticker, a thread
	// that posts the phrase sync every 200 ms, to highlight the phrase; the page's last script.
	private String play(long millis, String phraseId) throws InterruptedException {
		// Idling for millis advances the main looper's clock by that span, which is the clock the
		// shadow player's position runs on.
		ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
		long end = System.currentTimeMillis() + 5000;
		String script;
		// Sleeps in real time because the ticker is a real thread. On timeout the last script is
		// still returned, so the caller's assertion shows it.
		do {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
			script = shadowOf(page()).getLastEvaluatedJavascript();
		} while ((script == null || !script.contains("getElementById('" + phraseId + "')"))
				&& System.currentTimeMillis() < end);
		return script;
	}

	// The phrase takes the colour of the definition's "highlighting" style.
	@Test
	public void playingHighlightsTheFirstPhraseThenTheNext() throws InterruptedException {
		PlayButton play = ReaderScreen.find(reader.getView(), PlayButton.class);
		// isShown is true only when the button and all its ancestors are visible and attached.
		assertTrue("audio bar", play != null && play.isShown());
		// A docked bar's icons are tinted white (-1), so the bar itself takes the definition's colour
		View bar = play;
		while (!(bar.getBackground() instanceof ColorDrawable)) {
			bar = (View) bar.getParent();
		}
		assertNotEquals(-1, ((ColorDrawable) bar.getBackground()).getColor());
		play.performClick();
		// 300 ms in, the first second's verse is playing, so phrase 1 is lit; 1000 ms more gives
		// 1300 ms, inside phrase 2.
		String script = play(300, "1");
		assertTrue(script, script.contains("getElementById('1').style.backgroundColor='#FFE082'"));
		script = play(1000, "2");
		assertTrue(script, script.contains("getElementById('2')"));
	}

	@Test
	public void pauseASpeedChangeAndFocusLossTakeEffectOnThePlayer() throws InterruptedException {
		PlayButton play = ReaderScreen.find(reader.getView(), PlayButton.class);
		play.performClick();
		play(300, "1");
		// The player is taken once; the resume and speed checks below assume that the same
		// instance is kept.
		MediaPlayer player = activity.getAudioController().getCurrentPlaylist().getMediaPlayer();
		assertTrue(player.isPlaying());
		play.performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(player.isPlaying());

		// The bar's speed button, the last in its row, opens the speed screen; 1.4x is chosen from its list
		ViewGroup row = (ViewGroup) ReaderScreen.find(reader.getView(), RepeatButton.class).getParent();
		View speedButton = row.getChildAt(row.getChildCount() - 1);
		assertTrue(speedButton.isShown());
		speedButton.performClick();
		ShadowLooper.idleMainLooper();
		Fragment speed = activity.getSupportFragmentManager().findFragmentByTag("Fragment-Audio-Speed");
		WebView screen = ReaderScreen.find(speed.getView(), WebView.class);
		// I-0 opens the first setting of the speed screen, which offers its choices in a list
		// dialog.
		shadowOf(screen).getWebViewClient().shouldOverrideUrlLoading(screen, "file:///android_asset/I-0");
		ShadowLooper.idleMainLooper();
		DialogFragment list = (DialogFragment) activity.getSupportFragmentManager()
				.findFragmentByTag("Fragment-Settings-List");
		// Position 9 of the dialog's list is the choice that is asserted as 1.4 below.
		shadowOf(((AlertDialog) list.getDialog()).getListView()).performItemClick(9);
		// Back closes the speed screen and returns to the reader before play is pressed again.
		activity.getOnBackPressedDispatcher().onBackPressed();
		ShadowLooper.idleMainLooper();

		ReaderScreen.find(reader.getView(), PlayButton.class).performClick();
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		assertTrue(player.isPlaying());
		// The speed is read through the shadow, since only SpeedShadow keeps the parameters; the
		// tolerance is 0.001.
		assertEquals(1.4f, ((SpeedShadow) Shadow.extract(player)).getPlaybackParams().getSpeed(), 0.001f);

		AudioManager audio = activity.getSystemService(AudioManager.class);
		// The listener from the app's last focus request gets a permanent loss, and the player is
		// paused at once, without idling the looper.
		shadowOf(audio).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
		assertFalse(player.isPlaying());
	}

	// Ruth 2 is given Ruth 1's file for its audio; the bar's next, pressed while Ruth 1 plays,
	// plays Ruth 2.
	@Test
	public void nextWhilePlayingPlaysTheNextChapter() {
		MediaFile audio = activity.getBibleNavigator().findBook("C01").findBookModel("RUT").getChapter(2).getAudioFile();
		audio.setSource("A1");
		audio.setFilename("RUT-001.mp3");
		PlayButton play = ReaderScreen.find(reader.getView(), PlayButton.class);
		play.performClick();
		ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
		MediaPlayer first = activity.getAudioController().getCurrentPlaylist().getMediaPlayer();

		ViewGroup buttons = (ViewGroup) play.getParent();
		buttons.getChildAt(buttons.getChildCount() - 1).performClick();
		ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
		// Pager item 1 is Ruth 2, and a new MediaPlayer instance is playing for it.
		assertEquals(1, ReaderScreen.pagers(reader.getView()).get(0).getCurrentItem());
		MediaPlayer player = activity.getAudioController().getCurrentPlaylist().getMediaPlayer();
		assertTrue(player != first && player.isPlaying());
		assertEquals(ActivityState.PLAYING, play.getAudioState());
	}

	// The sample shows the seek bar always (audio-seekbar-style). At the end of Ruth 1 the reader
	// stays, as it moves on only to a chapter with audio and Ruth 2 has none; repeat plays it again.
	// The bar's next button, the last beside the play button, moves on to Ruth 2.
	@Test
	public void theSeekBarMovesThePlayerAndTheEndOfTheChapterStopsOrRepeats() throws InterruptedException {
		PlayButton play = ReaderScreen.find(reader.getView(), PlayButton.class);
		play.performClick();
		play(300, "1");
		SeekBar seek = ReaderScreen.find(reader.getView(), SeekBar.class);
		// Progress 1500 with fromUser true makes the app seek. The range asserted starts at 2250
		// ms, so the seek bar's scale is not the player's milliseconds, and the labels then read
		// 0:02 elapsed of 0:03.
		shadowOf(seek).getOnSeekBarChangeListener().onProgressChanged(seek, 1500, true);
		ShadowLooper.idleMainLooper();
		int at = activity.getAudioController().getCurrentPlaylist().getMediaPlayer().getCurrentPosition();
		assertTrue("at " + at, at >= 2250 && at < 2500);
		ViewGroup times = (ViewGroup) seek.getParent();
		assertEquals("0:02 0:03", ((TextView) times.getChildAt(0)).getText() + " " + ((TextView) times.getChildAt(2)).getText());

		// One more second passes the 3 s end. Without repeat the player pauses, and the reader
		// stays on Ruth 1, pager item 0.
		ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
		assertEquals(ActivityState.PAUSED, play.getAudioState());
		assertEquals(0, ReaderScreen.pagers(reader.getView()).get(0).getCurrentItem());

		// With repeat on, playback starts from progress 1900, near the end. Within 500 ms the
		// chapter ends and starts over, so the player is still playing below 1000 ms.
		ReaderScreen.find(reader.getView(), RepeatButton.class).performClick();
		play.performClick();
		shadowOf(seek).getOnSeekBarChangeListener().onProgressChanged(seek, 1900, true);
		ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
		MediaPlayer player = activity.getAudioController().getCurrentPlaylist().getMediaPlayer();
		assertTrue(player.isPlaying() && player.getCurrentPosition() < 1000);
		assertEquals(ActivityState.PLAYING, play.getAudioState());

		ViewGroup buttons = (ViewGroup) play.getParent();
		// Next still moves the reader to Ruth 2, which has no audio in this test.
		buttons.getChildAt(buttons.getChildCount() - 1).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(1, ReaderScreen.pagers(reader.getView()).get(0).getCurrentItem());
	}
}
