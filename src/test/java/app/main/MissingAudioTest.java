package app.main;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import app.bible.navigation.ChapterRequest;
import app.fragments.AudioFragment;
import app.views.PlayButton;

/**
 * Jonah 2 names its audio file, from the definition's download source, but the app does not ship
 * it: playing the chapter looks for the file on the device and then offers to download it.
 */
@RunWith(RobolectricTestRunner.class)
public class MissingAudioTest {

	private static String message(Dialog dialog) {
		return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
	}

	@Test
	public void playingAChapterWithoutItsFileSearchesThenOffersToDownloadItFromItsSource() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		activity.openReference(new ChapterRequest("C01", "JON", 2));
		ShadowLooper.idleMainLooper();
		AudioFragment reader = (AudioFragment) activity.getSupportFragmentManager().findFragmentByTag("Fragment-Reader");
		List<String> shown = new ArrayList<>();
		activity.getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
			@Override
			public void onFragmentStarted(@NonNull FragmentManager manager, @NonNull Fragment fragment) {
				if (fragment instanceof DialogFragment) {
					shown.add(message(((DialogFragment) fragment).getDialog()));
				}
			}
		}, false);

		ReaderScreen.find(reader.getView(), PlayButton.class).performClick();
		for (long end = System.currentTimeMillis() + 5000; shown.size() < 2 && System.currentTimeMillis() < end; Thread.sleep(10)) {
			ShadowLooper.idleMainLooper();
		}
		// the search's progress, then the prompt
		assertEquals(List.of("Looking for file...", "Download the audio for this chapter?"), shown);
		AlertDialog prompt = (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager()
				.findFragmentByTag("Fragment-Message")).getDialog();
		assertEquals("Always download", ReaderScreen.find(prompt.getWindow().getDecorView(), CheckBox.class).getText().toString());

		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		long id = activity.getAppServices().getAudioDownloader().getQueue().get(0).getDownloadId();
		DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
		assertEquals(Uri.parse("https://audio.example.org/sample/32JON_002.mp3"), shadowOf(shadowOf(manager).getRequest(id)).getUri());
	}
}
