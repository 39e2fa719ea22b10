/*
 * Takes verse numbers from dotted references. The text after the second dot is the verse part: its
 * leading digits give the first verse, and the text after its last dash gives the last verse.
 */
package app.text;

/**
 * Parses verse references such as "JHN.3.16" or "JHN.3.16-18".
 */
public class RefUtils {

    /**
     * The first verse of the reference; 0 when it has none.
     */
    public static int parseVerse(String reference) {
        return leadingNumber(lastPart(reference));
    }

    /**
     * The last verse of the reference: the end of a range, else its verse; 0 when it has none.
     */
    public static int parseLastVerse(String reference) {
        String part = lastPart(reference);
        // For "JHN.3.16-18" the part is "16-18"; the dash at index 2 leaves "18", so the result is
        // 18.
        int dash = part.lastIndexOf('-');
        String end = dash >= 0 ? part.substring(dash + 1) : part;
        // A range end written in full, as in "JHN.3.16-JHN.3.18", keeps only its last dotted
        // field, 18; with no dot, lastIndexOf gives -1 and the whole end is kept.
        return leadingNumber(end.substring(end.lastIndexOf('.') + 1));
    }

    private static String lastPart(String reference) {
        if (reference == null) {
            return "";
        }
        // A reference with no dot is used whole as the verse part. One with a single dot, such as
        // "JHN.3", yields "" and so 0.
        int dot = reference.indexOf('.');
        if (dot < 0) {
            return reference;
        }
        int second = reference.indexOf('.', dot + 1);
        return second >= 0 ? reference.substring(second + 1) : "";
    }

    private static int leadingNumber(String text) {
        int i = 0;
        while (i < text.length() && Character.isDigit(text.charAt(i))) {
            i++;
        }
        // Only leading digits count, so "16b" gives 16 and "" gives 0; a run of digits past the
        // int range makes parseInt throw.
        return i == 0 ? 0 : Integer.parseInt(text.substring(0, i));
    }
}
