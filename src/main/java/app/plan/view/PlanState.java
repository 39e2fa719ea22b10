/*
 * Keeps the plan, day and entry of the open reading in three fields. set replaces all three
 * together and clear nulls all three together, so the fields always describe the same reading or
 * none.
 */
package app.plan.view;

/**
 * The plan reading open now: the plan, the day and the entry being read.
 */
public class PlanState {
  private Plan plan;
  private Day day;
  private PlanEntry entry;

  public Plan getPlan() {
    return plan;
  }

  public Day getDay() {
    return day;
  }

  /**
   * The entry being read; null when no plan reading is open.
   */
  public PlanEntry getResult() {
    return entry;
  }

  /**
   * Opens the entry of the plan's day as the reading open now.
   */
  public void set(Plan plan, Day day, PlanEntry entry) {
    this.plan = plan;
    this.day = day;
    this.entry = entry;
  }

  public void clear() {
    plan = null;
    day = null;
    entry = null;
  }

}
