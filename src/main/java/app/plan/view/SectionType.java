/*
 * Names the three kinds of entry a Day creates, one for each of its add methods.
 */
package app.plan.view;

/**
 * What a plan entry holds.
 */
public enum SectionType {
  REFERENCE,
  NOTES,
  HEADING
}
