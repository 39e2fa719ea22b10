/*
 * An AppCompat button subclass made from code, since its only constructor takes just a context.
 */
package views;

import android.content.Context;

import androidx.appcompat.widget.AppCompatButton;

/**
 * A button of the search screen's input-character rows; it inserts its text into the search
 * input.
 */
public class SearchButton extends AppCompatButton {

    public SearchButton(Context context) {
        super(context);
    }
}
