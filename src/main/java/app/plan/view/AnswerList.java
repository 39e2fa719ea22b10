/*
 * Holds the answer choices of one setup question in the order they were added, together with the
 * widget kind and title the view uses to show them. Answers are created here and looked up later
 * by their text, ignoring case.
 */
package app.plan.view;

import java.util.ArrayList;
import java.util.Iterator;

public class AnswerList extends ArrayList {
  private WidgetType widget;
  private String title;

  public Answer addAnswer(String text) {
    return addFlaggedAnswer(text, false);
  }

  public Answer addFlaggedAnswer(String text, boolean flag) {
    Answer ans = new Answer();
    add(ans);
    ans.setText(text);
    ans.setFlagged(flag);
    return ans;
  }

  /**
   * Returns the first answer in list order whose text matches ignoring case, or null when none
   * does.
   */
  public Answer findAnswer(String text) {
    for (Iterator itr = this.iterator(); itr.hasNext(); ) {
      Answer ans = (Answer) itr.next();
      if (ans.getText().equalsIgnoreCase(text)) {
        return ans;
      }
    }
    return null;
  }

  public String getTitle() {
    return title;
  }

  public WidgetType getWidget() {
    return widget;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public void setWidget(WidgetType widget) {
    this.widget = widget;
  }
}
