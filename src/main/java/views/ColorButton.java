/*
 * A plain AppCompat button subclass whose only constructor takes just a context.
 */
package views;

import android.content.Context;
import androidx.appcompat.widget.AppCompatButton;

/**
 * A button that shows a colour choice.
 */
public class ColorButton extends AppCompatButton {

    public ColorButton(Context context) {
        super(context);
    }
}
