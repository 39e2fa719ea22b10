/*
 * Shows an image with a movable, resizable square crop frame and saves the framed area as a square
 * JPEG. The file path comes from the fragment arguments. Images wider than 1080 px are shown
 * through a downscaled copy, and all crop coordinates live in that copy's pixel space. Scroll and
 * pinch gestures change the crop fields and redraw the preview through updatePreview.
 * saveCroppedImage maps the crop back to the full-size decode before cutting and writing it.
 */
package app.fragments;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.view.GestureDetectorCompat;

import java.io.File;
import java.io.FileOutputStream;

import app.main.LayoutIds;
import app.access.ViewIds;
import storage.PathUtils;
import util.FileUtils;

public class CropFragment extends BaseReaderFragment {

  /**
   * Full-resolution decode of imagePath; it is the source that saveCroppedImage crops from.
   */
  private Bitmap decodedBitmap;
  /**
   * Width-capped copy of decodedBitmap, or null when the image is 1080 px wide or narrower.
   */
  private Bitmap scaledBitmap;
  /**
   * Reusable canvas target that is redrawn on every preview update; its size defines the
   * coordinate space for the crop fields.
   */
  private Bitmap overlayBitmap;
  private ImageView imageView;
  private GestureDetectorCompat gestureDetector;
  private ScaleGestureDetector scaleDetector;

  private String imagePath;
  /**
   * Crop square in preview-bitmap pixels; these starting values hold only until computeCropRect
   * runs on the first decode.
   */
  private int cropLeft = 0;
  private int cropTop = 0;
  private int cropWidth = 600;
  private int cropHeight = 600;
  /**
   * Set between onScaleBegin and onScaleEnd so that scroll events during a pinch do not also move
   * the frame.
   */
  private boolean scaling = false;

  /**
   * Decodes lazily on the first call and places the crop frame only then, so later calls keep the
   * user's frame. Example: a 4000x3000 image becomes a 1080x810 preview with a 729 px square at
   * left 175, top 40. Each call paints the source, dims the four bands around the square with
   * translucent black, and outlines the square in white.
   */
  private Bitmap buildPreview() {
    Bitmap source = scaledBitmap != null ? scaledBitmap : decodedBitmap;
    if (source == null) {
      decodedBitmap = BitmapFactory.decodeFile(imagePath);
      if (decodedBitmap != null) {
        if (decodedBitmap.getWidth() > 1080) {
          int width = 1080;
          int height = decodedBitmap.getHeight() * width / decodedBitmap.getWidth();
          source = Bitmap.createScaledBitmap(decodedBitmap, width, height, false);
          scaledBitmap = source;
          if (source == null) {
            source = decodedBitmap;
          }
        } else {
          source = decodedBitmap;
        }
      }
      computeCropRect(source);
    }
    if (source != null) {
      if (overlayBitmap == null) {
        overlayBitmap = Bitmap.createBitmap(source.getWidth(), source.getHeight(), configOf(source));
      }
      Canvas canvas = new Canvas(overlayBitmap);
      canvas.drawBitmap(source, 0, 0, null);
      // Dim everything outside the crop area, then outline the crop area
      Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
      paint.setStyle(Paint.Style.FILL);
      paint.setColor(Color.BLACK);
      paint.setAlpha(110);
      // The left and right bands span the full height, and the top and bottom bands span only the
      // crop width, so the bands never overlap and nothing is dimmed twice.
      Rect leftRect = new Rect(0, 0, cropLeft, overlayBitmap.getHeight());
      canvas.drawRect(leftRect, paint);
      Rect topRect = new Rect(cropLeft, 0, cropLeft + cropWidth, cropTop);
      canvas.drawRect(topRect, paint);
      Rect bottomRect = new Rect(cropLeft, cropTop + cropHeight, cropLeft + cropWidth, overlayBitmap.getHeight());
      canvas.drawRect(bottomRect, paint);
      Rect rightRect = new Rect(cropLeft + cropWidth, 0, overlayBitmap.getWidth(), overlayBitmap.getHeight());
      canvas.drawRect(rightRect, paint);
      paint.setStyle(Paint.Style.STROKE);
      paint.setColor(Color.WHITE);
      paint.setStrokeWidth(computeStrokeWidth());
      Rect cropRect = new Rect(cropLeft, cropTop, cropLeft + cropWidth, cropTop + cropHeight);
      canvas.drawRect(cropRect, paint);
    }
    return overlayBitmap;
  }

  /**
   * getConfig can return null for some bitmap formats, so ARGB_8888 is used as a drawable default.
   */
  private Bitmap.Config configOf(Bitmap bitmap) {
    Bitmap.Config config = bitmap.getConfig();
    if (config == null) {
      config = Bitmap.Config.ARGB_8888;
    }
    return config;
  }

  /**
   * Divides a 4 dp stroke by the view-to-bitmap ratio so the outline looks about 4 dp thick on
   * screen, whatever the bitmap size. This depends on the view already having a width, which is
   * why the first preview is built from the layout-change callback.
   */
  private int computeStrokeWidth() {
    float scale = (float) imageView.getWidth() / (float) overlayBitmap.getWidth();
    float scaledWidth = (float) dpToPx(4) / scale;
    return (int) scaledWidth;
  }

  private void updatePreview() {
    Bitmap bitmap = buildPreview();
    imageView.setImageBitmap(bitmap);
  }

  /**
   * Multiplies the preview-space crop by the full/preview width ratio to reach original pixels.
   * Example: decoded at 2160 wide and previewed at 1080 gives scale 2, so a 972 px square at 54
   * becomes 1944 px at 108. The cut is resized to 1080x1080, written as a JPEG at quality 90 to
   * cropped.jpg in the media directory, and the returned path is that file's absolute path. Null
   * is returned only when nothing was decoded.
   */
  public String saveCroppedImage() {
    String path = null;
    if (decodedBitmap != null) {
      float scale = 1;
      if (scaledBitmap != null) {
        scale = ((float) decodedBitmap.getWidth()) / ((float) scaledBitmap.getWidth());
      }
      Bitmap croppedUnscaled = Bitmap.createBitmap(decodedBitmap, (int) (cropLeft * scale), (int) (cropTop * scale), (int) (cropWidth * scale), (int) (cropHeight * scale));
      Bitmap outImage = Bitmap.createScaledBitmap(croppedUnscaled, 1080, 1080, false);
      String dir = getMediaDirectory();
      FileUtils.createDirectory(dir);
      File out = new File(PathUtils.join(dir, "cropped.jpg"));
      path = out.getAbsolutePath();
      try {
        FileOutputStream os = new FileOutputStream(out);
        outImage.compress(Bitmap.CompressFormat.JPEG, 90, os);
        os.flush();
        os.close();
      } catch (Exception e) {
        e.printStackTrace();
      }
      croppedUnscaled.recycle();
      outImage.recycle();
    }
    return path;
  }

  /**
   * Centres a square that is 90% of the shorter side. Example: 1080x1440 gives 972, with left 54
   * and top 234.
   */
  private void computeCropRect(Bitmap bitmap) {
    if (bitmap != null) {
      if (bitmap.getWidth() > bitmap.getHeight()) {
        cropWidth = cropHeight = (int) (bitmap.getHeight() * 0.9);
      } else {
        cropWidth = cropHeight = (int) (bitmap.getWidth() * 0.9);
      }
      cropLeft = (bitmap.getWidth() - cropWidth) / 2;
      cropTop = (bitmap.getHeight() - cropHeight) / 2;
    }
  }

  public static CropFragment newInstance(String fileName) {
    CropFragment fragment = new CropFragment();
    Bundle args = new Bundle();
    args.putString("filename", fileName);
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public int getFragmentId() {
    return 76;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(LayoutIds.fragment_crop, container, false);
    Bundle args = getArguments();
    if (args != null) {
      imagePath = args.getString("filename");
    }
    imageView = (ImageView) view.findViewById(ViewIds.crop_image);
    imageView.setAdjustViewBounds(true);
    // Both detectors get every event, so a single stream can drive both scrolling and pinching.
    // Returning true keeps the view receiving the rest of the gesture.
    imageView.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        gestureDetector.onTouchEvent(event);
        scaleDetector.onTouchEvent(event);
        return true;
      }
    });
    gestureDetector = new GestureDetectorCompat(imageView.getContext(), new ScrollListener());
    scaleDetector = new ScaleGestureDetector(imageView.getContext(), new ScaleListener());
    // Any relayout triggers a redraw, and this includes the first layout, which is what produces
    // the initial preview.
    imageView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
      @Override
      public void onLayoutChange(View view, int i, int i1, int i2, int i3, int i4, int i5, int i6, int i7) {
        updatePreview();
      }
    });

    return view;
  }

  private class ScrollListener extends GestureDetector.SimpleOnGestureListener {
    @Override
    public boolean onDown(MotionEvent event) {
      return true;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
      if (!scaling) {
        Log.i("onScroll", String.format("dsX: %s, dsY: %s", distanceX, distanceY));
        if (overlayBitmap != null && imageView != null) {
          // Convert the scroll distance from view pixels to bitmap pixels
          float scale = (float) overlayBitmap.getWidth() / (float) imageView.getWidth();
          cropLeft = (int) Math.min(Math.max(0, cropLeft - distanceX * scale), overlayBitmap.getWidth() - cropWidth);
          cropTop = (int) Math.min(Math.max(0, cropTop - distanceY * scale), overlayBitmap.getHeight() - cropHeight);
          updatePreview();
        }
      }
      return true;
    }
  }

  private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
    @Override
    public boolean onScale(ScaleGestureDetector detector) {
      if (overlayBitmap != null) {
        float factor = detector.getScaleFactor();
        // Growth rounds up because truncation would stop small squares from ever growing (1 × 1.05
        // truncates back to 1). The result stays between 1 and the bitmap's shorter side. Example:
        // 400 × 1.1 gives 440, diff 40, so the origin moves back by 20.
        int newValue = Math.max(1, (int) (factor > 1 ? Math.ceil(cropWidth * factor) : cropWidth * factor));
        int maxValue = Math.min(overlayBitmap.getWidth(), overlayBitmap.getHeight());
        newValue = Math.min(newValue, maxValue);
        int diff = newValue - cropWidth;
        // Shifts the origin by half the size change to keep the square centred; both bounds are
        // clamped so the square stays fully inside the bitmap.
        cropLeft = Math.min(Math.max(0, cropLeft - diff / 2), overlayBitmap.getWidth() - newValue);
        cropTop = Math.min(Math.max(0, cropTop - diff / 2), overlayBitmap.getHeight() - newValue);
        cropWidth = cropHeight = newValue;
        updatePreview();
      }
      return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
      scaling = true;
      return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
      scaling = false;
    }
  }
}
