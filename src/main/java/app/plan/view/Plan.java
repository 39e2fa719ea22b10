/*
 * Holds a reading plan's definition and its runtime state. Fields are filled while the app
 * definition and plan file are read. The list of days is created lazily, the state keeps the date
 * it was set, and an AppConfig holds the setup choices. The schedule is null until getDay or
 * addDay first creates it, and each day's number is its position in that list. assignDates reads
 * the setup values back from the config and stamps each day with a calendar date, while refresh
 * unflags every entry.
 */
package app.plan.view;

import core.AppConfig;
import core.ImageEntries;
import core.LabelSource;
import media.BorderImageSpec;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * A reading plan: its id, its title and description in each language, its number of days and plan
 * file, its border and header images, its days as read from the plan file, its state and the date
 * it was set, the values chosen in its setup (assign-dates, start-date, days-of-week, reminder-1,
 * reminder-2, reminder-time-1, reminder-time-2) and the questions of the setup step being shown.
 */
public class Plan {
  private String id;
  private final LabelSource title = new LabelSource();
  private final LabelSource description = new LabelSource();
  private int days;
  private String fileName;
  private final BorderImageSpec borderImage = new BorderImageSpec();
  private PlanType state = PlanType.AVAILABLE;
  private final AppConfig config = new AppConfig();
  private final StepList steps = new StepList();
  private final ImageEntries images = new ImageEntries("plan");
  private List<Day> schedule;
  private boolean initialized;
  private Date stateDate;

  /**
   * The format of the dates stored with plan states and progress.
   */
  public static SimpleDateFormat getDateFormat() {
    // Returns a new formatter on each call, since a SimpleDateFormat holds mutable parse state and
    // must not be shared across threads. Locale.US keeps the digits and layout the same whatever
    // the device language is.
    return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
  }

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  /**
   * The plan's title by language.
   */
  public LabelSource getName() {
    return title;
  }

  public boolean hasName() {
    return !title.isEmpty();
  }

  /**
   * The number of days given in the app definition.
   */
  public void setDays(int days) {
    this.days = days;
  }

  /**
   * The plan file named by the plan's filename element in the app definition.
   */
  public String getFileName() {
    return fileName;
  }

  public void setFileName(String fileName) {
    this.fileName = fileName;
  }

  public LabelSource getDescription() {
    return description;
  }

  /**
   * The images named by the plan file.
   */
  public ImageEntries getImages() {
    return images;
  }

  /**
   * The plan's days in order; null while the plan has none.
   */
  public List<Day> getSchedule() {
    return schedule;
  }

  /**
   * The day with the given number, adding the days up to it that the plan does not have yet; null
   * for a number below 1.
   */
  public Day getDay(int number) {
    if (number < 1) {
      return null;
    }
    // Grows the schedule one day at a time. For example, getDay(3) on a plan with one day adds
    // days 2 and 3 and returns day 3, so a large number creates that many empty days.
    while (schedule == null || schedule.size() < number) {
      addDay();
    }
    // Day n sits at index n - 1, because addDay numbers days from 1.
    return schedule.get(number - 1);
  }

  /**
   * True for the plan's last reading: the last reading of its last day.
   */
  public boolean isLastEntry(PlanEntry entry) {
    // Only the final day is asked, so when that day has no readings, no entry counts as the plan's
    // last.
    return schedule != null && !schedule.isEmpty() && schedule.get(schedule.size() - 1).isLastEntry(entry);
  }

  /**
   * Adds a day after the last one; its number is its position, from 1.
   */
  public Day addDay() {
    if (schedule == null) {
      schedule = new ArrayList<>();
    }
    Day day = new Day(schedule.size() + 1);
    schedule.add(day);
    return day;
  }

  /**
   * Set once the plan file has been read.
   */
  public void setInitialized(boolean initialized) {
    this.initialized = initialized;
  }

  public boolean isLoaded() {
    return initialized;
  }

  public BorderImageSpec getBorderImage() {
    return borderImage;
  }

  public PlanType getState() {
    return state;
  }

  public void setState(PlanType state) {
    this.state = state;
  }

  public boolean isStarted() {
    return state == PlanType.STARTED;
  }

  /**
   * Clears the completed marks of all entries: a plan that is started or stopped keeps no progress
   * from before.
   */
  public void refresh() {
    if (schedule != null) {
      for (Day day : schedule) {
        for (PlanEntry entry : day.getEntries()) {
          // Every entry of every day is unflagged, notes and headings included. A plan with no
          // schedule is left as it is.
          entry.setFlagged(false);
        }
      }
    }
  }

  /**
   * When the state was last set; null when it never was.
   */
  public Date getStateDate() {
    return stateDate;
  }

  public void setStateDate(Date stateDate) {
    this.stateDate = stateDate;
  }

  /**
   * Sets the state date from its stored text; text in another format leaves no date.
   */
  public void setStateDateText(String text) {
    try {
      // A null text clears the date without parsing. DateFormat.parse reads from the start of the
      // text and may ignore what follows a complete date.
      stateDate = text != null ? getDateFormat().parse(text) : null;
    } catch (ParseException e) {
      stateDate = null;
    }
  }

  /**
   * A plan is active while it is being read (started, not stopped or completed).
   */
  public boolean isActive() {
    // Uses the same test as isStarted.
    return state == PlanType.STARTED;
  }

  public AppConfig getConfig() {
    return config;
  }

  public StepList getSteps() {
    return steps;
  }

  /**
   * The chosen start date as yyyy-MM-dd; "" when none is set.
   */
  public String getStartDate() {
    return config.getString("start-date");
  }

  /**
   * The chosen reading days as digits, 1 = Sunday to 7 = Saturday ("17" is Sunday and Saturday);
   * "" when none is set.
   */
  public String getDaysOfWeek() {
    return config.getString("days-of-week");
  }

  /**
   * Arguments for the setup texts that name the plan's length: its number of days.
   */
  public Object[] getFormatArgs() {
    return new Object[] { days };
  }

  /**
   * The number of days given in the app definition.
   */
  public int getDayCount() {
    return days;
  }

  /**
   * Gives each day its date when the setup assigns dates: from the start date on, one day per
   * chosen weekday (every day when none is chosen); otherwise the days have no dates.
   */
  public void assignDates() {
    Date start = PlanPageWriter.parseDate(getStartDate());
    // Dates are assigned only when the setup turned assign-dates on and the start date parsed.
    // Otherwise every day's date is set to null.
    boolean assign = config.getBoolean("assign-dates") && start != null;
    // Without assignment the calendar still advances in the loop, but its value is never used.
    Calendar calendar = Calendar.getInstance();
    if (assign) {
      calendar.setTime(start);
    }
    String weekdays = getDaysOfWeek();
    // A null schedule is walked as an empty list, so the method then changes nothing.
    for (Day day : schedule != null ? schedule : new ArrayList<Day>()) {
      // Skips forward until the calendar's weekday digit appears in days-of-week. For example,
      // with "17" and a Wednesday start, day 1 lands on Saturday, day 2 on the next Sunday, and
      // day 3 on the following Saturday.
      while (assign && !weekdays.isEmpty()
          && !weekdays.contains(Integer.toString(PlanList.getDayOfWeek(calendar)))) {
        calendar.add(Calendar.DAY_OF_MONTH, 1);
      }
      day.setDate(assign ? calendar.getTime() : null);
      // Moves past the date just given, so two plan days never share a date.
      calendar.add(Calendar.DAY_OF_MONTH, 1);
    }
  }
}
