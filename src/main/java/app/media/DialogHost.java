/*
 * Builds an appcompat alert dialog from the AlertDialog given to newInstance, and routes its
 * buttons and check box to that content's listener. The content lives only in a field, not in the
 * fragment's arguments, so a dialog recreated by the system comes back without it and is dismissed
 * at once. When the content has a progress mode, the bar is kept in a field so setValue can move
 * it later; otherwise an optional check box is shown.
 */
package app.media;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;

import app.model.DialogAction;
import app.model.ProgressMode;

import util.Translator;

/**
 * The app's message dialog: shows an AlertDialog's title, message, progress and buttons, and
 * tells its listener which button was pressed.
 */
public class DialogHost extends BaseDialogFragment {

    private AlertDialog content;
    private ProgressBar progressBar;

    public static DialogHost newInstance(AlertDialog content) {
        DialogHost fragment = new DialogHost();
        fragment.content = content;
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (content == null) {
            // Recreated by the system without its content: nothing to show
            setShowsDialog(false);
            dismissAllowingStateLoss();
            // A plain dialog is still returned, because this method is declared non-null.
            return super.onCreateDialog(savedInstanceState);
        }
        // A message whose buttons act (such as closing the app) is left only through them
        setCancelable(content.getListener() == null);
        androidx.appcompat.app.AlertDialog.Builder builder =
                new androidx.appcompat.app.AlertDialog.Builder(requireActivity());
        if (content.hasTitle()) {
            builder.setTitle(content.getTitle());
        }
        builder.setMessage(content.getMessage());
        if (content.getMode() != null) {
            // Every mode other than INDETERMINATE gets the horizontal style, which shows a value.
            boolean indeterminate = content.getMode() == ProgressMode.INDETERMINATE;
            progressBar = new ProgressBar(requireActivity(), null,
                    indeterminate ? android.R.attr.progressBarStyle
                            : android.R.attr.progressBarStyleHorizontal);
            progressBar.setIndeterminate(indeterminate);
            // A maximum of 100 matches setValue's range, so the value is a percentage:
            // setValue(40) fills 40 of 100.
            progressBar.setMax(100);
            LinearLayout layout = new LinearLayout(requireActivity());
            int padding = toDp(16);
            layout.setPadding(padding, padding, padding, padding);
            layout.addView(progressBar, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            builder.setView(layout);
        } else if (content.getCheckboxText() != null) {
            CheckBox checkBox = new CheckBox(requireActivity());
            checkBox.setText(content.getCheckboxText());
            int padding = toDp(16);
            checkBox.setPadding(padding, 0, padding, 0);
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton button, boolean checked) {
                    if (content.getListener() != null) {
                        // The id passed is always 0, since this dialog holds at most one check
                        // box.
                        content.getListener().onCheckboxChanged(DialogHost.this, 0, checked);
                    }
                }
            });
            builder.setView(checkBox);
        }
        // EnumSet iterates in the enum's declaration order: OK, CANCEL, YES, NO, SIGN_OUT.
        for (final DialogAction action : content.getButtons()) {
            DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (content.getListener() != null) {
                        // Android closes the dialog after this click whether or not a listener is
                        // set.
                        content.getListener().onAction(DialogHost.this, action);
                    }
                }
            };
            // The builder keeps one button per side, so a later action on the same side replaces
            // an earlier one. With OK and YES both set, only the YES text shows, and SIGN_OUT,
            // which is also positive, would replace both.
            switch (action) {
                case CANCEL:
                case NO:
                    builder.setNegativeButton(getButtonText(action), onClick);
                    break;
                default:
                    builder.setPositiveButton(getButtonText(action), onClick);
                    break;
            }
        }
        return builder.create();
    }

    /**
     * Sets the progress of a DETERMINATE dialog, from 0 to 100.
     */
    public void setValue(int value) {
        // Does nothing before onCreateDialog has built a bar, or when the content has no progress
        // mode.
        if (progressBar != null) {
            progressBar.setProgress(value);
        }
    }

    /**
     * Each text is looked up in the translator first and falls back to the platform's own string.
     * SIGN_OUT has no fallback and is always translated. Any action not listed here gets the OK
     * text.
     */
    private String getButtonText(DialogAction action) {
        String id;
        int fallback;
        switch (action) {
            case CANCEL:
                id = "Button_Cancel";
                fallback = android.R.string.cancel;
                break;
            case YES:
                id = "Button_Yes";
                fallback = android.R.string.yes;
                break;
            case NO:
                id = "Button_No";
                fallback = android.R.string.no;
                break;
            case SIGN_OUT:
                return translate("Account_Sign_Out_Button");
            default:
                id = "Button_OK";
                fallback = android.R.string.ok;
                break;
        }
        return Translator.INSTANCE.has(id) ? translate(id) : getString(fallback);
    }
}
