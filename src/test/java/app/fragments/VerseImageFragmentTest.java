/*
 * Runs the text-on-image composer end to end. A verse selection opens it, the gallery result is
 * delivered as a generated JPEG, a crop step writes a 1080 square, a text step edits the verse and
 * its reference, and a last step writes the composed image into the composer's media directory.
 * The composer shows one step at a time as its child fragment, and the first image button in its
 * view moves it on. The second test checks that the cropped photo survives the activity being
 * recreated.
 */
package app.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import app.R;
import app.main.MainActivity;
import app.main.ReaderScreen;

/**
 * Native graphics mode makes Bitmap compress, decode and drawing produce real pixels, which the
 * colour checks below read.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VerseImageFragmentTest {

	/**
	 * Depth-first in child order, with the view itself tested first, so a matching root is
	 * returned; null when nothing in the tree matches.
	 */
	private static <T extends View> T findFirst(View view, Class<T> type) {
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = findFirst(((ViewGroup) view).getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/**
	 * The composer's current step is its first child fragment; null before any step has been
	 * added.
	 */
	private static Fragment step(VerseImageFragment composer) {
		return composer.getChildFragmentManager().getFragments().isEmpty() ? null
				: composer.getChildFragmentManager().getFragments().get(0);
	}

	/** A landscape photo in one colour, as the gallery would hand it over. */
	private static Uri samplePhoto(int color) throws Exception {
		// 1600 x 1200 is wider than tall, so a square crop has to cut its sides. JPEG at quality
		// 95 keeps the colour close to the given one, and the pixel checks use thresholds to allow
		// for the difference.
		Bitmap photo = Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888);
		photo.eraseColor(color);
		// The file name is fixed, so each call overwrites the previous photo in the cache.
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.jpg");
		try (FileOutputStream out = new FileOutputStream(file)) {
			photo.compress(Bitmap.CompressFormat.JPEG, 95, out);
		}
		return Uri.fromFile(file);
	}

	@Test
	public void textOnImageCropsEditsAndSavesTheVerseImage() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		ShadowLooper.idleMainLooper();
		// verse 1 has a footnote; the verses are tapped out of order
		ReaderScreen.select(activity, "2", "1");
		ReaderScreen.button(ReaderScreen.reader(activity).getView(), R.drawable.ic_text_on_image).performClick();
		ShadowLooper.idleMainLooper();
		VerseImageFragment composer = (VerseImageFragment) activity.getSupportFragmentManager()
				.findFragmentByTag("Fragment-Text-On-Image");

		// the gallery is asked for an image; the picked photo is cropped square
		ShadowActivity shadow = shadowOf(activity);
		// The composer asks for the photo with startActivityForResult; the shadow hands back that
		// intent so the result can be delivered against it.
		Intent pick = shadow.getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		shadow.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(samplePhoto(Color.rgb(200, 0, 0))));
		ShadowLooper.idleMainLooper();
		assertTrue(step(composer) instanceof CropFragment);
		CropFragment crop = (CropFragment) step(composer);
		crop.getView().layout(0, 0, 800, 600);
		// Each click of this button advances the composer by one step.
		ImageButton next = findFirst(composer.getView(), ImageButton.class);
		next.performClick();
		Bitmap cropped = BitmapFactory.decodeFile(new File(composer.getMediaDirectory(), "cropped.jpg").getPath());
		// The crop comes out 1080 x 1080, although the photo is 1600 x 1200 and the view 800 x
		// 600.
		assertEquals(1080, cropped.getWidth());
		assertEquals(1080, cropped.getHeight());

		// the text is edited; the reference paragraph stays apart from it
		ImageTextFragment text = (ImageTextFragment) step(composer);
		EditText edit = findFirst(text.getView(), EditText.class);
		assertEquals("In the days when the judges ruled, there was a famine in the land."
				+ " A man of Bethlehem went to live in the country of Moab with his wife and two sons.\nRuth 1:1-2", edit.getText().toString());
		edit.setText("A man of Bethlehem\nwent to live in Moab\nRuth 1:2");
		// extractMainText drops a last line that getReferenceMatch recognises as a reference. With
		// no such line the match is empty and the whole text is kept.
		assertEquals("A man of Bethlehem\nwent to live in Moab", text.extractMainText());
		assertEquals("Ruth 1:2", text.getReferenceMatch());
		edit.setText("A man of Bethlehem");
		assertEquals("A man of Bethlehem", text.extractMainText());
		assertEquals("", text.getReferenceMatch());
		edit.setText("A man of Bethlehem\nwent to live in Moab\nRuth 1:2");

		// the composed image is saved: the red photo with the white verse text on it
		next.performClick();
		next.performClick();
		Bitmap saved = BitmapFactory.decodeFile(new File(composer.getMediaDirectory(), "text-on-image.jpg").getPath());
		assertNotNull(saved);
		assertEquals(1080, saved.getWidth());
		// The corner at (5, 5) keeps the photo: red above 150 and green below 60 allow for JPEG
		// shifts from rgb(200, 0, 0).
		assertTrue(Color.red(saved.getPixel(5, 5)) > 150 && Color.green(saved.getPixel(5, 5)) < 60);
		int white = 0;
		// Every other pixel of the band from y = 380 to 700 is sampled, 540 x 160 = 86,400
		// samples. High green and blue cannot come from the red photo, so more than 500 such
		// samples show that light text was drawn.
		for (int x = 0; x < 1080; x += 2) {
			for (int y = 380; y < 700; y += 2) {
				int pixel = saved.getPixel(x, y);
				if (Color.green(pixel) > 200 && Color.blue(pixel) > 200) {
					white++;
				}
			}
		}
		assertTrue(white > 500);

		// back in the reader, a new selection shows the text-select bar
		activity.onBackPressed();
		ShadowLooper.idleMainLooper();
		ReaderScreen.select(activity, "3");
		assertNotNull(ReaderScreen.button(ReaderScreen.reader(activity).getView(), R.drawable.ic_text_on_image));
	}

	@Test
	public void theCroppedPhotoStaysBehindTheTextWhenTheScreenTurns() throws Exception {
		// The controller is kept so the activity can be recreated, as on a screen rotation.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		ShadowLooper.idleMainLooper();
		ReaderScreen.select(controller.get(), "2");
		ReaderScreen.button(ReaderScreen.reader(controller.get()).getView(), R.drawable.ic_text_on_image).performClick();
		ShadowLooper.idleMainLooper();
		ShadowActivity shadow = shadowOf(controller.get());
		Intent pick = shadow.getNextStartedActivityForResult().intent;
		shadow.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(samplePhoto(Color.rgb(200, 0, 0))));
		ShadowLooper.idleMainLooper();
		VerseImageFragment composer = (VerseImageFragment) controller.get().getSupportFragmentManager()
				.findFragmentByTag("Fragment-Text-On-Image");
		step(composer).getView().layout(0, 0, 800, 600);
		// One click leaves the crop step, so the cropped photo is written before the recreate.
		findFirst(composer.getView(), ImageButton.class).performClick();

		// the turned screen opens on the reader; back returns to the text step
		controller.recreate();
		ShadowLooper.idleMainLooper();
		controller.get().onBackPressed();
		ShadowLooper.idleMainLooper();
		// recreate builds a new activity, so the composer is looked up again in the new fragment
		// manager.
		composer = (VerseImageFragment) controller.get().getSupportFragmentManager()
				.findFragmentByTag("Fragment-Text-On-Image");
		assertTrue(step(composer) instanceof ImageTextFragment);
		ImageButton next = findFirst(composer.getView(), ImageButton.class);
		next.performClick();
		next.performClick();
		Bitmap saved = BitmapFactory.decodeFile(new File(composer.getMediaDirectory(), "text-on-image.jpg").getPath());
		// Red in the corner shows that the saved image was drawn on the cropped photo kept from
		// before the recreate.
		assertTrue(Color.red(saved.getPixel(5, 5)) > 150);
	}
}
