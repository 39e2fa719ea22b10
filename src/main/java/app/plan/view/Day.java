package app.plan.view;

/**
 * One day of a reading plan.
 */
public class Day {
}
