/*
 * Parses the lines of a plan file into the given Plan. Lines starting with a backslash are
 * markers, either "\key text" or, for days, "\day N text". The current day and entry carry over
 * from line to line, so ref, notes and heading markers attach to the last day and other markers to
 * the last entry. Non-marker lines extend the last note ref. Once all lines are read, the plan is
 * marked initialized.
 */
package app.plan.view;

import core.LabelSource;
import app.markers.Index;
import styles.ItemKind;
import styles.Rules;
import app.bible.navigation.BibleNavigator;
import app.bible.navigation.Ref;
import util.StringUtils;

import java.util.AbstractCollection;
import java.util.List;

public class PlanReader {
  private final BibleNavigator source;

  public PlanReader(BibleNavigator source) {
    this.source = source;
  }

  private Index getDataSource() {
    return source.getSession().getIndex();
  }

  private boolean isDayKey(String key) {
    return key.equalsIgnoreCase("day");
  }

  // A leading "[label]" selects the label the text is stored under.
  private static void appendText(LabelSource dest, String text) {
    // Needs a closing "]"; without one the whole text goes under the default label.
    if (text != null && text.startsWith("[") && text.indexOf("]") > 0) {
      int pos = text.indexOf("]");
      // For "[en] Psalm 23", "Psalm 23" is stored under the label "en".
      dest.add(text.substring(1, pos), text.substring(pos + 1).trim());
    } else {
      dest.add(LabelSource.DEFAULT_LABEL, text);
    }
  }

  public void parseLines(Plan plan, List lines) {
    Index dataSource = getDataSource();
    // key, text, day, entry and refBuilder persist across lines, and refBuilder collects
    // continuation lines for the last note.
    String key = "";
    String text = "";
    StringBuilder buf;
    int pos;
    int cc;
    Ref refBuilder = null;
    Day day = null;
    PlanEntry entry = null;
    boolean firstLine = true;
    for (String line: (List<String>) lines) {
      if (firstLine) {
        // Only the first line can carry a byte order mark.
        line = StringUtils.stripBom(line);
        firstLine = false;
      }
      if (line.startsWith("\\")) {
        pos = line.indexOf(" ");
        if (pos > 0) {
          key = line.substring(1, pos);
          // cc points just past the backslash, the key and one space. For "\day 3 Read slowly" it
          // is 5; the number "3" goes to text and the line becomes "Read slowly".
          cc = key.length() + 2;
          pos = line.length();
          if (isDayKey(key)) {
            // the day marker is followed by its number, then the text
            while ((cc < pos) && line.charAt(cc) == ' ') {
              cc++;
            }
            buf = new StringBuilder();
            while ((cc < pos) && line.charAt(cc) != ' ') {
              buf.append(line.charAt(cc));
              cc++;
            }
            text = buf.toString();
            while ((cc < pos) && line.charAt(cc) == ' ') {
              cc++;
            }
            line = line.substring(cc);
          } else {
            if (cc <= pos) {
              line = line.substring(cc);
            } else {
              line = "";
            }
            // keyword and starred markers are kept in the line as plain text
            if (Rules.isKeyword(dataSource.get(key)) || key.contains("*")) {
              // With key cleared, these lines fall through to the continuation branch and are
              // appended to the last note ref.
              line = "\\" + key + " " + line;
              key = "";
            }
            text = "";
          }
        } else {
          // A marker without a space carries no text.
          key = line.substring(1);
          line = "";
        }
      } else {
        key = "";
      }
      if (StringUtils.isNotBlank(key)) {
        AbstractCollection kinds = Rules.getKinds(dataSource.get(key));
        if (key.equalsIgnoreCase("day")) {
          cc = StringUtils.toInt(text);
          // A number above zero fetches that day through getDay; anything toInt turns into zero or
          // less appends a new day.
          if (cc > 0) {
            day = plan.getDay(cc);
          } else {
            day = plan.addDay();
          }
          // Resetting entry stops markers for the new day from attaching to the old day's entry.
          entry = null;
        } else if (key.equalsIgnoreCase("ref")) {
          if (day != null) {
            entry = day.addReference(line);
          }
        } else if (key.equalsIgnoreCase("notes")) {
          if (day != null) {
            entry = day.addNotesEntry();
            appendText(entry.getNotes(), line);
          }
        } else if (key.equalsIgnoreCase("heading")) {
          if (day != null) {
            // Consecutive heading lines merge into one heading entry.
            if (entry == null || !entry.isHeading()) {
              entry = day.addHeadingEntry();
            }
            appendText(entry.getNotes(), line);
          }
        } else if (entry != null && !kinds.contains(ItemKind.COMMENT)) {
          // This branch comes before the plan-level keys, so id, title, descr and img reach them
          // only while no entry is current or when their kinds include COMMENT.
          refBuilder = entry.addNote(key, line);
        } else if (key.equalsIgnoreCase("id")) {
          plan.setId(line);
        } else if (key.equalsIgnoreCase("title")) {
          appendText(plan.getName(), line);
        } else if (key.equalsIgnoreCase("descr")) {
          appendText(plan.getDescription(), line);
        } else if (key.equalsIgnoreCase("img")) {
          if (source.isImagesEnabled()) {
            plan.getImages().addImage(line);
          }
        }
      } else if (refBuilder != null && StringUtils.isNotBlank(line)) {
        // continuation lines belong to the last added reference
        refBuilder.append(line);
      }
    }
    plan.setInitialized(true);
  }
}
