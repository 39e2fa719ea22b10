/*
 * Holds an answer's display text and a flagged mark. PlanFragment sets the mark when the answer is
 * picked or ticked.
 */
package app.plan.view;

/**
 * One answer of a plan setup question.
 */
public class Answer {

  private String text;
  private boolean flagged;

  public String getText() {
    return text;
  }

  public void setText(String text) {
    this.text = text;
  }

  public boolean isFlagged() {
    return flagged;
  }

  public void setFlagged(boolean flagged) {
    this.flagged = flagged;
  }
}
