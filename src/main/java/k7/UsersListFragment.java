/*
 * Shows the devices of the security settings as a two-line list, with an add-user button above
 * them. onCreateView inflates the layout and keeps the list and empty-message views in fields. It
 * wires the button to the host activity's navigation action and then calls refreshList.
 * refreshList reads the devices again on every call, so it can be called after the settings
 * change; it does nothing until the view exists.
 */
package k7;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.List;

import app.access.BaseAccessActivity;

import c8.Device;
import c8.SecurityScope;

import app.R;

/**
 * The users list of the code-required access mode, shown to an admin (a device of the security
 * settings): the devices of the settings, with their names and ids, and an "add user" button
 * that opens the form creating the access code for another device.
 */
public class UsersListFragment extends Fragment {

    /** Navigation action of the host that opens the add-user form. */
    private static final int ACTION_ADD_USER = 1;

    /**
     * Set in onCreateView; while it is null, refreshList returns without doing anything.
     */
    private ListView listView;
    private TextView emptyView;

    public static UsersListFragment newInstance() {
        return new UsersListFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_gate_users_list, container, false);
        ((TextView) view.findViewById(R.id.users_title)).setText(R.string.gate_users_title);
        listView = view.findViewById(R.id.users_list);
        emptyView = view.findViewById(R.id.users_empty);
        emptyView.setText(R.string.gate_users_empty);
        TextView addButton = view.findViewById(R.id.users_add);
        addButton.setText(GateSupport.label(inflater.getContext(), "Access_Add_User_Title",
                R.string.gate_add_user));
        // The click only navigates when the host is a BaseAccessActivity; under any other host it
        // does nothing.
        addButton.setOnClickListener(v -> {
            FragmentActivity activity = getActivity();
            if (activity instanceof BaseAccessActivity)
                ((BaseAccessActivity) activity).onNavigationAction(ACTION_ADD_USER);
        });
        refreshList();
        return view;
    }

    /** Fills the list again from the devices of the security settings. */
    public void refreshList() {
        // Covers a call before the view is created and a call after the fragment has lost its
        // context.
        if (listView == null || getContext() == null)
            return;
        // A new list on each call, so a null security scope gives an empty list and shows the
        // empty message.
        final List<Device> devices = new ArrayList<>();
        SecurityScope security = GateSupport.getSecurity(getContext());
        if (security != null)
            devices.addAll(security.getDevices());
        listView.setAdapter(new ArrayAdapter<Device>(getContext(),
                android.R.layout.simple_list_item_2, android.R.id.text1, devices) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = super.getView(position, convertView, parent);
                Device device = getItem(position);
                String name = device.getName();
                // A null id becomes "", and an empty or null name falls back to the id; e.g. name
                // "" and id "d1" show "d1" on both lines.
                String id = device.getId() != null ? device.getId() : "";
                ((TextView) row.findViewById(android.R.id.text1)).setText(
                        name != null && name.length() > 0 ? name : id);
                ((TextView) row.findViewById(android.R.id.text2)).setText(id);
                return row;
            }
        });
        // Exactly one of the list and the empty message is visible after this.
        boolean empty = devices.isEmpty();
        listView.setVisibility(empty ? View.GONE : View.VISIBLE);
        emptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
    }
}
