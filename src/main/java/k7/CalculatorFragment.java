/*
 * Implements a calculator that applies each operator as soon as the next one or "=" is pressed,
 * working on BigDecimal with 12 significant digits. It keeps two records side by side: the
 * arithmetic state in current, stored, operator and replaceCurrent, and the raw keystrokes in
 * entry. Each key handler updates both and then calls updateViews. onEquals evaluates, resets the
 * state and passes the keystrokes it collected to the listener, even when the evaluation fails.
 * The listener comes from setListener or, after recreation, from the host context in onAttach.
 */
package k7;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.math.BigDecimal;
import java.math.MathContext;

import app.R;

/**
 * The calculator screen shown instead of the app in the calculator access mode. It works as a
 * plain calculator (the operators apply in the order they are typed). Each "=" hands the keys
 * typed since the last clear or result to the listener, which opens the app only when they are
 * the code of the security settings.
 */
public class CalculatorFragment extends Fragment {

    /** Receives the entries of the calculator; the host activity implements it. */
    public interface CalculatorListener {
        /**
         * Called on "=" with the keys typed before it (digits, point and the operators + - * /).
         * @param userId The typed entry, e.g. "1234" or "12+3".
         */
        void onSessionChanged(String userId);
    }

    /**
     * Twelve significant digits, rounded half-up, so 1/3 gives 0.333333333333.
     */
    private static final MathContext PRECISION = new MathContext(12);

    /**
     * Indexed by digit value, so DIGIT_KEYS[d] is the key that types d.
     */
    private static final int[] DIGIT_KEYS = {
            R.id.calc_key_0, R.id.calc_key_1, R.id.calc_key_2, R.id.calc_key_3, R.id.calc_key_4,
            R.id.calc_key_5, R.id.calc_key_6, R.id.calc_key_7, R.id.calc_key_8, R.id.calc_key_9
    };

    private CalculatorListener listener;
    private TextView expressionView;
    private TextView displayView;

    private final StringBuilder entry = new StringBuilder(); // keys since the last clear or "="
    private String current = "0";       // the number being typed or the last result
    private BigDecimal stored = null;   // the left operand of the pending operator
    private char operator = 0;          // pending operator: + - * / or 0 for none
    private boolean replaceCurrent = false; // the next digit starts a new number

    public static CalculatorFragment newInstance() {
        return new CalculatorFragment();
    }

    public void setListener(CalculatorListener listener) {
        this.listener = listener;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // After the activity is recreated the fragment comes back without its listener.
        if (listener == null && context instanceof CalculatorListener)
            listener = (CalculatorListener) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_gate_calculator, container, false);
        expressionView = view.findViewById(R.id.calc_expression);
        displayView = view.findViewById(R.id.calc_display);
        for (int digit = 0; digit < DIGIT_KEYS.length; digit++) {
            // Computed on each pass and captured by the lambda, e.g. the pass for 7 gives '7'.
            final char key = (char) ('0' + digit);
            view.findViewById(DIGIT_KEYS[digit]).setOnClickListener(v -> onDigit(key));
        }
        view.findViewById(R.id.calc_key_point).setOnClickListener(v -> onPoint());
        view.findViewById(R.id.calc_key_add).setOnClickListener(v -> onOperator('+'));
        view.findViewById(R.id.calc_key_subtract).setOnClickListener(v -> onOperator('-'));
        view.findViewById(R.id.calc_key_multiply).setOnClickListener(v -> onOperator('*'));
        view.findViewById(R.id.calc_key_divide).setOnClickListener(v -> onOperator('/'));
        view.findViewById(R.id.calc_key_equals).setOnClickListener(v -> onEquals());
        view.findViewById(R.id.calc_key_clear).setOnClickListener(v -> clear());
        view.findViewById(R.id.calc_key_back).setOnClickListener(v -> onBackspace());
        updateViews();
        return view;
    }

    private void onDigit(char digit) {
        // A lone zero is replaced, so typing 0 then 5 shows 5 rather than 05; entry still records
        // both keys, as "05".
        if (replaceCurrent || current.equals("0")) {
            current = String.valueOf(digit);
            replaceCurrent = false;
        } else {
            current = current + digit;
        }
        entry.append(digit);
        updateViews();
    }

    private void onPoint() {
        // After an operator or a result, a point starts a new number, "0.".
        if (replaceCurrent) {
            current = "0.";
            replaceCurrent = false;
        } else if (current.indexOf('.') < 0) {
            current = current + ".";
        } else {
            // A second point in the same number is ignored and not recorded in entry.
            return;
        }
        entry.append('.');
        updateViews();
    }

    private void onOperator(char op) {
        if (entry.length() == 0)
            entry.append(current); // goes on from the last result
        // A new operator after a typed number first applies the pending one, left to right: 2+3*4
        // shows 5 at "*" and 20 at "=".
        if (operator != 0 && !replaceCurrent) {
            if (!applyPending())
                return;
        } else if (operator == 0) {
            stored = parse(current);
        }
        // Typing 5+ and then * leaves entry as "5*" and the pending operator as *.
        if (operator != 0 && replaceCurrent && entry.length() > 0
                && "+-*/".indexOf(entry.charAt(entry.length() - 1)) >= 0)
            entry.setLength(entry.length() - 1); // another operator replaces the last one
        operator = op;
        replaceCurrent = true;
        entry.append(op);
        updateViews();
    }

    private void onEquals() {
        // Read before evaluating, because success empties entry and a division error empties it
        // through clear.
        String typed = entry.toString();
        boolean failed = operator != 0 && !applyPending(); // division by zero shows an error
        if (!failed) {
            operator = 0;
            stored = null;
            // The result stays in current as the left operand for a following operator, while the
            // next digit starts a new number.
            replaceCurrent = true;
            entry.setLength(0);
            updateViews();
            // updateViews left the expression line alone because entry is now empty, so this
            // finished expression with its equals sign stays shown.
            if (typed.length() > 0 && expressionView != null)
                expressionView.setText(withSymbols(typed) + getString(R.string.gate_calc_equals));
        }
        // The listener gets every non-empty entry, including a failed division or a lone "1234"
        // with no operator. A second "=" in a row sends nothing, because entry is empty by then.
        if (listener != null && typed.length() > 0)
            listener.onSessionChanged(typed);
    }

    private void onBackspace() {
        // Works only while a number is being typed, and does nothing after an operator or "=". For
        // example, current "12" with entry "3+12" becomes "1" and "3+1".
        if (!replaceCurrent && entry.length() > 0) {
            // Deleting the last digit leaves "0" rather than an empty display.
            current = current.length() > 1 ? current.substring(0, current.length() - 1) : "0";
            entry.setLength(entry.length() - 1);
            updateViews();
        }
    }

    /** Applies the pending operator to the stored value and the current number. */
    private boolean applyPending() {
        BigDecimal right = parse(current);
        BigDecimal result;
        // The default branch is division; the key handlers only ever set + - * or /.
        switch (operator) {
            case '+': result = stored.add(right, PRECISION); break;
            case '-': result = stored.subtract(right, PRECISION); break;
            case '*': result = stored.multiply(right, PRECISION); break;
            default:
                // A zero in any scale, such as 0.0, has signum 0 and is caught here, before divide
                // would throw ArithmeticException.
                if (right.signum() == 0) {
                    showError();
                    return false;
                }
                result = stored.divide(right, PRECISION);
                break;
        }
        // The result becomes both the left operand and the shown number, so 2+3+4 builds up 5 and
        // then 9.
        stored = result;
        current = format(result);
        return true;
    }

    private void showError() {
        // clear calls updateViews, so the error text is set after it and stays until the next key
        // updates the display.
        clear();
        if (displayView != null)
            displayView.setText(R.string.gate_calc_error);
    }

    private void clear() {
        entry.setLength(0);
        current = "0";
        stored = null;
        operator = 0;
        replaceCurrent = false;
        updateViews();
        if (expressionView != null)
            expressionView.setText("");
    }

    private void updateViews() {
        if (displayView != null)
            displayView.setText(current);
        if (expressionView != null && entry.length() > 0)
            expressionView.setText(withSymbols(entry.toString()));
    }

    private static BigDecimal parse(String number) {
        // A number typed with a trailing point, such as "7.", is read as "7.0".
        return new BigDecimal(number.endsWith(".") ? number + "0" : number);
    }

    private static String format(BigDecimal value) {
        // Any zero result is shown as a plain "0".
        if (value.signum() == 0)
            return "0";
        // Trailing zeros are dropped and no exponent is used, e.g. 2.50 shows 2.5 and 1E+3 shows
        // 1000.
        return value.stripTrailingZeros().toPlainString();
    }

    /** The typed entry with the operator signs shown on the keys. */
    private String withSymbols(String typed) {
        // Only changes the shown text; the entry sent to the listener keeps the characters + - *
        // /.
        return typed.replace("+", getString(R.string.gate_calc_add))
                .replace("-", getString(R.string.gate_calc_subtract))
                .replace("*", getString(R.string.gate_calc_multiply))
                .replace("/", getString(R.string.gate_calc_divide));
    }
}
