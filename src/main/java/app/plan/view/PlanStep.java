/*
 * Names the three setup steps that PlanFragment can start for a plan.
 */
package app.plan.view;

/**
 * The steps of a plan's setup.
 */
public enum PlanStep {
  START,
  DATES,
  REMINDERS
}
