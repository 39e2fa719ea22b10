/*
 * Plain JUnit tests of the reading-plan model, run without Robolectric. They cover the question
 * list's cursor and step, answer lookup that ignores case, how a plan entry's type follows the
 * last call that set it, and how the plan reader treats a title whose bracket is left open. Each
 * test builds its own objects, so none of them depends on app state.
 */
package app.plan.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

import app.bible.navigation.BibleNavigator;
import app.bible.navigation.ChapterRequest;
import app.settings2.AppContext;
import core.LabelSource;

public class PlanViewTest {

	@Test
	public void stepListCursorRestartsAfterClear() {
		StepList steps = new StepList();
		steps.addQuestion().setName("start-date");
		Question second = steps.addQuestion();
		second.setName("weekdays");
		// advance moves the cursor on by one question; once it is past the last one,
		// currentQuestion gives null.
		steps.advance();
		assertSame(second, steps.currentQuestion());
		steps.advance();
		assertNull(steps.currentQuestion());
		// The lookup ignores case, so WEEKDAYS finds the question named weekdays.
		assertSame(second, steps.findQuestion("WEEKDAYS"));
		// After clear the cursor starts over, so the first question added afterwards becomes
		// current.
		steps.clear();
		steps.addQuestion().setName("reminder");
		assertEquals("reminder", steps.currentQuestion().getName());

		steps.setStep(PlanStep.DATES);
		assertFalse(steps.isStartOrReminders());
		steps.setStep(PlanStep.REMINDERS);
		assertTrue(steps.isStartOrReminders());
	}

	@Test
	public void answerListFindsAnswersIgnoringCase() {
		AnswerList answers = new AnswerList();
		answers.addAnswer("Monday");
		Answer tuesday = answers.addFlaggedAnswer("Tuesday", true);
		assertSame(tuesday, answers.findAnswer("tuesday"));
		assertNull(answers.findAnswer("Sunday"));
	}

	@Test
	public void planEntryTypeFollowsTheLastSetter() {
		PlanEntry entry = new PlanEntry();
		entry.setReference(new ChapterRequest("C01", "JHN", 3));
		assertEquals(SectionType.REFERENCE, entry.getType());
		// A reference alone does not count as refs; adding a note does, and it also switches the
		// type to NOTES.
		assertFalse(entry.hasRefs());
		entry.addNote("q", "Read aloud");
		assertEquals(SectionType.NOTES, entry.getType());
		assertTrue(entry.hasRefs() && entry.hasReference());

		entry.setType(SectionType.HEADING);
		// Setting the type to HEADING makes the entry collapsed.
		assertTrue(entry.isCollapsed());
		entry.addNoteText("Week one");
		entry.addNoteText("begins");
		// Note texts added one at a time are joined with a single space under the default label.
		assertEquals("Week one begins", entry.getNotes().getString(LabelSource.DEFAULT_LABEL));
	}

	@Test
	public void aTextThatOpensABracketWithoutClosingItKeepsItsLabelDefault() {
		Plan plan = new Plan();
		// The title's text starts with [ but has no closing ], so it is not read as a language
		// label and stays under the default label, whereas [en] files the description under
		// English.
		new PlanReader(new BibleNavigator(AppContext.SAB)).parseLines(plan,
				Arrays.asList("\\title [Ruth and Jonah", "\\descr [en] Two days"));
		assertEquals("[Ruth and Jonah", plan.getName().getString(LabelSource.DEFAULT_LABEL));
		assertEquals("Two days", plan.getDescription().getString("en"));
	}
}
