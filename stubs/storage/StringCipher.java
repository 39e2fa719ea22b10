// Stand-in for the app's string cipher (house rule: no working decoder): decode returns its input
// unchanged, so only plain (not encoded) assets and settings read correctly.
package storage;

import util.TextCipher;

public class StringCipher implements TextCipher {

	public StringCipher (String key) {
	}

	@Override
	public String decode (String text) {
		return text;
	}
}
