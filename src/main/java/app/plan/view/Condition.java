/*
 * Declares a single test over the plan, so a lambda can serve as a question's condition.
 */
package app.plan.view;

/**
 * Decides from the answers given so far whether a plan setup question is shown.
 */
public interface Condition {
  boolean matches(Plan plan);
}
