/*
 * Walks the plans screen of the main activity through starting the sample plan, answering its
 * setup questions, ticking off readings and stopping it, and follows plan readings into the
 * reader. The screen is a WebView page in the fragment tagged Fragment-Plans. click simulates a
 * tap by passing a link name to the page's client and returns the page's HTML afterwards, so each
 * step reads the page produced by the tap before it. openPlans sets the fields that the other
 * helpers use, so every test must call it first.
 */
package app.plans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.R;
import app.access.AccessApp;
import app.main.MainActivity;
import app.main.ReaderScreen;
import app.plan.view.Plan;
import app.plan.view.PlanType;

@RunWith(RobolectricTestRunner.class)
public class PlanFragmentTest {

	private MainActivity activity;
	private PlanFragment fragment;
	private WebView webView;

	/** The plans screen, opened from the app's menu. */
	private String openPlans() {
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_plans)));
		ShadowLooper.idleMainLooper();
		fragment = (PlanFragment) activity.getSupportFragmentManager().findFragmentByTag("Fragment-Plans");
		webView = (WebView) ((ViewGroup) fragment.getView()).getChildAt(0);
		return page();
	}

	private String page() {
		// Returns the HTML most recently loaded with a base URL, so a tap that only ran a script
		// would leave the returned page unchanged.
		return shadowOf(webView).getLastLoadDataWithBaseURL().data;
	}

	private String click(String link) {
		ShadowWebView shadow = shadowOf(webView);
		// click does not idle the looper, so it sees only what the client does at once; callers
		// idle the looper themselves when a tap opens the reader.
		shadow.getWebViewClient().shouldOverrideUrlLoading(webView, "file:///android_asset/" + link);
		return page();
	}

	private Plan samplePlan() {
		return ((AccessApp) activity.getApplication()).getAppHost().getHighlights().getPlan("sample-plan");
	}

	@Test
	public void startingThePlanAsksItsSetupThenTicksOffReadingsUntilItIsStopped() {
		String html = openPlans();
		assertTrue(html.contains("href=\"P-sample-plan\"") && html.contains("Ruth and Jonah"));
		assertTrue(click("P-sample-plan").contains("PLAN-start"));

		// dates assigned: the start date and the weekdays are asked before the reminders
		List<String> asked = new ArrayList<>();
		html = click("PLAN-start");
		// Each screen is reduced to a short name when its question shows; otherwise the whole HTML
		// is kept, so a wrong order fails with the page that actually appeared.
		asked.add(html.contains("Do you want to read the plan on set dates?") ? "dates" : html);
		// On the dates question, R-0 picks the answer after which the start-date and weekday
		// questions follow; the second test leaves it unanswered and goes straight to the
		// reminders.
		click("R-0");
		html = click("PLAN-next");
		asked.add(html.contains("When do you want to start?") ? "start" : html);
		html = click("PLAN-next");
		asked.add(html.contains("On which days of the week will you read?") ? "weekdays" : html);
		html = click("PLAN-next");
		asked.add(html.contains("Do you want a reminder to read?") ? "reminders" : html);
		assertEquals(Arrays.asList("dates", "start", "weekdays", "reminders"), asked);
		assertTrue(click("PLAN-next").contains("Plan started"));
		assertTrue(samplePlan().isStarted());

		// day 1: heading Ruth, then RUT 1 and RUT 2; the first reading is ticked off
		html = click("PLAN-continue");
		assertTrue(html.contains("id=\"D-1\"") && html.contains("id=\"R-2\""));
		assertFalse(html.contains("plan-item-completed"));
		// C-1 ticks off item 1 of day 1, and the page then marks it as completed.
		assertTrue(click("C-1").contains("plan-item-completed"));
		// The progress row records the day and the item's index within that day, both 1 here.
		Cursor progress = ((AccessApp) activity.getApplication()).getStore().getDatabase()
				.rawQuery("SELECT day, item_index FROM plan_progress", null);
		assertTrue(progress.moveToFirst());
		assertEquals(1, progress.getInt(0));
		assertEquals(1, progress.getInt(1));
		progress.close();

		// The options menu item switches the page to the plan's options, which hold the stop link.
		assertTrue(fragment.onOptionsItemSelected(new RoboMenuItem(PlanFragment.MENU_PLAN_OPTIONS)));
		assertTrue(page().contains("PLAN-stop"));
		// Stopping returns to the plan list, which again links the sample plan.
		assertTrue(click("PLAN-stop").contains("href=\"P-sample-plan\""));
		assertEquals(PlanType.STOPPED, samplePlan().getState());
	}

	@Test
	public void withoutDatesTheSetupSkipsToTheRemindersAndDaysAreNumbered() {
		openPlans();
		click("P-sample-plan");
		assertTrue(click("PLAN-start").contains("Do you want to read the plan on set dates?"));
		// When the dates question is left unanswered, the next step is the reminders.
		assertTrue(click("PLAN-next").contains("Do you want a reminder to read?"));
		click("PLAN-next");
		String html = click("PLAN-continue");
		// Undated days are shown by their number, for example 2 for the second day.
		assertTrue(html.contains("<div class=\"plan-day-box-number\">2</div>"));
		assertFalse(samplePlan().getDay(1).isDated());

		// the day's last reading opens in the reader with the plan's progress, which does not say
		// the plan is completed; its button completes it
		click("R-2");
		ShadowLooper.idleMainLooper();
		html = ReaderScreen.shownPage(activity);
		assertTrue(html.contains("Naomi had a relative of her husband") && html.contains("View plan<"));
		assertFalse(html.contains("You have completed the plan."));
		WebView page = ReaderScreen.page(activity, 0, 1);
		// PLAN-view on the reader's page marks the reading finished and returns to the plans
		// screen, which the two checks below confirm.
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "file:///android_asset/PLAN-view");
		ShadowLooper.idleMainLooper();
		assertTrue(samplePlan().getDay(1).getEntries().get(2).isFinished());
		assertTrue(activity.getSupportFragmentManager().findFragmentByTag("Fragment-Plans").isVisible());

		// day 2's first reading names the next reading past the notes; that one ends the plan
		click("D-2");
		click("R-1");
		ShadowLooper.idleMainLooper();
		html = ReaderScreen.shownPage(activity);
		assertTrue(html, html.contains("Next reading:") && html.contains("Jonah 2:1-10"));
		page = ReaderScreen.page(activity, 0, 0);
		// The page reports the plan completed only after PLAN-next has been handled and the looper
		// idled.
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "file:///android_asset/PLAN-next");
		ShadowLooper.idleMainLooper();
		assertTrue(ReaderScreen.shownPage(activity).contains("You have completed the plan."));
	}
}
