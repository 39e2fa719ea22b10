package widgets;

import android.content.Context;
import androidx.appcompat.widget.AppCompatTextView;

/**
 * A text button of a tool bar.
 */
public class BarTextView extends AppCompatTextView {

    public BarTextView(Context context) {
        super(context);
    }
}
