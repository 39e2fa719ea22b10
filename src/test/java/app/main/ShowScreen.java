/*
 * Finds the launcher activity of the app's own package through the package manager, builds it, and
 * prints a text outline of its window and of any showing dialog fragments. The outline is produced
 * by describe, which walks the view tree depth first and writes one line for each visible
 * non-empty text view or web view.
 */
package app.main;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/**
 * Starts the app in its host: launches the manifest's launcher activity under Robolectric and
 * prints what the screen then shows. Run by tools/start.sh (not part of the test suite).
 */
@RunWith(RobolectricTestRunner.class)
public class ShowScreen {

	@Test
	public void show() throws Exception {
		// setPackage limits the query to this app, so get(0) takes its first launcher activity; an
		// app with none fails here with an index error.
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager()
				.queryIntentActivities(launcher, 0).get(0);
		// asSubclass turns the resolved class into an activity class and throws if the class is
		// not an Activity.
		Class<? extends Activity> type = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
		// The intent is given the resolved component, so the activity starts with the same action
		// and category it was found by.
		Activity activity = Robolectric.buildActivity(type, launcher.setClassName(
				info.activityInfo.packageName, info.activityInfo.name)).setup().get();
		ShadowLooper.idleMainLooper();

		StringBuilder out = new StringBuilder("=== screen of " + type.getName() + " ===\n");
		out.append("title: ").append(activity.getTitle()).append('\n');
		describe(activity.getWindow().getDecorView(), out);
		// Dialogs sit in their own windows, outside the decor view walked above, so showing dialog
		// fragments are described separately.
		if (activity instanceof FragmentActivity) {
			for (Fragment fragment : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
				if (fragment instanceof DialogFragment) {
					Dialog dialog = ((DialogFragment) fragment).getDialog();
					if (dialog != null && dialog.isShowing()) {
						out.append("dialog ").append(fragment.getTag()).append(":\n");
						describe(dialog.getWindow().getDecorView(), out);
					}
				}
			}
		}
		if (activity.isFinishing()) {
			out.append("(the activity is finishing)\n");
		}
		System.out.println(out);
	}

	private static void describe(View view, StringBuilder out) {
		// A navigation drawer is reported by its menu titles and is not walked further. Because
		// this check comes before the visibility check, its items are listed even when the drawer
		// is hidden.
		if (view instanceof NavigationView) {
			Menu menu = ((NavigationView) view).getMenu();
			out.append("drawer items:\n");
			for (int i = 0; i < menu.size(); i++) {
				out.append("  - ").append(menu.getItem(i).getTitle()).append('\n');
			}
			return;
		}
		// An invisible or gone view is skipped together with all of its children.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof WebView) {
			ShadowWebView web = shadowOf((WebView) view);
			// The HTML given with a base URL is preferred, then plain loaded data, then the last
			// loaded URL; if none was set, null is printed.
			String html = web.getLastLoadDataWithBaseURL() != null ? web.getLastLoadDataWithBaseURL().data
					: web.getLastLoadData() != null ? web.getLastLoadData().data : web.getLastLoadedUrl();
			out.append("web page: ").append(html).append('\n');
		} else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.append("text: ").append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				describe(((ViewGroup) view).getChildAt(i), out);
			}
		}
	}
}
