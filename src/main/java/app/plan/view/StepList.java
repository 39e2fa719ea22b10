/*
 * Holds a plan's setup questions in order, with a cursor on the question being asked and the step
 * that built them. clear also rewinds the cursor, so a rebuilt list starts from its first
 * question.
 */
package app.plan.view;

import java.util.ArrayList;
import java.util.Iterator;

public class StepList extends ArrayList {
  private int index = 0;
  private PlanStep step;

  public Question addQuestion() {
    Question question = new Question();
    add(question);
    return question;
  }

  public Question currentQuestion() {
    // Null once advance has moved past the last question, and also when the list is empty.
    return index < size() ? (Question) get(index) : null;
  }

  public Question findQuestion(String name) {
    for (Iterator itr = this.iterator(); itr.hasNext(); ) {
      Question q = (Question) itr.next();
      // Matches names ignoring case and returns the first hit or null.
      if (q.getName().equalsIgnoreCase(name)) {
        return q;
      }
    }
    return null;
  }

  @Override
  public void clear() {
    super.clear();
    index = 0;
  }

  public PlanStep getStep() {
    return step;
  }

  public boolean isStartOrReminders() {
    return step != null && (step == PlanStep.START || step == PlanStep.REMINDERS);
  }

  public void advance() {
    index++;
  }

  public void setStep(PlanStep step) {
    this.step = step;
  }
}
