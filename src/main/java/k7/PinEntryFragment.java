/*
 * Builds the PIN form and sends its two outcomes to the host activity. The host must implement
 * PinEntryListener, or attaching fails with ClassCastException. The entry code from the arguments
 * is passed unchanged to both callbacks, so one host can tell the first PIN screen from the
 * second. Each submit reads the pin afresh from the security settings through GateSupport.
 */
package k7;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import c8.SecurityScope;

import app.R;

/**
 * The PIN entry screen. The PIN typed is checked against the pin of the security settings; only
 * a match is reported as a result, with the entry code the screen was opened with (1 for the
 * first PIN, 2 for the second). Cancel reports no result. With no pin in the settings no PIN
 * matches.
 */
public class PinEntryFragment extends Fragment {

    /** Receives the outcome of the PIN entry; the host activity implements it. */
    public interface PinEntryListener {
        /** Called when the PIN entered matches, with the entry code of the screen. */
        void onAccessCodeResult(int resultCode);

        /** Called when the entry is cancelled, with the entry code of the screen. */
        void onFrameResult(int resultCode);
    }

    /**
     * Argument key; the value comes back with the fragment after recreation.
     */
    private static final String ARG_ENTER_CODE = "enter-code";

    private PinEntryListener listener;
    private EditText pinInput;
    private TextView errorView;

    /**
     * @param enterCode Which PIN is asked for: 1 the first, 2 the second.
     */
    public static PinEntryFragment newInstance(int enterCode) {
        PinEntryFragment fragment = new PinEntryFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_ENTER_CODE, enterCode);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof PinEntryListener) {
            listener = (PinEntryListener) context;
        } else {
            throw new ClassCastException(context.toString()
                    + " must implement PinEntryListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared on detach; the click handlers check for null, so a detached fragment reports
        // nothing.
        listener = null;
    }

    /** Returns the entry code the screen was opened with. */
    public int getEnterCode() {
        Bundle args = getArguments();
        // Without arguments the code is 0, which is neither the first nor the second PIN.
        return args != null ? args.getInt(ARG_ENTER_CODE, 0) : 0;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_gate_pin_entry, container, false);
        ((TextView) view.findViewById(R.id.pin_title)).setText(R.string.gate_pin_title);
        pinInput = view.findViewById(R.id.pin_input);
        pinInput.setHint(R.string.gate_pin_hint);
        pinInput.setOnEditorActionListener((TextView v, int actionId, KeyEvent event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                submit();
                return true;
            }
            return false;
        });
        errorView = view.findViewById(R.id.pin_error);
        view.findViewById(R.id.pin_ok).setOnClickListener(v -> submit());
        // Cancel does not look at the PIN and leaves the typed text in place.
        view.findViewById(R.id.pin_cancel).setOnClickListener(v -> {
            if (listener != null)
                listener.onFrameResult(getEnterCode());
        });
        return view;
    }

    /** Returns true when the PIN equals the pin of the security settings. */
    static boolean isPinValid(String enteredPin, String configuredPin) {
        // Both sides are trimmed, so " 1234 " matches a configured "1234 ". A blank configured pin
        // fails every entry, including a blank one.
        return configuredPin != null && configuredPin.trim().length() > 0
                && enteredPin != null && enteredPin.trim().equals(configuredPin.trim());
    }

    private void submit() {
        // The settings are looked up on each submit, so a changed pin takes effect at the next
        // try.
        SecurityScope security = GateSupport.getSecurity(getContext());
        String enteredPin = pinInput.getText().toString();
        if (isPinValid(enteredPin, security != null ? security.getPin() : null)) {
            // The error from an earlier try is hidden before the host is told.
            errorView.setVisibility(View.GONE);
            if (listener != null)
                listener.onAccessCodeResult(getEnterCode());
        } else {
            errorView.setText(R.string.gate_pin_wrong);
            errorView.setVisibility(View.VISIBLE);
            // The field is emptied for a fresh try.
            pinInput.setText("");
        }
    }
}
