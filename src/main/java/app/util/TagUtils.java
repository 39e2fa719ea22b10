/*
 * Reads HTML tags out of rendered text: the full tag at a position, its name, and whether its
 * content is skipped. It also provides a shared pattern for verse numbers and number ranges.
 */
package app.util;

import java.util.regex.Pattern;

/**
 * Helpers for the HTML tags in rendered text.
 */
public class TagUtils {

   /**
    * Digits followed by any number of groups made of a hyphen, comma or en dash and more digits,
    * so "3", "3-5", "3,7" and "3-5,7" all match.
    */
   private static final Pattern NUMERIC = Pattern.compile("\\d+([-,\u2013]\\d+)*");

   /**
    * The tag that starts at the position ("<" up to and with ">"); "" when none starts there.
    */
   public static String readTag(String text, int start) {
      if (start < 0 || start >= text.length() || text.charAt(start) != '<') {
         return "";
      }
      // Searches from the '<'; when no '>' follows in the rest of the text, the tag is incomplete
      // and "" is returned.
      int end = text.indexOf('>', start);
      return end < 0 ? "" : text.substring(start, end + 1);
   }

   /**
    * Numbers and number lists or ranges, such as "3", "3-5" or "3,7".
    */
   public static Pattern getPattern() {
      return NUMERIC;
   }

   /**
    * The name of the tag that starts at the position: "span" for "<span class=...>".
    */
   public static String getTagName(String text, int start) {
      // Starts after the '<' and stops at the first character that is not a letter or digit.
      // "<span class=x>" gives "span", while the end tag "</span>" gives "" because '/' stops the
      // scan at once.
      int end = start + 1;
      while (end < text.length() && Character.isLetterOrDigit(text.charAt(end))) {
         end++;
      }
      return text.substring(start + 1, end);
   }

   /**
    * True for the tags whose content is not split into words: notes and scripts.
    */
   public static boolean isIgnoredTag(String name) {
      // Case-sensitive: "SCRIPT" is not ignored.
      return name.equals("script") || name.equals("style") || name.equals("sup");
   }
}
