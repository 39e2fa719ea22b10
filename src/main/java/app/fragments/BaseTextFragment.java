/*
 * Page that shows an editable text, filled from getBodyText when the view is created.
 * getCurrentText returns the edited text, or the body text before any view exists.
 */
package app.fragments;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

/**
 * A page where the user edits a text: it starts with the page's body text, and getCurrentText
 * returns the text as the user has left it.
 */
public abstract class BaseTextFragment extends BaseReaderFragment {

  private EditText editText;

  /**
   * The text the page starts with.
   */
  protected abstract String getBodyText();

  public String getCurrentText() {
    // Before onCreateView runs, editText is null and the body text is returned unchanged.
    return editText != null ? editText.getText().toString() : getBodyText();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    editText = new EditText(inflater.getContext());
    // Top gravity keeps the text at the top of the box instead of centred vertically.
    editText.setGravity(Gravity.TOP);
    editText.setText(getBodyText());
    return editText;
  }
}
