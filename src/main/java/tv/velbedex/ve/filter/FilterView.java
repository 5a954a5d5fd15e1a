/*
 * A compound view that lets the user pick a content category from a spinner and a set of item
 * types from a TypeFilterDialog. It reports each effective change to a ChangeListener as a
 * ListParam. Both selections live in currentCategory and currentTypeFilter; they are wrapped in a
 * ListFilter with the logged-in user from DI and converted by ListQueryConverter. setListener must
 * be called before anything is published, because the default listener throws, and that call
 * itself publishes the current state once. The dialog outlives the view as a tagged fragment, so
 * the view re-registers as its listener on attach and unregisters on detach.
 */
package tv.velbedex.ve.filter;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import java.util.Arrays;
import java.util.EnumSet;

import quince.Verify;

import tv.velbedex.list.api.ListParam;
import tv.velbedex.ve.R;
import tv.velbedex.ve.di.DI;
import tv.velbedex.ve.filter.adapter.ContentNavigationItemAdapter;
import tv.velbedex.ve.remoteservice.data.RemoteUser;

public class FilterView extends LinearLayout
        implements View.OnClickListener, View.OnLongClickListener, AdapterView.OnItemSelectedListener, TypeFilterDialog.ResultListener {

    private ContentNavigationItemAdapter adapter;
    private Spinner spinner;
    /**
     * Mirrors the spinner selection. It is used to revert the spinner when a login-only item is
     * picked without a user, and to skip publishing when the same item is reported again.
     */
    private ContentNavigationItem currentCategory;
    /**
     * Starts with live channels and recorded videos, without off-air. It must stay non-empty while
     * a category is selected, because the converter verifies that.
     */
    private EnumSet<TypeFilter> currentTypeFilter = EnumSet.of(TypeFilter.LiveChannel, TypeFilter.Recorded);
    private View typeFilterButton;

    private FragmentManager fragmentManager;
    private TypeFilterDialog typeFilterDialog;
    private final ListQueryConverter converter = new ListQueryConverter();

    /**
     * Placeholder that fails loudly, so a publish before setListener is noticed instead of
     * silently dropped.
     */
    private static final ChangeListener NoListener = new ChangeListener() {
        @Override
        public final void onChange(ListParam listParam) {
            throw new IllegalStateException("No listener set, did you forget to call: FilterView.setListener(ChangeListener)?");
        }
    };
    private ChangeListener listener = NoListener;

    public FilterView(Context context) {
        super(context);
        init(context);
    }

    public FilterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public FilterView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public FilterView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    private void init(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.ve_filter_view, this, true);

        adapter = new ContentNavigationItemAdapter(context, Arrays.asList(ContentNavigationItem.values()));

        spinner = (Spinner) findViewById(R.id.category_spinner);
        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(this);
        // Takes the spinner's initial position, so the spinner's first selection callback reports
        // the same item and publishes nothing.
        currentCategory = adapter.getItem(spinner.getSelectedItemPosition());

        // The layout editor has no activity or fragment manager, so the dialog wiring is skipped
        // there. Outside it, the context must be an AppCompatActivity for the cast to succeed.
        if (!isInEditMode()) {
            fragmentManager = ((AppCompatActivity) context).getSupportFragmentManager();
            typeFilterButton = findViewById(R.id.type_filter);
            typeFilterButton.setOnClickListener(this);
            typeFilterButton.setOnLongClickListener(this);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (!isInEditMode()) {
            // After the host is recreated the dialog fragment may still be showing; finding it by
            // tag routes its commit back to this new view.
            typeFilterDialog = TypeFilterDialog.find(fragmentManager);
            if (typeFilterDialog != null) {
                typeFilterDialog.setListener(this);
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Clearing the listener stops the fragment from calling into a view that is no longer
        // attached.
        if (typeFilterDialog != null) {
            typeFilterDialog.setListener(null);
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        SavedState ss = new SavedState(superState);
        ss.typeFilter = currentTypeFilter;
        ss.navigationItem = currentCategory;
        return ss;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // State that this class did not produce goes straight to the superclass.
        if (!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
        } else {
            SavedState ss = (SavedState) state;
            super.onRestoreInstanceState(ss.getSuperState());
            // Only the fields are restored here; nothing is published and the listener is not
            // called.
            currentTypeFilter = ss.typeFilter;
            currentCategory = ss.navigationItem;
        }
    }

    @Override
    public void onClick(View view) {
        // show returns the dialog already present under its tag if there is one, so repeated
        // clicks do not stack dialogs; either way this view becomes its listener.
        typeFilterDialog = TypeFilterDialog.show(fragmentManager, currentTypeFilter);
        typeFilterDialog.setListener(this);
    }

    @Override
    public boolean onLongClick(View view) {
        anchorToast(Toast.makeText(getContext(), R.string.ve_filter_filter_hint, Toast.LENGTH_SHORT), typeFilterButton).show();
        return true;
    }

    /**
     * Places the toast's top at the anchor's vertical centre on screen. Horizontally it offsets by
     * the anchor's left, minus half the anchor width, minus half the toast view width: left 300,
     * width 40 and toast width 200 give 300 - 20 - 100 = 180.
     */
    public static Toast anchorToast(Toast toast, View anchor) {
        final int[] loc = new int[2];
        anchor.getLocationOnScreen(loc);
        int y = loc[1] + anchor.getHeight() / 2;
        toast.setGravity(Gravity.TOP, anchor.getLeft() - anchor.getWidth() / 2 - toast.getView().getWidth() / 2, y);

        return toast;
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
        // The user is read on each selection, since login state can change while the view exists.
        RemoteUser user = DI.getComponent().loginState().getUser();
        final ContentNavigationItem item = adapter.getItem(position);
        // Category items show the type filter button; followed and subscribed_events hide it,
        // because the converter fixes their item types itself.
        switch (item) {
            default:
                typeFilterButton.setVisibility(VISIBLE);
                break;

            case followed:
            case subscribed_events:
                typeFilterButton.setVisibility(GONE);
                // Without a login the choice is rejected and the spinner jumps back to the
                // previous item by ordinal. The callback for that item restores the button
                // visibility and publishes nothing, since it equals currentCategory.
                if (user == null) {
                    notifyLoginNeeded();
                    spinner.setSelection(currentCategory.ordinal(), true);
                    return;
                }
        }

        // Publishes only when the item actually changed.
        if (!item.equals(currentCategory)) {
            currentCategory = item;
            publishChanges(user);
        }
    }

    private void notifyLoginNeeded() {
        Toast.makeText(getContext(), R.string.ve_filter_login_needed, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
    }

    @Override
    public void onFilterCommit(EnumSet<TypeFilter> currentTypeFilter) {
        // Called by the dialog on OK. The set is stored as passed and published only if it differs
        // from the current one.
        RemoteUser user = DI.getComponent().loginState().getUser();
        if (!currentTypeFilter.equals(this.currentTypeFilter)) {
            this.currentTypeFilter = currentTypeFilter;
            publishChanges(user);
        }
    }

    public void setListener(ChangeListener listener) {
        // Rejects null, then publishes at once so the new listener gets the current filter
        // immediately.
        this.listener = Verify.verifyNotNull(listener, "Listener can not be NULL");
        publishChanges(DI.getComponent().loginState().getUser());
    }

    private void publishChanges(RemoteUser user) {
        // This view never sends a search query; the converter may throw if a login-only item is
        // current while no user is logged in.
        listener.onChange(converter.apply(new ListFilter(currentCategory, null, currentTypeFilter, user)));
    }

    public interface ChangeListener {
        void onChange(ListParam listParam);
    }

    /**
     * Parcelable holder for both selections. The read order in the Parcel constructor must match
     * the write order in writeToParcel.
     */
    static class SavedState extends BaseSavedState {

        ContentNavigationItem navigationItem;
        EnumSet<TypeFilter> typeFilter;

        SavedState(Parcelable superState) {
            super(superState);
        }

        private SavedState(Parcel in) {
            super(in);
            this.typeFilter = (EnumSet<TypeFilter>) in.readSerializable();
            this.navigationItem = (ContentNavigationItem) in.readSerializable();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeSerializable(typeFilter);
            out.writeSerializable(navigationItem);
        }

        public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }
}
