/*
 * Runs a three step wizard inside stepFrame, where one child fragment is shown at a time. nextStep
 * decides what the single button does by checking which child is current. The state the steps
 * share sits in fields: backgroundPath comes from the crop step and survives recreation through
 * the saved state. text and reference are replaced by the edited values from the text step.
 * composed holds the drawn bitmap until the button saves it.
 */
package app.fragments;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.Fragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import app.R;
import app.settings.WatermarkPosition;
import core.AppConfig;
import storage.PathUtils;
import util.Bounds;
import util.FileUtils;

/**
 * Text on image: the user picks a background from the gallery and crops it square (CropFragment),
 * edits the verse text with its reference kept apart (ImageTextFragment), then sees the verse drawn
 * on the background with the app's name as a watermark and saves it as a JPEG (also copied to the
 * Pictures collection).
 */
public class VerseImageFragment extends BaseReaderFragment {

  /**
   * Side, in pixels, of the square output image.
   */
  private static final int SIZE = 1080;

  private String text;
  private String reference;
  /**
   * Null means no background, and the image is then drawn on black.
   */
  private String backgroundPath;
  private FrameLayout stepFrame;
  private ImageButton nextButton;
  private ImageView preview;
  /**
   * Non-null only once the text step has been completed; it enables the save branch of nextStep.
   */
  private Bitmap composed;
  private ActivityResultLauncher<String> imagePicker;

  public static VerseImageFragment newInstance(String text, String reference) {
    VerseImageFragment fragment = new VerseImageFragment();
    Bundle args = new Bundle();
    args.putString("text", text);
    args.putString("ref-text", reference);
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Bundle args = getArguments();
    if (args != null) {
      text = args.getString("text");
      reference = args.getString("ref-text");
    }
    // Registered in onCreate, because the activity result API requires registration before the
    // fragment starts.
    imagePicker = registerForActivityResult(new ActivityResultContracts.GetContent(), this::onImagePicked);
    if (savedInstanceState != null) {
      backgroundPath = savedInstanceState.getString("background-path");
    }
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putString("background-path", backgroundPath);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    LinearLayout layout = new LinearLayout(inflater.getContext());
    layout.setOrientation(LinearLayout.VERTICAL);
    stepFrame = new FrameLayout(inflater.getContext());
    stepFrame.setId(R.id.verse_image_step);
    // Height 0 with weight 1 lets the frame take all the space above the button.
    layout.addView(stepFrame, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
    preview = new ImageView(inflater.getContext());
    preview.setAdjustViewBounds(true);
    // The preview shares the frame with the step fragments' views; showStep hides it whenever a
    // step is shown.
    stepFrame.addView(preview);
    nextButton = new ImageButton(inflater.getContext());
    nextButton.setImageResource(R.drawable.ic_next);
    nextButton.setOnClickListener(v -> nextStep());
    layout.addView(nextButton);
    return layout;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // The picker opens only on a fresh start, so it is not shown again after recreation.
    if (backgroundPath == null && savedInstanceState == null) {
      imagePicker.launch("image/*");
    }
  }

  private void onImagePicked(Uri uri) {
    if (uri != null) {
      showStep(CropFragment.newInstance(getBookStore().getPathFromUri(uri)));
    } else {
      // No image picked: the text goes on a plain background
      showStep(ImageTextFragment.newInstance(text, reference));
    }
  }

  private Fragment currentStep() {
    return getChildFragmentManager().findFragmentById(stepFrame.getId());
  }

  private void showStep(Fragment step) {
    preview.setVisibility(View.GONE);
    // commitNow makes the new step visible to currentStep straight away, before the next button
    // tap.
    getChildFragmentManager().beginTransaction().replace(stepFrame.getId(), step).commitNow();
  }

  /**
   * Crop, then text, then the composed image; on the composed image the button saves it.
   */
  private void nextStep() {
    Fragment step = currentStep();
    if (step instanceof CropFragment) {
      backgroundPath = ((CropFragment) step).saveCroppedImage();
      showStep(ImageTextFragment.newInstance(text, reference));
    } else if (step instanceof ImageTextFragment) {
      ImageTextFragment textStep = (ImageTextFragment) step;
      // extractMainText must come first, since it sets the value that getReferenceMatch returns.
      text = textStep.extractMainText();
      reference = textStep.getReferenceMatch();
      // With the step removed, currentStep returns null, so the next tap reaches the save branch.
      getChildFragmentManager().beginTransaction().remove(step).commitNow();
      composed = composeImage();
      preview.setImageBitmap(composed);
      preview.setVisibility(View.VISIBLE);
      nextButton.setImageResource(R.drawable.ic_done);
    } else if (composed != null) {
      saveImage();
    }
  }

  /**
   * The square background (black without one), the text centred in white, the reference below it
   * and the watermark where the settings place it.
   */
  private Bitmap composeImage() {
    Bitmap image = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(image);
    canvas.drawColor(Color.BLACK);
    // A file that fails to decode leaves the black fill in place.
    Bitmap background = backgroundPath != null ? BitmapFactory.decodeFile(backgroundPath) : null;
    if (background != null) {
      canvas.drawBitmap(background, null, new Rect(0, 0, SIZE, SIZE), null);
    }
    // Margin 108 px, which leaves a text width of 864 px.
    int margin = SIZE / 10;
    StaticLayout textLayout = layoutText(text, 64, SIZE - 2 * margin);
    StaticLayout refLayout = layoutText(reference, 44, SIZE - 2 * margin);
    int gap = refLayout.getHeight() > 0 ? 40 : 0;
    // Centres the whole block vertically; with text 300 px tall, a 40 px gap and a 60 px
    // reference, top is (1080 − 400) / 2 = 340.
    float top = (SIZE - textLayout.getHeight() - gap - refLayout.getHeight()) / 2f;
    // save and restore undo the translations, so the watermark is placed in image coordinates.
    canvas.save();
    canvas.translate(margin, top);
    textLayout.draw(canvas);
    canvas.translate(0, textLayout.getHeight() + gap);
    refLayout.draw(canvas);
    canvas.restore();
    drawWatermark(canvas);
    return image;
  }

  private StaticLayout layoutText(String s, int size, int width) {
    TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    paint.setColor(Color.WHITE);
    paint.setTextSize(size);
    paint.setShadowLayer(4, 2, 2, Color.BLACK);
    // A null string is laid out as empty text.
    String value = s != null ? s : "";
    return StaticLayout.Builder.obtain(value, 0, value.length(), paint, width)
        .setAlignment(Layout.Alignment.ALIGN_CENTER).build();
  }

  /**
   * The app's name, scaled to text-on-image-watermark-width percent of the image and placed by
   * text-on-image-watermark-position and -margin.
   */
  private void drawWatermark(Canvas canvas) {
    AppConfig config = getBookMetadata();
    String name = getMainHost().getBibleNavigator().getAppName();
    if (config == null || name == null || name.isEmpty()) {
      return;
    }
    WatermarkPosition position = WatermarkPosition.fromValue(config.getString("text-on-image-watermark-position"));
    // The default of 20 percent gives 216 px.
    int width = SIZE * config.getInt("text-on-image-watermark-width", 20) / 100;
    TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    paint.setColor(Color.WHITE);
    paint.setAlpha(200);
    paint.setTextSize(40);
    // Size scales linearly with the width measured at 40; a name measuring 108 px is set to 80, so
    // it spans about 216 px. The max of 1 avoids division by zero.
    paint.setTextSize(40f * width / Math.max(1f, paint.measureText(name)));
    Paint.FontMetrics metrics = paint.getFontMetrics();
    // ascent is negative, so the difference gives the full line height.
    int height = (int) Math.ceil(metrics.descent - metrics.ascent);
    // An unrecognised position falls back to the bottom right corner, and the margin defaults to
    // 1.
    Bounds bounds = WatermarkPosition.computePosition(position != null ? position : WatermarkPosition.BOTTOM_RIGHT,
        SIZE, SIZE, width, height, config.getInt("text-on-image-watermark-margin", 1));
    // bounds.y is the top of the box, but drawText takes a baseline, so the negative ascent is
    // subtracted to move it down.
    canvas.drawText(name, bounds.x, bounds.y - metrics.ascent, paint);
  }

  /**
   * Saves the composed image as <media folder>/text-on-image.jpg and copies it to Pictures.
   */
  private void saveImage() {
    String dir = getMediaDirectory();
    FileUtils.createDirectory(dir);
    String path = PathUtils.join(dir, "text-on-image.jpg");
    // try-with-resources closes the stream; on an IOException the error is reported and nothing is
    // copied to Pictures.
    try (FileOutputStream out = new FileOutputStream(path)) {
      composed.compress(Bitmap.CompressFormat.JPEG, 90, out);
    } catch (IOException e) {
      reportError(e.getMessage());
      return;
    }
    String appName = getMainHost().getBibleNavigator().getAppName();
    // Copies the file into a subfolder of Pictures named after the app, under the same file name.
    getBookStore().copyToMediaStore(path, Environment.DIRECTORY_PICTURES + File.separator + appName, new File(path).getName());
  }
}
