/*
 * Names the four input kinds a plan setup question can use for its answers.
 */
package app.plan.view;

/**
 * How the answers of a plan setup question are shown.
 */
public enum WidgetType {
  RADIO_BUTTONS,
  CHECKBOXES,
  DATE,
  TIME
}
