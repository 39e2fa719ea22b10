/*
 * Runs a full-screen dialog that cannot be cancelled, whose every action goes through the
 * AccessCodeCallbacks given to setCallbacks. getCode fills in the device id when the view is
 * built, and checkCode decides each submit. onCodeSaved or onCancel fire only after dismissal has
 * been requested. The status-bar height travels in the arguments bundle, so it survives
 * recreation. The callbacks field does not survive it: without callbacks every code is refused and
 * exit finishes the activity.
 */
package k7;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import app.R;

/**
 * The dialog of the code-required access mode. It covers the app, shows the id of this device
 * (to be given to whoever hands out the codes) and takes the access code. Only a code that the
 * callbacks accept closes it; the exit button, and nothing else, leaves it, by closing the app.
 */
public class AccessCodeDialog extends DialogFragment {

    /** What the dialog asks of its host. */
    public interface AccessCodeCallbacks {
        /** Returns the device id shown to the user. */
        String getCode();

        /** Called with an accepted code, after the dialog is closed. */
        void onCodeSaved(String enteredCode);

        /** Returns true when the entered code is valid for this device. */
        boolean checkCode(String enteredCode);

        /** Called when the user leaves with the exit button. */
        void onCancel();
    }

    /**
     * Bundle key for the top inset; the arguments come back after recreation, the fields do not.
     */
    private static final String ARG_TOP_INSET = "status-bar-height";

    /**
     * Null after the fragment is recreated unless the host calls setCallbacks again.
     */
    private AccessCodeCallbacks callbacks;
    private EditText codeInput;
    private TextView errorView;

    /**
     * @param statusBarHeight Height of the status bar; the content starts below it.
     */
    public static AccessCodeDialog newInstance(int statusBarHeight) {
        AccessCodeDialog dialog = new AccessCodeDialog();
        Bundle args = new Bundle();
        args.putInt(ARG_TOP_INSET, statusBarHeight);
        dialog.setArguments(args);
        return dialog;
    }

    public void setCallbacks(AccessCodeCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, android.R.style.Theme_Material_Light_NoActionBar_Fullscreen);
        // Back and touches outside must not close it: the app stays covered until a valid code.
        setCancelable(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_gate_access_code, container, false);
        Bundle args = getArguments();
        // Missing arguments, or a missing key, add no inset.
        int topInset = args != null ? args.getInt(ARG_TOP_INSET, 0) : 0;
        // The inset is added to the layout's own top padding rather than replacing it, e.g. 16 px
        // of padding and a 24 px bar give 40 px.
        view.setPadding(view.getPaddingLeft(), view.getPaddingTop() + topInset,
                view.getPaddingRight(), view.getPaddingBottom());

        ((TextView) view.findViewById(R.id.access_code_title)).setText(R.string.gate_access_code_title);
        ((TextView) view.findViewById(R.id.access_code_message)).setText(R.string.gate_access_code_message);
        ((TextView) view.findViewById(R.id.access_code_device_label)).setText(R.string.gate_device_id_label);
        // Read only while the view is built, so callbacks set later do not show the id until the
        // view is built again.
        String deviceId = callbacks != null ? callbacks.getCode() : null;
        ((TextView) view.findViewById(R.id.access_code_device_id)).setText(
                deviceId != null ? deviceId : "");

        codeInput = view.findViewById(R.id.access_code_input);
        codeInput.setHint(R.string.gate_access_code_hint);
        // The keyboard's Done action submits like the OK button; other actions return false and
        // keep their default handling.
        codeInput.setOnEditorActionListener((TextView v, int actionId, KeyEvent event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                submit();
                return true;
            }
            return false;
        });
        errorView = view.findViewById(R.id.access_code_error);
        view.findViewById(R.id.access_code_ok).setOnClickListener(v -> submit());
        view.findViewById(R.id.access_code_cancel).setOnClickListener(v -> exit());
        return view;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    /** Accepts the entered code only when the callbacks find it valid. */
    private void submit() {
        // Surrounding spaces are trimmed before the check, so " 1234 " is checked as "1234".
        String enteredCode = codeInput.getText().toString().trim();
        if (callbacks != null && callbacks.checkCode(enteredCode)) {
            // Copied to a local and notified after dismissAllowingStateLoss, so the host hears of
            // the code once the dialog is on its way out. The state-loss variant lets the
            // dismissal go through even after the activity has saved its state.
            AccessCodeCallbacks accepted = callbacks;
            dismissAllowingStateLoss();
            accepted.onCodeSaved(enteredCode);
        } else {
            errorView.setText(R.string.gate_access_code_wrong);
            errorView.setVisibility(View.VISIBLE);
            // Selecting the wrong code lets the next keystroke replace it. Nothing hides the error
            // again, since only an accepted code ends the dialog.
            codeInput.selectAll();
        }
    }

    private void exit() {
        // The host and the activity are read before dismissing, so both are still at hand for the
        // steps that follow.
        AccessCodeCallbacks host = callbacks;
        Activity activity = getActivity();
        dismissAllowingStateLoss();
        if (host != null) {
            host.onCancel();
        } else if (activity != null) {
            // recreated without its callbacks: leaving still closes the app
            activity.finish();
        }
    }
}
