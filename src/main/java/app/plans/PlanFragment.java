/*
 * Drives the plans screen as a small state machine over three fields. plan is the plan being
 * shown, question is the setup question on screen (null outside setup), and day is the day number
 * last shown. Every link from the page reaches onPreferenceClicked, which picks a handler by key
 * prefix or exact key and redraws the page through the PlanPageWriter. Setup walks the plan's
 * StepList question by question and stores each answer in the plan's AppConfig before advancing.
 * The PlanDatabase records plan starts, setup changes, stops and ticked readings.
 */
package app.plans;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.view.Menu;
import android.view.MenuItem;

import androidx.annotation.NonNull;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.EnumSet;
import java.util.Locale;

import app.bible.navigation.BibleNavigator;
import app.main.MainActivity;
import app.media.BaseSettingsFragment;
import app.plan.view.Answer;
import app.plan.view.AnswerList;
import app.plan.view.Day;
import app.plan.view.Plan;
import app.plan.view.PlanEntry;
import app.plan.view.PlanPageWriter;
import app.plan.view.PlanStep;
import app.plan.view.PlanType;
import app.plan.view.Question;
import app.plan.view.StepList;
import core.AppConfig;
import util.StringUtils;

/**
 * The reading plans screen: an HTML page in a web view whose links come back here. The chooser
 * lists the plans ("P-id"); a plan's details start or continue it ("PLAN-start", "PLAN-continue");
 * its set-up asks one question a page ("R-n", "C-n" answers, "PLAN-next"); a day shows its
 * readings ("D-n" picks a day, "R-n" opens a reading, "C-n" ticks it off). The menu's plan
 * options page changes the dates or reminders or stops the plan.
 */
public class PlanFragment extends BaseSettingsFragment {

    /**
     * Menu item id for the plan options entry. onPrepareOptionsMenu adds the item under this id
     * and onOptionsItemSelected matches it.
     */
    public static final int MENU_PLAN_OPTIONS = 1;

    private PlanPageWriter writer;
    private PlanDatabase database;
    /**
     * Null while the chooser is shown; the options menu item and its handler both test for this.
     */
    private Plan plan;
    /**
     * Non-null only while a setup question is displayed, and that decides whether R- and C- links
     * mean answers or readings.
     */
    private Question question;
    /**
     * The number of the day page last shown, reused when ticking a reading redraws that page.
     */
    private int day;

    private BibleNavigator getNavigator() {
        return getApp().getAppHost();
    }

    @Override
    protected void loadScreen() {
        // Writer and database are built from the app's navigator, and the plans are loaded before
        // the chooser is rendered from them.
        writer = new PlanPageWriter(getNavigator());
        database = new PlanDatabase(getActivity(), getNavigator());
        database.loadPlans();
        // Without this, the fragment's menu callbacks are not called, so the plan options item
        // would never appear.
        setHasOptionsMenu(true);
        showChooser();
    }

    @Override
    protected String getBodyClass() {
        return "body.plan-chooser";
    }

    private void show(String html) {
        getWebView().loadContent(html);
    }

    private void showChooser() {
        // Clearing plan hides the options item, and clearing question ends any setup that was in
        // progress.
        plan = null;
        question = null;
        // EnumSet.allOf passes every plan state, so plans in all states are listed.
        show(writer.renderChooser(EnumSet.allOf(PlanType.class)));
    }

    private void showDay(int number) {
        day = number;
        question = null;
        // Dates are recomputed before every day page, so a change to the start date or weekdays
        // shows at once.
        plan.assignDates();
        show(writer.renderDay(plan, day));
    }

    /**
     * The first day with readings left, else the first day.
     */
    private int currentDay() {
        // Days with no entries are skipped. For example, day 1 completed, day 2 empty and day 3
        // with an unticked reading gives 3. When every day with entries is done, the result falls
        // back to 1.
        for (Day d : plan.getSchedule()) {
            if (d.isActive() && !d.isCompleted()) {
                return d.getDayNumber();
            }
        }
        return 1;
    }

    private void startStep(PlanStep step) {
        // Fills the plan's steps for this step in the writer's locale. question is then cleared so
        // that nextQuestion does not advance, and the step's first question is the one examined.
        getNavigator().getHighlights().populateStep(plan, writer.getLocale(), step);
        question = null;
        nextQuestion();
    }

    /**
     * Shows the next question of the step that applies to the plan; after the last one the step's
     * answers are saved (the start step starts the plan) and its completion page is shown.
     */
    private void nextQuestion() {
        StepList steps = plan.getSteps();
        // Advances only past a question that was actually shown. On the first call of a step,
        // question is null and the current question is taken as it is.
        if (question != null) {
            steps.advance();
        }
        question = steps.currentQuestion();
        // A question whose condition does not match is skipped. Because saveAnswer runs before
        // this on PLAN-next, each condition already sees the answer just given.
        while (question != null && !question.matches(plan)) {
            steps.advance();
            question = steps.currentQuestion();
        }
        if (question != null) {
            show(writer.renderSetup(plan, question));
        } else if (steps.getStep() == PlanStep.START) {
            database.startPlan(plan);
            show(writer.renderSetupCompleted(plan, PlanStep.START));
        } else {
            database.savePlanSetup(plan);
            show(writer.renderSetupCompleted(plan, steps.getStep()));
        }
    }

    private static String isoDate(Calendar calendar) {
        // A new formatter on each call, in the yyyy-MM-dd form that the start-date value is stored
        // in.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(calendar.getTime());
    }

    /**
     * Stores the answer of the question shown into the plan's setup values.
     */
    private void saveAnswer() {
        AppConfig config = plan.getConfig();
        AnswerList answers = question.getAnswers();
        // Each case reads answers by position, so the answers must come in the order the case
        // expects. Questions not named here store nothing.
        switch (question.getName()) {
            case "Plans_Setup_Question_Assign_Dates":
                config.setBoolean("assign-dates", ((Answer) answers.get(0)).isFlagged());
                break;
            case "Plans_Setup_Question_Start_Date":
                Calendar calendar = Calendar.getInstance();
                // With answer 1 flagged the start is tomorrow, and with any other answer it is
                // today. The same date is written as the title of the Start_Date_Specify question,
                // so that question opens already filled in.
                if (((Answer) answers.get(1)).isFlagged()) {
                    calendar.add(Calendar.DAY_OF_MONTH, 1);
                }
                config.setValue("start-date", isoDate(calendar));
                plan.getSteps().findQuestion("Plans_Setup_Question_Start_Date_Specify").getAnswers()
                        .setTitle(isoDate(calendar));
                break;
            case "Plans_Setup_Question_Start_Date_Specify":
                config.setValue("start-date", answers.getTitle());
                break;
            case "Plans_Setup_Question_Days_of_Week":
                StringBuilder days = new StringBuilder();
                // Answer i stands for weekday i + 1. Ticking the first and last of seven answers
                // stores "17", the form that getDaysOfWeek and assignDates read.
                for (int i = 0; i < answers.size(); i++) {
                    if (((Answer) answers.get(i)).isFlagged()) {
                        days.append(i + 1);
                    }
                }
                config.setValue("days-of-week", days.toString());
                break;
            case "Plans_Setup_Question_Reminder":
                // Answer 1 turns on both reminders and answer 0 only the first; with neither
                // flagged, both are off.
                boolean two = ((Answer) answers.get(1)).isFlagged();
                config.setBoolean("reminder-1", two || ((Answer) answers.get(0)).isFlagged());
                config.setBoolean("reminder-2", two);
                break;
            // The single-reminder question and the first of two reminders share the
            // reminder-time-1 value.
            case "Plans_Setup_Question_Reminder_Time":
            case "Plans_Setup_Question_Reminder_Time_1":
                config.setValue("reminder-time-1", answers.getTitle());
                break;
            case "Plans_Setup_Question_Reminder_Time_2":
                config.setValue("reminder-time-2", answers.getTitle());
                break;
            default:
                break;
        }
    }

    /**
     * The picked value becomes the answer list's title, where saveAnswer reads it on PLAN-next.
     * The page is redrawn so the value shows.
     */
    private void setAnswerValue(String value) {
        question.getAnswers().setTitle(value);
        show(writer.renderSetup(plan, question));
    }

    private void pickDate() {
        // The dialog opens on today's date. Month is zero-based in both the dialog and
        // Calendar.set, so it passes through unchanged.
        Calendar calendar = Calendar.getInstance();
        new DatePickerDialog(getActivity(), (view, year, month, dayOfMonth) -> {
            calendar.set(year, month, dayOfMonth);
            setAnswerValue(isoDate(calendar));
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH)).show();
    }

    private void pickTime() {
        // The stored title seeds the dialog: "07:30" opens at hour 7 and minute 30, and a title
        // without a colon gives minute 0. The final true selects the 24-hour view, which matches
        // the %02d:%02d text stored back.
        String[] time = question.getAnswers().getTitle().split(":");
        new TimePickerDialog(getActivity(), (view, hour, minute) ->
                setAnswerValue(String.format(Locale.US, "%02d:%02d", hour, minute)),
                StringUtils.toInt(time[0]), time.length > 1 ? StringUtils.toInt(time[1]) : 0,
                true).show();
    }

    @Override
    protected void onPreferenceClicked(String key) {
        if (key.startsWith("P-")) {
            plan = getNavigator().getHighlights().getPlan(key.substring(2));
            // The plan file is read only while the plan reports that it is not loaded, so later
            // opens reuse the days already read.
            if (!plan.isLoaded()) {
                getApp().getStore().initPlan(plan);
            }
            show(writer.renderDetails(plan));
        } else if (key.startsWith("D-")) {
            showDay(StringUtils.toInt(key.substring(2)));
        } else if (key.startsWith("R-") || key.startsWith("C-")) {
            int index = StringUtils.toInt(key.substring(2));
            // While a question is shown, R- and C- links name answers by index; otherwise they
            // name entries of the current day.
            if (question != null) {
                // a radio button picks one answer, a check box switches its own
                AnswerList answers = question.getAnswers();
                for (int i = 0; i < answers.size(); i++) {
                    Answer answer = (Answer) answers.get(i);
                    if (key.startsWith("R-")) {
                        // Every answer is rewritten, so only the clicked index stays flagged. The
                        // page is not redrawn here.
                        answer.setFlagged(i == index);
                    } else if (i == index) {
                        answer.setFlagged(!answer.isFlagged());
                        // The check box is updated by calling the page's changeCheckbox with the
                        // index and new state, for example changeCheckbox(2, true), instead of
                        // reloading the page.
                        getWebView().runScript("changeCheckbox(" + index + ", " + answer.isFlagged() + ")");
                    }
                }
            } else {
                // index is a position in the day's full entry list, notes and headings included.
                // plan.getDay adds days if day is past the end of the schedule.
                Day current = plan.getDay(day);
                PlanEntry entry = current.getEntries().get(index);
                if (key.startsWith("C-")) {
                    // Records the entry as completed, then redraws the day so the new state shows.
                    database.saveCompletedItem(plan, current, entry);
                    show(writer.renderDay(plan, day));
                } else if (entry.hasReference()) {
                    // The plan, day and entry are stored in the navigator's state before the
                    // reference opens, so code reading that state can tell which plan reading is
                    // open.
                    getNavigator().getSearchState().set(plan, current, entry);
                    ((MainActivity) getActivity()).openReference(entry.getReference());
                }
            }
        } else {
            switch (key) {
                case "PLAN-start":
                    startStep(PlanStep.START);
                    break;
                case "PLAN-setup-dates":
                    startStep(PlanStep.DATES);
                    break;
                case "PLAN-setup-reminders":
                    startStep(PlanStep.REMINDERS);
                    break;
                case "PLAN-next":
                    // The shown answer is saved before advancing, so the conditions of later
                    // questions can see it.
                    saveAnswer();
                    nextQuestion();
                    break;
                case "PLAN-date":
                    pickDate();
                    break;
                case "PLAN-time":
                    pickTime();
                    break;
                case "PLAN-continue":
                    showDay(currentDay());
                    break;
                case "PLAN-stop":
                    // Returning to the chooser clears plan, which also hides the options item.
                    database.stopPlan(plan);
                    showChooser();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * While a started plan is shown, the menu offers its options page (dates, reminders, stop).
     */
    @Override
    public void onPrepareOptionsMenu(@NonNull Menu menu) {
        // The item is added only on the first call; later calls just change its visibility.
        if (menu.findItem(MENU_PLAN_OPTIONS) == null) {
            menu.add(Menu.NONE, MENU_PLAN_OPTIONS, Menu.NONE, translate("Plans_Config"));
        }
        // Visible only for a plan that is open and in the STARTED state.
        menu.findItem(MENU_PLAN_OPTIONS).setVisible(plan != null && plan.isStarted());
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == MENU_PLAN_OPTIONS && plan != null) {
            // question is cleared so that any setup left open no longer takes R- and C- links as
            // answers.
            question = null;
            show(writer.renderConfig());
            return true;
        }
        // Other items, and this item when no plan is open, go to the base class.
        return super.onOptionsItemSelected(item);
    }
}
