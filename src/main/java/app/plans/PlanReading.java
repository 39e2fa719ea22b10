package app.plans;

/**
 * One reading of a reading plan.
 */
public class PlanReading {
}
