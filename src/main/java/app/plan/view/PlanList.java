/*
 * Keeps the loaded reading plans and builds each plan's setup wizard. populateStep clears the
 * plan's StepList and fills it with date questions, reminder questions or both. Each answer starts
 * flagged according to the plan's config, and each Condition later checks the current answers to
 * decide whether its question shows. Conditions find earlier questions and answers by their key
 * text, so those keys must stay equal to the names and texts set here. Day and month names come
 * from translation keys when the Translator has them, and otherwise from the locale's date
 * symbols.
 */
package app.plan.view;

import core.AppConfig;
import util.StringUtils;
import util.Translator;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class PlanList extends ArrayList<Plan> {
  /**
   * Translation keys indexed from Sunday at 0, which is Calendar.DAY_OF_WEEK minus one.
   */
  private static final String[] DAY_NAMES = { "Day_Sunday", "Day_Monday", "Day_Tuesday",
    "Day_Wednesday", "Day_Thursday", "Day_Friday", "Day_Saturday" };
  private static final String[] DAY_SHORT_NAMES = { "Day_Sunday_Short", "Day_Monday_Short",
    "Day_Tuesday_Short", "Day_Wednesday_Short", "Day_Thursday_Short", "Day_Friday_Short",
    "Day_Saturday_Short" };
  private static final String[] MONTH_NAMES = { "Month_January", "Month_February", "Month_March",
    "Month_April", "Month_May", "Month_June", "Month_July", "Month_August", "Month_September",
    "Month_October", "Month_November", "Month_December" };
  /**
   * Indexed directly by Calendar.MONTH, which counts January as 0, so December is 11.
   */
  private static final String[] MONTH_SHORT_NAMES = { "Month_January_Short", "Month_February_Short",
    "Month_March_Short", "Month_April_Short", "Month_May_Short", "Month_June_Short",
    "Month_July_Short", "Month_August_Short", "Month_September_Short", "Month_October_Short",
    "Month_November_Short", "Month_December_Short" };
  private boolean enabled = true;
  /**
   * Every new list starts stale and enabled, including the lists filterByType creates.
   */
  private boolean stale = true;
  private final AppConfig settings;

  public PlanList() {
    // Fallback reminder times that buildReminderQuestions uses when the plan's own config leaves a
    // time blank.
    settings = new AppConfig();
    settings.setValue("default-reminder-time-1", "07:30");
    settings.setValue("default-reminder-time-2", "20:00");
  }

  private void buildDateQuestions(Plan plan, Locale locale) {
    AppConfig config = plan.getConfig();
    StepList questions = plan.getSteps();
    String key;
    Question question = questions.addQuestion();
    question.setName("Plans_Setup_Question_Assign_Dates");
    question.getAnswers().setWidget(WidgetType.RADIO_BUTTONS);
    boolean assignDates = config.getBoolean("assign-dates");
    key = "Plans_Setup_Question_Assign_Dates_Yes";
    // The Yes text is formatted with the plan's arguments, but the No answer keeps its raw key as
    // text because the conditions below find it by that key.
    question.getAnswers().addFlaggedAnswer(format2(key, plan.getFormatArgs()), assignDates);
    question.getAnswers().addFlaggedAnswer("Plans_Setup_Question_Assign_Dates_No", !assignDates);
    question = questions.addQuestion();
    question.setName("Plans_Setup_Question_Start_Date");
    question.getAnswers().setWidget(WidgetType.RADIO_BUTTONS);
    question.getAnswers().addFlaggedAnswer("Plans_Setup_Question_Start_Date_Today", true);
    question.getAnswers().addAnswer("Plans_Setup_Question_Start_Date_Tomorrow");
    question.getAnswers().addAnswer("Plans_Setup_Question_Start_Date_Other");
    // Shows the start-date choice only for an inactive plan whose Assign_Dates No answer exists
    // and is unflagged. If the Assign_Dates question is missing, any inactive plan matches.
    question.setCondition(new Condition() {
      @Override
      public boolean matches(Plan plan) {
        boolean match = !plan.isActive();
        if (match) {
          Question question = plan.getSteps().findQuestion("Plans_Setup_Question_Assign_Dates");
          if (question != null) {
            Answer answer = question.getAnswers().findAnswer("Plans_Setup_Question_Assign_Dates_No");
            match = (answer != null && !answer.isFlagged());
          }
        }
        return match;
      }
    });
    question = questions.addQuestion();
    question.setName("Plans_Setup_Question_Start_Date_Specify");
    question.getAnswers().setWidget(WidgetType.DATE);
    // The plan's current start date goes into the DATE answer list as its title.
    key = plan.getStartDate();
    question.getAnswers().setTitle(key);
    // Needs dates assigned. An inactive plan also needs the Other start-date answer flagged, while
    // an active plan skips that check because the start-date choice above never shows for it.
    question.setCondition(new Condition() {
      @Override
      public boolean matches(Plan plan) {
        boolean match = true;
        Question question = plan.getSteps().findQuestion("Plans_Setup_Question_Assign_Dates");
        if (question != null) {
          Answer answer = question.getAnswers().findAnswer("Plans_Setup_Question_Assign_Dates_No");
          match = (answer != null && !answer.isFlagged());
        }
        if (match && !plan.isActive()) {
          question = plan.getSteps().findQuestion("Plans_Setup_Question_Start_Date");
          if (question != null) {
            Answer answer = question.getAnswers().findAnswer("Plans_Setup_Question_Start_Date_Other");
            match = (answer != null && answer.isFlagged());
          }
        }
        return match;
      }
    });
    question = questions.addQuestion();
    question.setName("Plans_Setup_Question_Days_of_Week");
    question.getAnswers().setWidget(WidgetType.CHECKBOXES);
    List names = getWeekdayNames(locale);
    String days = plan.getDaysOfWeek();
    boolean cond;
    // count runs from 1 to 7 alongside the names, which start at Sunday. A stored days string of
    // "246" therefore flags Monday, Wednesday and Friday.
    int count = 1;
    // days of week are stored as digits, 1 = Sunday
    for (Iterator i = names.iterator(); i.hasNext();) {
      String name = (String) i.next();
      cond = days.contains(Integer.toString(count));
      question.getAnswers().addFlaggedAnswer(name, cond);
      count++;
    }
    // Weekdays show only while dates are assigned, and a missing Assign_Dates question counts as
    // assigned.
    question.setCondition(new Condition() {
      @Override
      public boolean matches(Plan plan) {
        boolean match = true;
        Question question = plan.getSteps().findQuestion("Plans_Setup_Question_Assign_Dates");
        if (question != null) {
          Answer answer = question.getAnswers().findAnswer("Plans_Setup_Question_Assign_Dates_No");
          match = (answer != null && !answer.isFlagged());
        }
        return match;
      }
    });
  }

  private void buildReminderQuestions(Plan plan) {
    AppConfig config = plan.getConfig();
    StepList questions = plan.getSteps();
    String key;
    boolean cond1;
    boolean cond2;
    boolean cond3;
    Question question = questions.addQuestion();
    question.setName("Plans_Setup_Question_Reminder");
    question.getAnswers().setWidget(WidgetType.RADIO_BUTTONS);
    cond1 = config.getBoolean("reminder-1");
    cond2 = config.getBoolean("reminder-2");
    // reminder-1 alone flags Yes_1, both flags flag Yes_2 and neither flags No. With reminder-2
    // set but not reminder-1, all three answers start unflagged.
    question.getAnswers().addFlaggedAnswer("Plans_Setup_Question_Reminder_Yes_1",
      cond1 && !cond2);
    question.getAnswers().addFlaggedAnswer("Plans_Setup_Question_Reminder_Yes_2",
      cond1 && cond2);
    cond3 = !(cond1 || cond2);
    question.getAnswers().addFlaggedAnswer("Button_No", cond3);
    question = questions.addQuestion();
    question.setName("Plans_Setup_Question_Reminder_Time");
    question.getAnswers().setWidget(WidgetType.TIME);
    key = config.getString("reminder-time-1");
    // A blank stored time falls back to the list-wide default set in the constructor, which is
    // 07:30 here.
    if (StringUtils.isBlank(key)) {
      key = getSettings().getString("default-reminder-time-1");
    }
    question.getAnswers().setTitle(key);
    // The single-time question shows only while Yes_1 is flagged, and the two questions below only
    // while Yes_2 is. So one or two time pickers appear, and a missing Reminder question makes
    // every time question match.
    question.setCondition(new Condition() {
      @Override
      public boolean matches(Plan plan) {
        boolean match = true;
        Question question = plan.getSteps().findQuestion("Plans_Setup_Question_Reminder");
        if (question != null) {
          Answer answer = question.getAnswers().findAnswer("Plans_Setup_Question_Reminder_Yes_1");
          match = (answer != null && answer.isFlagged());
        }
        return match;
      }
    });
    question = questions.addQuestion();
    question.setName("Plans_Setup_Question_Reminder_Time_1");
    question.getAnswers().setWidget(WidgetType.TIME);
    // Reads reminder-time-1, the same key as the single-time question, so both start from the same
    // value.
    key = config.getString("reminder-time-1");
    if (StringUtils.isBlank(key)) {
      key = getSettings().getString("default-reminder-time-1");
    }
    question.getAnswers().setTitle(key);
    question.setCondition(new Condition() {
      @Override
      public boolean matches(Plan plan) {
        boolean match = true;
        Question question = plan.getSteps().findQuestion("Plans_Setup_Question_Reminder");
        if (question != null) {
          Answer answer = question.getAnswers().findAnswer("Plans_Setup_Question_Reminder_Yes_2");
          match = (answer != null && answer.isFlagged());
        }
        return match;
      }
    });
    question = questions.addQuestion();
    question.setName("Plans_Setup_Question_Reminder_Time_2");
    question.getAnswers().setWidget(WidgetType.TIME);
    key = config.getString("reminder-time-2");
    // Falls back to the second default, 20:00.
    if (StringUtils.isBlank(key)) {
      key = getSettings().getString("default-reminder-time-2");
    }
    question.getAnswers().setTitle(key);
    question.setCondition(new Condition() {
      @Override
      public boolean matches(Plan plan) {
        boolean match = true;
        Question question = plan.getSteps().findQuestion("Plans_Setup_Question_Reminder");
        if (question != null) {
          Answer answer = question.getAnswers().findAnswer("Plans_Setup_Question_Reminder_Yes_2");
          match = (answer != null && answer.isFlagged());
        }
        return match;
      }
    });
  }

  /**
   * Calendar's day is 1-based, with Sunday as 1 and Saturday as 7.
   */
  public static int getDayOfWeek(Calendar c) {
    return c.get(Calendar.DAY_OF_WEEK);
  }

  private String localize(String key) {
    return Translator.INSTANCE.translate(key);
  }

  private String format2(String key, Object... args) {
    return Translator.INSTANCE.format(key, args);
  }

  private List getWeekdayNames(Locale locale) {
    DateFormatSymbols dfs = new DateFormatSymbols(locale);
    // getWeekdays is indexed by Calendar's day constants from Sunday = 1, hence i+1 against the
    // 0-based key array. A translation wins for each day on its own, so the list can mix both
    // sources.
    String[] weekdays = dfs.getWeekdays();
    List result = new ArrayList();
    String name;
    for (int i = 0; i < DAY_NAMES.length; i++) {
      if (hasTranslation(DAY_NAMES[i])) {
        name = localize(DAY_NAMES[i]);
      } else {
        name = weekdays[i+1];
      }
      result.add(name);
    }
    return result;
  }

  private boolean hasTranslation(String key) {
    return Translator.INSTANCE.has(key);
  }

  /**
   * The plan with that id, added when there is none yet.
   */
  public Plan getOrCreate(String id) {
    // Uses id.equals, so id must not be null. When no plan matches, a new plan with that id is
    // appended and returned.
    for (Plan plan : (Iterable<Plan>) this) {
      if (id.equals(plan.getId())) {
        return plan;
      }
    }
    return addPlan(id);
  }

  /**
   * The plan with that id; null when there is none.
   */
  public Plan getPlan(String id) {
    // Returns the first match in list order.
    for (Plan plan : this) {
      if (plan.getId().equals(id)) {
        return plan;
      }
    }
    return null;
  }

  public Plan addPlan(String id) {
    Plan plan = new Plan();
    plan.setId(id);
    add(plan);
    return plan;
  }

  public AppConfig getSettings() {
    return settings;
  }

  /**
   * Returns the first active plan in list order, or null when none is active.
   */
  public Plan getActivePlan() {
    for (Iterator i = iterator(); i.hasNext(); ) {
      Plan plan = (Plan) i.next();
      if (plan.isActive()) {
        return plan;
      }
    }
    return null;
  }

  public String getShortMonthName(Locale locale, Calendar c) {
    int index = c.get(Calendar.MONTH);
    String key = MONTH_SHORT_NAMES[index];
    String day;
    if (hasTranslation(key)) {
      day = localize(key);
    } else {
      // The locale matters only when no translation exists; null then means US English, and the
      // formatted name is capitalized.
      if (locale == null) {
        locale = Locale.US;
      }
      String pattern = "MMM";
      SimpleDateFormat fmtObj = new SimpleDateFormat(pattern, locale);
      day = StringUtils.capitalize(fmtObj.format(c.getTime()));
    }
    return day;
  }

  public Plan findPlanByName(String planName) {
    // A blank name finds nothing. Otherwise the first named plan whose name containsValue accepts
    // the text is returned.
    if (StringUtils.isNotBlank(planName)) {
      Plan plan;
      for (Iterator i = iterator(); i.hasNext(); ) {
        plan = (Plan) i.next();
        if (plan.hasName() && plan.getName().containsValue(planName)) {
          return plan;
        }
      }
    }
    return null;
  }

  public PlanList filterByType(EnumSet types) {
    // The new list holds the same Plan objects but has its own fresh settings and starts stale and
    // enabled, whatever this list's flags are.
    PlanList filtered = new PlanList();
    for (Iterator i = this.iterator(); i.hasNext(); ) {
      Plan plan = (Plan) i.next();
      if (types.contains(plan.getState())) {
        filtered.add(plan);
      }
    }
    return filtered;
  }

  public String getShortDayName(Locale locale, Calendar c) {
    int dow = getDayOfWeek(c);
    // DAY_OF_WEEK runs from 1 to 7, so Wednesday (4) reads the key at index 3.
    String key = DAY_SHORT_NAMES[dow-1];
    String day;
    if (hasTranslation(key)) {
      day = localize(key);
    } else {
      if (locale == null) {
        locale = Locale.US;
      }
      String pattern = "EEE";
      SimpleDateFormat fmtObj = new SimpleDateFormat(pattern, locale);
      day = StringUtils.capitalize(fmtObj.format(c.getTime()));
    }
    return day;
  }

  public boolean containsType(PlanType planType) {
    for (Iterator i = iterator(); i.hasNext();) {
      Plan plan = (Plan) i.next();
      // Compares each plan's state to the given type by identity.
      if (plan.getState() == planType) {
        return true;
      }
    }
    return false;
  }

  public void populateStep(Plan plan, Locale locale, PlanStep step) {
    // Clearing also resets the StepList cursor, so the wizard restarts at the step's first
    // question.
    plan.getSteps().clear();
    plan.getSteps().setStep(step);
    switch (step) {
      case START:
        buildDateQuestions(plan, locale);
        // the start step also asks the reminder questions
      case REMINDERS:
        buildReminderQuestions(plan);
        break;
      // DATES builds only the date questions, just as REMINDERS builds only the reminder ones.
      case DATES:
        buildDateQuestions(plan, locale);
        break;
    }
  }

  /**
   * True until the plans' saved states have been loaded from the database.
   */
  public boolean isStale() {
    return stale;
  }

  public void setStale(boolean stale) {
    this.stale = stale;
  }

  public boolean isEnabled() {
    return enabled;
  }

  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }
}
