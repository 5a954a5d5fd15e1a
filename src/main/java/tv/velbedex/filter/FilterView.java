/*
 * Compound view with a category spinner and a type-filter button that turns the user's choices
 * into ListParam queries for a listener. Each accepted change of category or type set builds a
 * ListFilter from the current category, current types and the logged-in user, converts it with
 * ListQueryConverter and hands the result to the listener. setListener must be called first: it
 * publishes the initial query, and any publish before it throws. Type sets are edited in
 * TypeFilterDialog, which is found again by tag on attach so its result still reaches this view.
 * SavedState carries the current category and type set across state saves.
 */
package tv.velbedex.filter;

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

import tv.velbedex.filter.adapter.ContentNavigationItemAdapter;
import tv.velbedex.list.api.ListParam;
import tv.velbedex.ve.remoteservice.data.RemoteUser;
import tv.velbedex.velbedex.DI;
import tv.velbedex.velbedex.R;

public class FilterView extends LinearLayout implements View.OnClickListener, View.OnLongClickListener, AdapterView.OnItemSelectedListener, TypeFilterDialog.ResultListener {

    public interface ChangeListener {
        void onChange(ListParam listParam);
    }

    /**
     * Default listener that throws, so a publish before setListener fails immediately instead of
     * being lost.
     */
    private static final ChangeListener NoListener = new ChangeListener() {
        @Override
        public final void onChange(ListParam listParam) {
            throw new IllegalStateException("No listener set, did you forget to call: FilterView.setListener(ChangeListener)?");
        }
    };

    private final ListQueryConverter converter = new ListQueryConverter();

    private EnumSet<TypeFilter> currentTypeFilter;
    private ContentNavigationItem currentCategory;

    private ContentNavigationItemAdapter adapter;
    private Spinner spinner;
    private View typeFilterButton;
    private FragmentManager fragmentManager;

    private ChangeListener listener;
    private TypeFilterDialog typeFilterDialog;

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
        listener = NoListener;
        // The default type set leaves out OffAirChannel.
        currentTypeFilter = EnumSet.of(TypeFilter.LiveChannel, TypeFilter.Recorded);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.ve_filter_view, this, true);

        adapter = new ContentNavigationItemAdapter(context, Arrays.asList(ContentNavigationItem.values()));
        spinner = (Spinner) findViewById(R.id.category_spinner);
        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(this);
        // Seeds currentCategory from the spinner's initial position so later selections can be
        // compared against it.
        currentCategory = adapter.getItem(spinner.getSelectedItemPosition());

        // Skipped in the layout editor, where the context is not an AppCompatActivity and the cast
        // would fail; typeFilterButton and fragmentManager stay null there.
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
            // A TypeFilterDialog still held by the fragment manager under its tag gets this view
            // as its listener again.
            typeFilterDialog = TypeFilterDialog.find(fragmentManager);
            if (typeFilterDialog != null) {
                typeFilterDialog.setListener(this);
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (typeFilterDialog != null) {
            // Cleared so the dialog no longer calls into a detached view; the dialog then falls
            // back to its no-op listener.
            typeFilterDialog.setListener(null);
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable parcelable = super.onSaveInstanceState();
        // Both current values are written into the saved state next to the superclass state.
        final SavedState savedState = new SavedState(parcelable);
        savedState.typeFilter = currentTypeFilter;
        savedState.navigationItem = currentCategory;
        return savedState;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        if (!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
        } else {
            SavedState savedState = (SavedState) state;
            super.onRestoreInstanceState(savedState.getSuperState());
            currentTypeFilter = savedState.typeFilter;
            currentCategory = savedState.navigationItem;
        }
    }

    @Override
    public void onClick(View v) {
        // show returns the already tagged dialog if one exists, so repeated clicks do not stack
        // dialogs.
        typeFilterDialog = TypeFilterDialog.show(fragmentManager, currentTypeFilter);
        typeFilterDialog.setListener(this);
    }

    @Override
    public boolean onLongClick(View v) {
        // Returning true consumes the long click, so no normal click follows it.
        anchorToast(Toast.makeText(getContext(), R.string.ve_filter_filter_hint, Toast.LENGTH_SHORT), typeFilterButton)
                .show();
        return true;
    }

    public static Toast anchorToast(Toast toast, View anchorView) {
        final int[] location = new int[2];
        anchorView.getLocationOnScreen(location);

        // Vertical position: the middle of the anchor view on screen
        int y = location[1] + anchorView.getHeight() / 2;
        // x = anchor left on screen, minus half the anchor width, minus half the measured toast
        // view width. For example, left 300, width 100 and toast width 200 give 300 - 50 - 100 =
        // 150.
        final View toastView = toast.getView();
        // The toast view has not been laid out yet, so it is measured without constraints to get
        // its natural width.
        toastView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        toast.setGravity(Gravity.TOP, location[0] - anchorView.getWidth() / 2 - toastView.getMeasuredWidth() / 2, y);
        return toast;
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        // no-op
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // The user is null when nobody is logged in.
        final RemoteUser user = DI.getComponent().loginState().getUser();
        ContentNavigationItem selected = adapter.getItem(position);

        // followed and subscribed_events ignore the type set in ListQueryConverter, so the type
        // button is hidden for them, and they need a logged-in user.
        switch (selected) {
            case followed:
            case subscribed_events:
                typeFilterButton.setVisibility(GONE);
                if (user == null) {
                    notifyLoginNeeded();
                    // restore previous selection, but publish changes is not wanted as nothing changed at all
                    spinner.setSelection(currentCategory.ordinal(), true);
                    return;
                }
                break;
            default:
                typeFilterButton.setVisibility(VISIBLE);
                break;
        }

        // An item equal to the current one publishes nothing, including the spinner's own
        // selection callbacks and those caused by setCategory.
        if (!selected.equals(currentCategory)) {
            currentCategory = selected;
            publishChanges(user);
        }
    }

    private void notifyLoginNeeded() {
        Toast.makeText(getContext(), R.string.ve_filter_login_needed, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onFilterCommit(EnumSet<TypeFilter> newFilter) {
        final RemoteUser user = DI.getComponent().loginState().getUser();
        // EnumSet equality compares contents, so committing an unchanged set publishes nothing.
        if (!newFilter.equals(currentTypeFilter)) {
            currentTypeFilter = newFilter;
            publishChanges(user);
        }
    }

    /**
     * Selects the category item with this id before the first change is published; other ids
     * keep the current item.
     */
    public void setCategory(String categoryId) {
        // Only category items are matched, by realName: "24-7-broadcasts" selects
        // allweek_24_7_broadcasts, while "followed" or an unknown id leaves the selection as it
        // is.
        for (ContentNavigationItem item : ContentNavigationItem.values()) {
            if (item.isCategory && item.realName().equals(categoryId)) {
                currentCategory = item;
                spinner.setSelection(item.ordinal());
            }
        }
    }

    public void setListener(ChangeListener listener) {
        // The listener receives the first query at once, built from the current state.
        this.listener = Verify.verifyNotNull(listener, "Listener can not be NULL");
        publishChanges(DI.getComponent().loginState().getUser());
    }

    private void publishChanges(RemoteUser user) {
        // The search query is always null for queries built by this view.
        ListFilter listFilter = new ListFilter(currentCategory, null, currentTypeFilter, user);
        ListParam listParam = converter.apply(listFilter);
        listener.onChange(listParam);
    }

    /**
     * Both fields travel as Serializable; EnumSet and enum constants are serializable.
     */
    static class SavedState extends BaseSavedState {
        EnumSet<TypeFilter> typeFilter;
        ContentNavigationItem navigationItem;

        SavedState(Parcelable superState) {
            super(superState);
        }

        private SavedState(Parcel in) {
            super(in);
            // Read in the same order writeToParcel writes them.
            this.typeFilter = (EnumSet<TypeFilter>) in.readSerializable();
            this.navigationItem = (ContentNavigationItem) in.readSerializable();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeSerializable(this.typeFilter);
            out.writeSerializable(this.navigationItem);
        }

        public static final Parcelable.Creator<SavedState> CREATOR
                = new Parcelable.Creator<FilterView.SavedState>() {
            @Override
            public final SavedState createFromParcel(final Parcel source) {
                return new SavedState(source);
            }

            @Override
            public final SavedState[] newArray(final int size) {
                return new SavedState[size];
            }
        };
    }
}
