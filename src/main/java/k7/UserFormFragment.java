/*
 * Builds one of two forms in onCreateView, chosen by the form id in the arguments, and uses the
 * registration form when none is given. The registration form builds its fields at run time from
 * the security settings' user details. It keeps details and inputs as parallel lists, so index i
 * in each refers to the same detail, and valueAt and register rely on that pairing. Submitted
 * values are only checked for presence: register stores a fresh random id in the shared
 * preferences, not the entered values. The add-user form passes the typed device id to the
 * listener's encode and shows the code it returns.
 */
package k7;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import c8.SecurityScope;

import p8.UserDetail;
import p8.UserDetailItem;

import app.R;

/**
 * The user form of the access modes, in one of two forms.
 * <ul>
 * <li>{@link #FORM_REGISTER} (24): the registration form of the register mode, with the user
 * details of the security settings. Submit, with every required detail filled in, stores the
 * registered user id and completes; skip stores the skip date and dismisses.</li>
 * <li>{@link #FORM_ADD_USER} (22): the admin form of the code-required mode that creates the
 * access code for the device id typed, through the listener's encode.</li>
 * </ul>
 */
public class UserFormFragment extends Fragment {

    /** Receives the outcome of the form. */
    public interface UserFormListener {
        /** Registration submitted, or an access code created. */
        void onComplete();

        /** Registration skipped. */
        void onDismiss();

        /** Returns the access code of a device id. */
        String encode(String value);
    }

    /**
     * Form id kept in the arguments; any id other than FORM_ADD_USER builds the registration form.
     */
    public static final int FORM_ADD_USER = 22;
    public static final int FORM_REGISTER = 24;

    private static final String ARG_FORM_ID = "fragment-id";

    /**
     * Set by the host through setListener and not restored with the fragment; while it is null,
     * outcomes go unreported.
     */
    private UserFormListener listener;
    /**
     * Filled together with inputs, one entry each per detail, and cleared whenever the fields are
     * built again.
     */
    private final List<UserDetail> details = new ArrayList<>();
    private final List<View> inputs = new ArrayList<>();
    /**
     * Created only for the add-user form; null in the registration form.
     */
    private EditText deviceIdInput;
    private TextView errorView;
    private TextView resultView;

    /**
     * @param formId {@link #FORM_ADD_USER} or {@link #FORM_REGISTER}.
     */
    public static UserFormFragment newInstance(int formId) {
        UserFormFragment fragment = new UserFormFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_FORM_ID, formId);
        fragment.setArguments(args);
        return fragment;
    }

    public void setListener(UserFormListener listener) {
        this.listener = listener;
    }

    /** Returns the form shown: {@link #FORM_ADD_USER} or {@link #FORM_REGISTER}. */
    public int getFormId() {
        Bundle args = getArguments();
        // Missing arguments fall back to the registration form.
        return args != null ? args.getInt(ARG_FORM_ID, FORM_REGISTER) : FORM_REGISTER;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_gate_user_form, container, false);
        Context context = inflater.getContext();
        TextView titleView = view.findViewById(R.id.user_form_title);
        TextView messageView = view.findViewById(R.id.user_form_message);
        LinearLayout fields = view.findViewById(R.id.user_form_fields);
        errorView = view.findViewById(R.id.user_form_error);
        resultView = view.findViewById(R.id.user_form_result);
        TextView primary = view.findViewById(R.id.user_form_primary);
        TextView secondary = view.findViewById(R.id.user_form_secondary);

        if (getFormId() == FORM_ADD_USER) {
            // The add-user texts come from the security messages when the definition has them,
            // else from resources. The registration texts always come from resources.
            titleView.setText(GateSupport.label(context, "Access_Add_User_Title",
                    R.string.gate_add_user));
            messageView.setText(GateSupport.label(context, "Access_Add_User_Message_Top",
                    R.string.gate_add_user_message));
            deviceIdInput = new EditText(context);
            deviceIdInput.setHint(R.string.gate_device_id_hint);
            deviceIdInput.setSingleLine(true);
            // Suggestions are turned off so the keyboard does not alter a typed device id.
            deviceIdInput.setInputType(InputType.TYPE_CLASS_TEXT
                    | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            fields.addView(deviceIdInput);
            primary.setText(R.string.gate_generate);
            primary.setOnClickListener(v -> createCode());
            // This form has no skip; only the generate button is shown.
            secondary.setVisibility(View.GONE);
        } else {
            titleView.setText(R.string.gate_register_title);
            messageView.setText(R.string.gate_register_message);
            addDetailFields(context, fields);
            primary.setText(R.string.gate_submit);
            primary.setOnClickListener(v -> register());
            secondary.setText(R.string.gate_skip);
            secondary.setOnClickListener(v -> skip());
        }
        return view;
    }

    /** Adds a title, description and input (a list or a text) for each user detail. */
    private void addDetailFields(Context context, LinearLayout fields) {
        // Cleared first so a rebuilt view does not pair old details with new inputs.
        details.clear();
        inputs.clear();
        SecurityScope security = GateSupport.getSecurity(context);
        // Without security settings the form has no fields, and register then completes at once.
        if (security == null)
            return;
        for (UserDetail detail : security.getUserDetails()) {
            TextView title = new TextView(context);
            String titleText = titleOf(context, detail);
            // Required details get a trailing asterisk, e.g. "Name *".
            title.setText(detail.isRequired() ? titleText + " *" : titleText);
            // 12 dp of top padding, converted to pixels, separates each detail from the one above.
            title.setPadding(0, toPixels(context, 12), 0, 0);
            fields.addView(title);
            String description = GateSupport.textOf(context, detail.getDescription());
            if (description != null && description.length() > 0) {
                TextView descriptionView = new TextView(context);
                descriptionView.setText(description);
                fields.addView(descriptionView);
            }
            View input;
            // A detail with items gets a drop-down whose positions match its items, so valueAt can
            // map the selection back to an item's value.
            if (!detail.getItems().isEmpty()) {
                List<String> labels = new ArrayList<>();
                for (UserDetailItem item : detail.getItems()) {
                    String label = GateSupport.textOf(context, item.getLabels());
                    // An item without label text shows its raw value.
                    labels.add(label != null ? label : item.getValue());
                }
                Spinner spinner = new Spinner(context);
                ArrayAdapter<String> adapter = new ArrayAdapter<>(context,
                        android.R.layout.simple_spinner_item, labels);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spinner.setAdapter(adapter);
                input = spinner;
            } else {
                EditText editText = new EditText(context);
                editText.setSingleLine(true);
                // Only text fields take the default text; a drop-down starts at its first item.
                if (detail.getDefaultText() != null)
                    editText.setText(detail.getDefaultText());
                input = editText;
            }
            fields.addView(input);
            details.add(detail);
            inputs.add(input);
        }
    }

    private static String titleOf(Context context, UserDetail detail) {
        String title = GateSupport.textOf(context, detail.getTitle());
        // Falls back to the detail's name when there is no title text.
        return title != null ? title : detail.getName();
    }

    /** Returns the value entered for the detail at index: a list item's value or the text. */
    private String valueAt(int index) {
        View input = inputs.get(index);
        if (input instanceof Spinner) {
            // INVALID_POSITION (-1), or any position past the items, gives an empty value, which
            // counts as missing for a required detail.
            int position = ((Spinner) input).getSelectedItemPosition();
            List<UserDetailItem> items = details.get(index).getItems();
            return position >= 0 && position < items.size() ? items.get(position).getValue() : "";
        }
        // The text is trimmed, so a field of only spaces counts as empty.
        return ((EditText) input).getText().toString().trim();
    }

    /** Completes the registration when every required detail has a value. */
    private void register() {
        List<String> missing = new ArrayList<>();
        for (int i = 0; i < details.size(); i++) {
            String value = valueAt(i);
            if (details.get(i).isRequired() && (value == null || value.length() == 0))
                missing.add(titleOf(requireContext(), details.get(i)));
        }
        if (!missing.isEmpty()) {
            // All missing titles are listed at once, joined by commas, e.g. "Name, Email".
            showError(getString(R.string.gate_required_missing, String.join(", ", missing)));
            return;
        }
        SharedPreferences.Editor editor = GateSupport.getPreferences(requireContext()).edit();
        // A fresh random UUID is stored; none of the entered values is saved here.
        editor.putString("registered-user-id", UUID.randomUUID().toString());
        // apply writes in the background, so the listener may be called before the write reaches
        // disk.
        editor.apply();
        if (listener != null)
            listener.onComplete();
    }

    /** Stores the day of the skip, read against register-skip-action at the next start. */
    private void skip() {
        SharedPreferences.Editor editor = GateSupport.getPreferences(requireContext()).edit();
        // Written as year-month-day with Locale.US, so the digits and layout are the same in every
        // locale.
        editor.putString("registration-skip-date",
                new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date()));
        editor.apply();
        if (listener != null)
            listener.onDismiss();
    }

    /** Shows the access code of the device id typed. */
    private void createCode() {
        String deviceId = deviceIdInput.getText().toString().trim();
        String code = null;
        // With an empty id or no listener, encode is not called and the error is shown.
        if (deviceId.length() > 0 && listener != null) {
            try {
                code = listener.encode(deviceId);
            } catch (RuntimeException e) {
                code = null; // not a device id the code algorithm can take
            }
        }
        // A null code and an empty code both mean the id was refused.
        if (code == null || code.length() == 0) {
            resultView.setVisibility(View.GONE);
            showError(getString(R.string.gate_device_id_invalid));
            return;
        }
        errorView.setVisibility(View.GONE);
        resultView.setText(getString(R.string.gate_generated_code, code));
        resultView.setVisibility(View.VISIBLE);
        // listener is not null here, because a code can only come from it. onComplete runs after
        // the code is shown, so the host decides what happens to the form next.
        listener.onComplete();
    }

    private void showError(String message) {
        errorView.setText(message);
        errorView.setVisibility(View.VISIBLE);
    }

    private static int toPixels(Context context, int dp) {
        // Rounds to the nearest pixel, e.g. 12 dp at density 2.75 gives 33 px.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
