package app.plan.view;

/**
 * The state of a reading plan: not yet begun, being read, stopped by the user, or read to the end.
 */
public enum PlanType {
  AVAILABLE,
  STARTED,
  STOPPED,
  COMPLETED
}
