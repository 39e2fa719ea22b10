package keyboard;

import android.app.Activity;
import android.widget.EditText;

import g8.KeyboardInfo;

/**
 * Stand-in for the custom on-screen keyboard library (Keyman-style keyboards of the app
 * definition): it gives the entry field that the keyboard types into and keeps the keyboard chosen
 * for it; it draws no keys.
 */
public class KeyboardHelper {

	private KeyboardInfo layout;

	public EditText createEntryField(Activity activity) {
		return new EditText(activity);
	}

	public void setLayout(KeyboardInfo layout) {
		this.layout = layout;
	}
}
