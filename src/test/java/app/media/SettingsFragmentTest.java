/*
 * Opens the settings screen from the main activity's menu and checks three things. Its WebView
 * page lists the configured sections and items, tapping an item saves a preference and updates the
 * page through JavaScript, and a changed setting reaches the reader's page. A tap on an item is
 * simulated by passing an I-<index> URL to the page's WebViewClient, where the index is the item's
 * place on the page.
 */
package app.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import app.R;
import app.access.AccessApp;
import app.main.MainActivity;
import app.main.ReaderScreen;

@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {

	@Test
	public void settingsPageListsTheDefinitionsItemsAndSavesChanges() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_settings)));
		ShadowLooper.idleMainLooper();
		SettingsFragment fragment = (SettingsFragment) activity.getSupportFragmentManager()
				.findFragmentByTag("Fragment-Settings");
		// The WebView is the first child of the fragment's root view.
		WebView webView = (WebView) ((ViewGroup) fragment.getView()).getChildAt(0);
		ShadowWebView page = shadowOf(webView);
		String html = page.getLastLoadDataWithBaseURL().data;
		for (String text : new String[] {"Text display", "Verse numbers", "Verse layout", "Paragraphs",
				"Interface", "Keep screen on"}) {
			assertTrue(text, html.contains(text));
		}

		// item 0 is the verse-numbers check box: a tap switches it off and saves that
		page.getWebViewClient().shouldOverrideUrlLoading(webView, "file:///android_asset/I-0");
		SharedPreferences prefs = ((AccessApp) activity.getApplication()).getPreferences();
		// Because getBoolean defaults to true here, the check fails unless false was actually
		// stored.
		assertFalse(prefs.getBoolean("verse-numbers", true));
		// The page is updated by script and not reloaded, so the last evaluated call shows the
		// change the user sees.
		assertEquals("changeCheckbox(0, false)", page.getLastEvaluatedJavascript());

		// item 1 is the verse-layout list: the chosen value is saved and shown as its summary
		page.getWebViewClient().shouldOverrideUrlLoading(webView, "file:///android_asset/I-1");
		ShadowLooper.idleMainLooper();
		DialogFragment list = (DialogFragment) activity.getSupportFragmentManager()
				.findFragmentByTag("Fragment-Settings-List");
		ListView choices = ((AlertDialog) list.getDialog()).getListView();
		// Position 1 is the second choice in the dialog's list; it is stored as one-per-line and
		// shown with the summary One verse per line.
		choices.performItemClick(choices.getChildAt(1), 1, 1);
		ShadowLooper.idleMainLooper();
		// The empty default makes a missing value fail the check.
		assertEquals("one-per-line", prefs.getString("verse-layout", ""));
		assertEquals("changeSummary(1, 'One verse per line')", page.getLastEvaluatedJavascript());
		// back in the reader, the page has no verse numbers
		activity.getSupportFragmentManager().popBackStackImmediate();
		ShadowLooper.idleMainLooper();
		assertFalse(ReaderScreen.shownPage(activity).contains("<span class=\"v\">"));
	}
}
