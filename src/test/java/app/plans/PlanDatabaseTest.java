/*
 * Checks under Robolectric how the sample reading plan is read from the app's definitions and how
 * its state and progress are stored. restart imitates a fresh launch: it builds and loads new
 * AppServices, then loads the saved plans into their new navigator, so anything a test wrote must
 * come back from the database. Because restart hands back a different plan object, the tests fetch
 * the plan again after each restart instead of reusing the old one.
 */
package app.plans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.access.AccessApp;
import app.bible.navigation.BibleNavigator;
import app.main.AppServices;
import app.plan.view.Day;
import app.plan.view.Plan;
import app.plan.view.PlanEntry;
import app.plan.view.PlanType;
import app.plan.view.SectionType;

@RunWith(RobolectricTestRunner.class)
public class PlanDatabaseTest {

	private static AccessApp app() {
		return (AccessApp) RuntimeEnvironment.getApplication();
	}

	/** The sample plan as a newly started app has it, with its saved states loaded. */
	private static Plan restart() {
		AppServices services = new AppServices(app());
		services.load();
		BibleNavigator navigator = services.getNavigator();
		new PlanDatabase(app(), navigator).loadPlans();
		// The returned plan belongs to the new navigator, not to the app host that the tests use
		// elsewhere.
		return navigator.getHighlights().getPlan("sample-plan");
	}

	@Test
	public void theDefinitionsPlanFileIsReadIntoDaysAndEntries() {
		Plan plan = app().getAppHost().getHighlights().getPlan("sample-plan");
		assertEquals("Ruth and Jonah", plan.getName().getString("en"));
		// A plan starts out unloaded, and initPlan reads in its days and entries.
		assertFalse(plan.isLoaded());
		app().getStore().initPlan(plan);

		assertTrue(plan.isLoaded());
		assertEquals(2, plan.getSchedule().size());
		assertEquals("Read the books of Ruth and Jonah in two days.", plan.getDescription().getText());
		// Days are numbered from 1. Day 2 holds a heading, a Jonah reading, notes, and chapter 2
		// verses 1-10, in that order.
		List<PlanEntry> day2 = plan.getDay(2).getEntries();
		assertEquals(4, day2.size());
		assertTrue(day2.get(0).isHeading());
		assertEquals("JON", day2.get(1).getReference().getBookId());
		assertEquals(SectionType.NOTES, day2.get(2).getType());
		assertEquals(2, day2.get(3).getReference().getChapter());
		assertEquals("1-10", day2.get(3).getReference().getVerses());
	}

	@Test
	public void progressAndSetupOutlastARestartUntilThePlanIsStopped() {
		Plan plan = restart();
		assertEquals(PlanType.AVAILABLE, plan.getState());
		plan.getConfig().setValue("start-date", "2026-12-14");
		app().getStore().initPlan(plan);
		PlanDatabase database = new PlanDatabase(app(), app().getAppHost());
		database.startPlan(plan);
		Day day = plan.getDay(1);
		// Entry 1 of day 1 is marked complete; the call returns true when the entry was saved.
		assertTrue(database.saveCompletedItem(plan, day, day.getEntries().get(1)));

		plan = restart();
		assertTrue(plan.isStarted());
		assertEquals("2026-12-14", plan.getStartDate());
		// The completed entry comes back collapsed after a restart, while entry 2, which was not
		// completed, does not.
		assertTrue(plan.getDay(1).getEntries().get(1).isCollapsed());
		assertFalse(plan.getDay(1).getEntries().get(2).isCollapsed());

		// Stopping clears completion on the live plan at once; after a restart the plan reports
		// STOPPED and no progress rows remain.
		new PlanDatabase(app(), app().getAppHost()).stopPlan(plan);
		assertFalse(plan.getDay(1).getEntries().get(1).isCollapsed());
		plan = restart();
		assertEquals(PlanType.STOPPED, plan.getState());
		assertNotNull(plan.getStateDate());
		Cursor progress = app().getStore().getDatabase().rawQuery("SELECT * FROM plan_progress", null);
		assertEquals(0, progress.getCount());
		progress.close();
	}
}
