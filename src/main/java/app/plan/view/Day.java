package app.plan.view;

import java.util.ArrayList;
import java.util.List;

/**
 * One day of a reading plan: its number (from 1) and its entries in reading order.
 */
public class Day {
  private final int number;
  private final List<PlanEntry> entries = new ArrayList<>();

  public Day(int number) {
    this.number = number;
  }
}
