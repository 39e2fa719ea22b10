/*
 * Edits a verse's text with its reference carried as a trailing paragraph. newInstance stores both
 * strings in the arguments, getBodyText joins them for the editor, and extractMainText later
 * splits the edited text back into the main text and the reference. extractMainText has to run
 * before getReferenceMatch, because it sets the field that getter returns.
 */
package app.fragments;

import android.os.Bundle;

import java.util.List;

import util.StringUtils;

public class ImageTextFragment extends BaseTextFragment {

  /**
   * Set only by extractMainText: the reference paragraph found in the edited text, or empty when
   * none matched; null before the first call.
   */
  private String referenceText;

  public static ImageTextFragment newInstance(String mainText, String referenceText) {
    ImageTextFragment fragment = new ImageTextFragment();
    Bundle args = new Bundle();
    args.putString("text", mainText);
    args.putString("ref-text", referenceText);
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public int getFragmentId() {
    return 77;
  }

  /**
   * The reference text, when present, is appended as its own paragraph after a newline, and
   * extractMainText later splits it off.
   */
  @Override
  protected String getBodyText() {
    String text = "";
    Bundle args = getArguments();
    if (args != null) {
      String main = args.getString("text");
      if (main != null) {
        // With no main text the result starts with the newline that comes before the reference.
        text = main.trim();
      }
      String reference = args.getString("ref-text");
      if (StringUtils.isNotEmpty(reference)) {
        text += "\n" + reference.trim();
      }
    }
    return text;
  }

  public String getReferenceMatch() {
    return referenceText;
  }

  // Splits a trailing reference paragraph off the current text
  public String extractMainText() {
    String text = getCurrentText();
    String refText = null;
    Bundle bundle = getArguments();
    if (bundle != null) {
      refText = bundle.getString("ref-text");
    }
    // Reset on every call, so it is empty unless this call finds the reference paragraph.
    referenceText = "";
    if (StringUtils.isNotEmpty(refText)) {
      List<String> paragraphs = StringUtils.splitParagraphs(text);
      // Text with only one paragraph is never split, so a reference the user merged into the main
      // text stays part of it.
      if (paragraphs.size() > 1) {
        String last = paragraphs.get(paragraphs.size() - 1);
        // The last paragraph counts as the reference if it contains the first four characters of
        // the original reference text, or the whole text when it is shorter; the user may have
        // edited the rest.
        if (last.contains(refText.substring(0, Math.min(4, refText.length())))) {
          text = StringUtils.left(text, text.length() - last.length()).trim();
          // Keeps the paragraph as the user left it, not the original reference argument.
          referenceText = last;
        }
      }
    }
    return text;
  }
}
