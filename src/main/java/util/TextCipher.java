/*
 * One method turns encoded text into plain text; how it decodes is up to each implementation.
 */
package util;

/**
 * A text cipher: turns an encoded string back into plain text.
 */
public interface TextCipher {

	String decode (String text);
}
