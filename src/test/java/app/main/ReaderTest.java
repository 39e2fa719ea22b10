package app.main;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import app.fragments.AudioFragment;
import app.fragments.ChapterFragment;

@RunWith(RobolectricTestRunner.class)
public class ReaderTest {

	private MainActivity activity;
	private AudioFragment reader;

	@Before
	public void openApp() {
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		ShadowLooper.idleMainLooper();
		reader = (AudioFragment) activity.getSupportFragmentManager().findFragmentByTag("Fragment-Reader");
	}

	private WebView page(int position) {
		for (Fragment child : reader.getChildFragmentManager().getFragments()) {
			if (child instanceof ChapterFragment && child.requireArguments().getInt("position") == position) {
				return (WebView) child.getView();
			}
		}
		throw new AssertionError("no page at " + position);
	}

	private static ViewPager pager(View view) {
		if (view instanceof ViewPager) {
			return (ViewPager) view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			ViewPager pager = pager(((ViewGroup) view).getChildAt(i));
			if (pager != null) {
				return pager;
			}
		}
		return null;
	}

	private static String html(WebView view) {
		return shadowOf(view).getLastLoadDataWithBaseURL().data;
	}

	@Test
	public void opensOnTheReaderWithChapterOne() {
		String html = html(page(0));
		assertTrue(html, html.contains("In the days when the judges ruled"));
	}

	@Test
	public void movingToTheNextChapterShowsChapterTwo() {
		pager(reader.getView()).setCurrentItem(1);
		ShadowLooper.idleMainLooper();
		assertTrue(html(page(1)).contains("Naomi had a relative of her husband"));
	}

	@Test
	public void aFootnoteLinkOpensItsPopup() {
		WebView view = page(0);
		shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "file:///android_asset/F-0");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		WebView popup = (WebView) shadowOf(dialog).getView();
		assertTrue(html(popup).contains("The land of Judah."));
	}
}
