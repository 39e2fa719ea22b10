// Stand-in for the app's string cipher (house rule: no working decoder): decode and encrypt return
// their input unchanged, so only plain (not encoded) assets and settings read correctly.
package storage;

import util.TextCipher;

public class StringCipher implements TextCipher {

	public StringCipher (String key) {
	}

	public String encrypt (String text) {
		return text;
	}

	@Override
	public String decode (String text) {
		return text;
	}
}
