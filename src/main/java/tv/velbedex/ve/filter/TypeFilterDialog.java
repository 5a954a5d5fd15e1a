/*
 * A dialog fragment that lists each TypeFilter as a checkable row, seeded from a set in its
 * arguments. When OK is pressed it hands the edited set to a ResultListener; Cancel closes without
 * calling it. One working EnumSet is updated in step with the rows as they are clicked. Off-air
 * can be chosen only while live is checked. The fragment is found by a fixed tag, so show reuses a
 * dialog already present and find lets a recreated host reattach its listener.
 */
package tv.velbedex.ve.filter;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.annotation.Nullable;

import quince.MoreObjects;
import quince.Verify;

import tv.velbedex.ve.R;
import tv.velbedex.ve.filter.adapter.TypeFilterListAdapter;

public class TypeFilterDialog extends DialogFragment implements AdapterView.OnItemClickListener {
    private static final String TAG = TypeFilterDialog.class.getName();
    private static final String INITIAL_STATE_KEY = String.format(Locale.US, "%s-InitialState", TAG);

    private TypeFilterListAdapter adapter;
    private EnumSet<TypeFilter> currentFilter;
    private List<CheckableTypeFilterItem> itemList;
    private ResultListener listener;

    /**
     * Ignores commits; it is used until a real listener is set and whenever setListener receives
     * null.
     */
    private static final ResultListener NoOpListener = new ResultListener() {
        @Override
        public final void onFilterCommit(EnumSet<TypeFilter> selection) { /* NOP */ }
    };

    public TypeFilterDialog() {
        currentFilter = EnumSet.noneOf(TypeFilter.class);
        listener = NoOpListener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Verify.verifyNotNull(getArguments(), "Something fishy, getArguments() should not be null");
        // Copies the argument set, so toggling rows never changes the caller's set. Because this
        // runs on each dialog creation, a recreated dialog starts again from the initial set.
        currentFilter = EnumSet.copyOf((EnumSet<TypeFilter>) this.getArguments().getSerializable(INITIAL_STATE_KEY));

        itemList = createItemList(currentFilter);
        adapter = new TypeFilterListAdapter(getContext(), itemList);
        ListView listView = (ListView) LayoutInflater.from(getContext()).inflate(R.layout.abc_select_dialog_material, null, false);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        return new AlertDialog.Builder(getActivity())
                .setView(listView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Passes the working set itself rather than a copy.
                        listener.onFilterCommit(currentFilter);
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .create();
    }

    /**
     * Rows are built in TypeFilter declaration order, so a row's position equals its constant's
     * ordinal, which the ordinal lookups rely on. Every row starts enabled; then off-air stays
     * enabled only if live is initially checked.
     */
    private List<CheckableTypeFilterItem> createItemList(Set<TypeFilter> initialState) {
        List<CheckableTypeFilterItem> items = new ArrayList<CheckableTypeFilterItem>();
        for (TypeFilter typeFilter : TypeFilter.values()) {
            items.add(new CheckableTypeFilterItem(typeFilter, initialState.contains(typeFilter), true));
        }

        items.get(TypeFilter.OffAirChannel.ordinal()).setEnabled(items.get(TypeFilter.LiveChannel.ordinal()).isChecked());
        return items;
    }

    /**
     * Toggles an enabled row and keeps the working set in step. It then enables OK only while at
     * least one type remains, so unchecking the last checked row greys out OK.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        CheckableTypeFilterItem typeFilterItem = itemList.get(position);
        // Clicks on disabled rows are ignored.
        if (typeFilterItem.isEnabled()) {
            typeFilterItem.setChecked(!typeFilterItem.isChecked());

            if (typeFilterItem.isChecked()) {
                currentFilter.add(typeFilterItem.typeFilter);
            } else {
                currentFilter.remove(typeFilterItem.typeFilter);
            }

            // Unchecking live also unchecks off-air, disables it and removes it from the set;
            // checking live only re-enables off-air without checking it.
            if (typeFilterItem.typeFilter.equals(TypeFilter.LiveChannel)) {
                itemList.get(TypeFilter.OffAirChannel.ordinal()).setEnabled(typeFilterItem.isChecked());
                if (!typeFilterItem.isChecked()) {
                    itemList.get(TypeFilter.OffAirChannel.ordinal()).setChecked(false);
                    currentFilter.remove(TypeFilter.OffAirChannel);
                }
            }

            ((AlertDialog)getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(!currentFilter.isEmpty());
            // Redraws the rows so their new checked and enabled states show.
            adapter.notifyDataSetChanged();
        }
    }

    public void setListener(@Nullable ResultListener listener) {
        // Falls back to the no-op listener, so OK never calls a null listener.
        this.listener = MoreObjects.firstNonNull(listener, NoOpListener);
    }

    /**
     * If a dialog with the tag already exists it is returned unchanged and current is ignored;
     * otherwise a new one is created with current in its arguments and shown.
     */
    public static TypeFilterDialog show(FragmentManager fragmentManager, EnumSet<TypeFilter> current) {
        TypeFilterDialog typeFilterDialog = (TypeFilterDialog) fragmentManager.findFragmentByTag(TAG);
        if (null == typeFilterDialog) {
            typeFilterDialog = new TypeFilterDialog();
            Bundle bundle = new Bundle();
            bundle.putSerializable(INITIAL_STATE_KEY, current);
            typeFilterDialog.setArguments(bundle);
            typeFilterDialog.show(fragmentManager, TAG);
        }
        return typeFilterDialog;
    }

    /**
     * Returns null when no dialog is registered under the tag.
     */
    public static @Nullable
    TypeFilterDialog find(FragmentManager fragmentManager) {
        return (TypeFilterDialog) fragmentManager.findFragmentByTag(TAG);
    }

    /**
     * Receives the selection only when OK is pressed.
     */
    interface ResultListener {
        void onFilterCommit(EnumSet<TypeFilter> selection);
    }
}
