/*
 * Wraps a non-cancellable Android Dialog that holds a centred progress wheel. create builds and
 * shows it at once, and dismiss closes it.
 */
package g7;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * A progress wheel over the screen while the app loads; it cannot be cancelled by the user.
 */
public class LoadingDialogs {

	private final Dialog dialog;

	/**
	 * Private, so every instance comes from create and is already showing.
	 */
	private LoadingDialogs(Dialog dialog) {
		this.dialog = dialog;
	}

	/**
	 * Creates the progress dialog and shows it.
	 */
	public static LoadingDialogs create(Context context) {
		Dialog dialog = new Dialog(context);
		FrameLayout frame = new FrameLayout(context);
		ProgressBar progress = new ProgressBar(context);
		frame.addView(progress, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		dialog.setContentView(frame);
		// Back presses and touches outside cannot close it; only dismiss does.
		dialog.setCancelable(false);
		dialog.show();
		return new LoadingDialogs(dialog);
	}

	public void dismiss() {
		// Checks isShowing so that a second dismiss call does nothing.
		if (dialog.isShowing()) {
			dialog.dismiss();
		}
	}
}
