/*
 * Holds a setup question's name, an answer list created with the question and kept for its whole
 * life, and an optional condition that matches consults.
 */
package app.plan.view;

/**
 * A plan setup question.
 */
public class Question {

  private String name;
  private final AnswerList answers = new AnswerList();
  private Condition condition;

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public AnswerList getAnswers() {
    return answers;
  }

  /**
   * The question is shown only when the condition matches the plan; without one it is always
   * shown.
   */
  public void setCondition(Condition condition) {
    this.condition = condition;
  }

  public boolean matches(Plan plan) {
    return condition == null || condition.matches(plan);
  }
}
