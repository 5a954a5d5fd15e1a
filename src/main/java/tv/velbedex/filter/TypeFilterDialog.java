/*
 * Dialog fragment in which the user toggles TypeFilter values and confirms the set with OK. The
 * initial set arrives in the arguments under INITIAL_STATE_KEY and is copied into currentFilter
 * when the dialog is created. A list of checkable items, one for each TypeFilter in declaration
 * order, mirrors that set. OffAirChannel can only be checked while LiveChannel is checked, and OK
 * is disabled whenever the set becomes empty. The result goes to a listener that defaults to a
 * no-op. show and find locate the fragment by its class-name tag, so a host view can register
 * itself again after it is re-attached.
 */
package tv.velbedex.filter;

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

import tv.velbedex.filter.adapter.TypeFilterListAdapter;
import tv.velbedex.velbedex.R;

public class TypeFilterDialog extends DialogFragment implements AdapterView.OnItemClickListener {

    private static final String TAG = TypeFilterDialog.class.getName();
    private static final String INITIAL_STATE_KEY = String.format(Locale.US, "%s-InitialState", TAG);

    /**
     * Default listener, so OK can be pressed safely while no listener is set.
     */
    private static final ResultListener NoOpListener = new ResultListener() {
        @Override
        public final void onFilterCommit(EnumSet<TypeFilter> newFilter) {
        }
    };

    interface ResultListener {

        void onFilterCommit(EnumSet<TypeFilter> newFilter);
    }

    /**
     * Working set, edited in place on every click and handed to the listener on OK.
     */
    private EnumSet<TypeFilter> currentFilter = EnumSet.noneOf(TypeFilter.class);
    private ResultListener listener = NoOpListener;

    private TypeFilterListAdapter adapter;
    private List<CheckableTypeFilterItem> itemList;

    public TypeFilterDialog() {
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Verify.verifyNotNull(getArguments(), "Something fishy, getArguments() should not be null");
        // Edits go to a new EnumSet built from the argument set, not to the argument set itself.
        currentFilter = EnumSet.copyOf((EnumSet) getArguments().getSerializable(INITIAL_STATE_KEY));
        itemList = createItemList(currentFilter);
        adapter = new TypeFilterListAdapter(getContext(), itemList);

        LayoutInflater inflater = LayoutInflater.from(getContext());
        ListView view = (ListView) inflater.inflate(R.layout.abc_select_dialog_material, null, false);
        view.setAdapter(adapter);
        view.setOnItemClickListener(this);

         return new AlertDialog.Builder(getActivity())
                .setView(view)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The working set itself, not a copy, is passed to the listener.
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
     * Build out the list of items for the list based on currently selected filters.
     * @param currentFilter current selected filters
     */
    private List<CheckableTypeFilterItem> createItemList(Set<TypeFilter> currentFilter) {
        List<CheckableTypeFilterItem> result = new ArrayList<>();
        for (TypeFilter type : TypeFilter.values()) {
            // Items are added in declaration order, so a list index equals the enum ordinal; the
            // lookups below and the click position rely on this.
            result.add(new CheckableTypeFilterItem(type, currentFilter.contains(type), true));
        }
        // OffAirChannel starts enabled only when LiveChannel is initially checked; with an initial
        // set of {Recorded} it is disabled.
        result.get(TypeFilter.OffAirChannel.ordinal()).setEnabled(result.get(TypeFilter.LiveChannel.ordinal()).isChecked());
        return result;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        CheckableTypeFilterItem item = itemList.get(position);
        // Clicks on a disabled item change nothing.
        if (item.isEnabled()) {
            item.setChecked(!item.isChecked());
            if (item.isChecked()) {
                currentFilter.add(item.typeFilter);
            } else {
                currentFilter.remove(item.typeFilter);
            }
            // Unchecking LiveChannel also unchecks and disables OffAirChannel: from {LiveChannel,
            // OffAirChannel}, one click leaves an empty set, and OK is disabled.
            if (item.typeFilter.equals(TypeFilter.LiveChannel)) {
                itemList.get(TypeFilter.OffAirChannel.ordinal()).setEnabled(item.isChecked());
                if (!item.isChecked()) {
                    itemList.get(TypeFilter.OffAirChannel.ordinal()).setChecked(false);
                    currentFilter.remove(TypeFilter.OffAirChannel);
                }
            }

            //Disable positive button if the list is empty otherwise enable it:
            final AlertDialog alertDialog = (AlertDialog) getDialog();
            alertDialog.getButton(Dialog.BUTTON_POSITIVE).setEnabled(!currentFilter.isEmpty());
            // Redraws the rows so the changed checked and enabled flags show.
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Sets the listener to notify of filter changes, passing NULL results in no notification
     *
     * @param listener Listener to set on TypeFilterDialog
     */
    public void setListener(@Nullable ResultListener listener) {
        // A null listener is replaced by the no-op one.
        this.listener = MoreObjects.firstNonNull(listener, NoOpListener);
    }

    public static TypeFilterDialog show(final FragmentManager fragmentManager, final EnumSet<TypeFilter> currentFilter) {
        // An already shown dialog is returned unchanged, and the currentFilter passed in is not
        // applied to it.
        TypeFilterDialog result = (TypeFilterDialog) fragmentManager.findFragmentByTag(TAG);
        if (result == null) {
            result = new TypeFilterDialog();
            Bundle args = new Bundle();
            args.putSerializable(INITIAL_STATE_KEY, currentFilter);
            result.setArguments(args);
            result.show(fragmentManager, TAG);
        }
        return result;
    }

    @Nullable
    public static TypeFilterDialog find(final FragmentManager fragmentManager) {
        // Returns null when no dialog with this tag is held by the fragment manager.
        return ((TypeFilterDialog) fragmentManager.findFragmentByTag(TAG));
    }
}
