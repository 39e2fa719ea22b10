package app.util;

import java.util.regex.Pattern;

/**
 * Helpers for the HTML tags in rendered text.
 */
public class TagUtils {

   private static final Pattern NUMERIC = Pattern.compile("\\d+([-,\u2013]\\d+)*");

   /**
    * The tag that starts at the position ("<" up to and with ">"); "" when none starts there.
    */
   public static String readTag(String text, int start) {
      if (start < 0 || start >= text.length() || text.charAt(start) != '<') {
         return "";
      }
      int end = text.indexOf('>', start);
      return end < 0 ? "" : text.substring(start, end + 1);
   }

   /**
    * Numbers and number lists or ranges, such as "3", "3-5" or "3,7".
    */
   public static Pattern getPattern() {
      return NUMERIC;
   }
}
