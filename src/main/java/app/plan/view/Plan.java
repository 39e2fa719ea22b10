package app.plan.view;

import core.AppConfig;
import core.LabelSource;
import media.BorderImageSpec;

/**
 * A reading plan: its id, its title in each language, its number of days and day title, its border
 * image, its state, the values chosen in its setup (assign-dates, start-date, days-of-week,
 * reminder-1, reminder-2, reminder-time-1, reminder-time-2) and the questions of the setup step
 * being shown.
 */
public class Plan {
  private String id;
  private final LabelSource title = new LabelSource();
  private int days;
  private String dayTitle;
  private final BorderImageSpec borderImage = new BorderImageSpec();
  private PlanType state = PlanType.AVAILABLE;
  private final AppConfig config = new AppConfig();
  private final StepList steps = new StepList();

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
   * The text of the plan element in the app definition.
   */
  public void setDayTitle(String dayTitle) {
    this.dayTitle = dayTitle;
  }

  public BorderImageSpec getBorderImage() {
    return borderImage;
  }

  public PlanType getState() {
    return state;
  }

  /**
   * A plan is active while it is being read (started, not stopped or completed).
   */
  public boolean isActive() {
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
}
