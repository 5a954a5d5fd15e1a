/*
 * Shows one dialog fragment inside an otherwise empty activity. A caller first passes its fragment
 * to setFragmentDialogToShow, which stores it in static child with a new future, then starts the
 * activity with createIntent; onCreate shows the chosen dialog and onResume completes the future
 * with child. The dialog calls back onHolderActivityCloseRequested, which clears both statics and
 * finishes. Static fields, not saved instance state, carry the dialog across recreation.
 */
package tv.velbedex.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;

import tv.velbedex.android.InstanceState;
import tv.velbedex.android.VelbedexActivity;
import tv.velbedex.kombajn.core.R;
import tv.velbedex.loginmodule.activities.CreateShowFragment;
import tv.velbedex.velbedex.fragments.LoginFragment;
import tv.velbedex.velbedex.helper.IShowDialogDespiteIncompatibleFragmentManager;
import tv.velbedex.velbedex.helper.OnDialogDismissedHolderActivityCloseListener;
import tv.velbedex.velbedex.settings.TabletForgotPasswordChangeFragment;
import tv.velbedex.velbedex.settings.TabletForgotPasswordFragment;

/**
 * This activity serves solely for hosting dialog fragments, so instead of creating an Activity for every single fragment,
 * they are shown from this activity, selected by the caller name passed in the intent.
 */
public class FragmentHolderHack extends VelbedexActivity implements OnDialogDismissedHolderActivityCloseListener {


    /**
     * Tag under which every dialog is shown and found again after recreation.
     */
    private static final String FRAGMENTTAG = "FRAGMENTHOLDERHACK";
    public static final String CALLER_NAME_KEY = "CallerFragmentName";
    public static final String FRAGMENTINSTANCE_KEY = "FragmentInstance";

    /**
     * Static, so the same dialog is shared by any holder instance in the process and outlives
     * recreation.
     */
    private static IShowDialogDespiteIncompatibleFragmentManager child = null;
    /**
     * Only setFragmentDialogToShow sets this, and it is cleared when the holder closes. Later resumes call set again
     * on an already completed future, which has no effect.
     */
    private static SettableFuture<IShowDialogDespiteIncompatibleFragmentManager> childFuture;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            setContentView(R.layout.activity_login_fragment_holder);
            Intent intent = getIntent();
            // The intent must carry CALLER_NAME_KEY; a missing extra gives null, and switching on
            // a null enum throws NullPointerException.
            CallerFragmentName callerFragmentName=(CallerFragmentName) intent.getSerializableExtra(CALLER_NAME_KEY);
            switch(callerFragmentName) {
                // Login and create-show reuse the fragment handed to setFragmentDialogToShow; the
                // two tablet cases build a new one and replace child with it.
                case LoginFragment:
                    child=showLoginFragmentInstance(getSupportFragmentManager(),intent.getExtras());
                    break;
                case TabletForgotPasswordFragment:
                    child=showTabletForgotPasswordFragmentInstance(getSupportFragmentManager(),intent.getExtras());
                    break;
                case TabletForgotPasswordChangeFragment:
                    child=showTabletForgotPasswordChangeFragmentInstance(getSupportFragmentManager(),intent.getExtras());
                    break;
                case CreateShowFragment:
                    showCreateShowFragment(getSupportFragmentManager());
                    break;
            }
        } else {
            // After recreation the fragment manager has restored the dialog, so it is looked up by
            // tag and given this new activity as its close listener.
            Fragment f = getSupportFragmentManager().findFragmentByTag(FRAGMENTTAG);
            setChild((IShowDialogDespiteIncompatibleFragmentManager)f);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs after onCreate, so the future completes once show has been issued.
        if(childFuture!=null)
            childFuture.set(child);
    }

    private IShowDialogDespiteIncompatibleFragmentManager showLoginFragmentInstance(FragmentManager supportFragmentManager, Bundle extras) {
        // Shows nothing and returns child as is unless it is a LoginFragment, for example when
        // setFragmentDialogToShow was not called first; the whole intent extras, including the
        // caller name, become its arguments.
        if(child instanceof LoginFragment) {
            LoginFragment l = (LoginFragment) child;
            l.setArguments(extras);
            l.setOnDialogDismissedHolderActivityCloseListener(this);
            l.show(supportFragmentManager, FRAGMENTTAG);
        }
        return child;
    }

    private IShowDialogDespiteIncompatibleFragmentManager showTabletForgotPasswordFragmentInstance(FragmentManager supportFragmentManager, Bundle extras) {
        TabletForgotPasswordFragment f=new TabletForgotPasswordFragment();
        f.setArguments(extras);
        f.setOnDialogDismissedHolderActivityCloseListener(this);
        f.show(supportFragmentManager, FRAGMENTTAG);
        return f;
    }

    private IShowDialogDespiteIncompatibleFragmentManager showTabletForgotPasswordChangeFragmentInstance(FragmentManager supportFragmentManager, Bundle extras) {
            TabletForgotPasswordChangeFragment f=new TabletForgotPasswordChangeFragment();
            f.setArguments(extras);
            f.setOnDialogDismissedHolderActivityCloseListener(this);
            f.show(supportFragmentManager, FRAGMENTTAG);
            return f;
    }

    private IShowDialogDespiteIncompatibleFragmentManager showCreateShowFragment(FragmentManager supportFragmentManager) {
        // Same rule as the login case, without arguments; onCreate ignores the returned value,
        // leaving child untouched.
        if (child instanceof CreateShowFragment) {
            CreateShowFragment c = (CreateShowFragment) child;
            c.setOnDialogDismissedHolderActivityCloseListener(this);
            c.show(supportFragmentManager, FRAGMENTTAG);
        }
        return child;
    }

    /**
     * No activity state is kept here; the static fields carry the dialog instead.
     */
    @Override
    public InstanceState getActivityState() {
        return null;
    }

    @Override
    public void setActivityState(InstanceState savedInstance) {

    }

    private void setChild(IShowDialogDespiteIncompatibleFragmentManager childDialog) {
        child = childDialog;
        child.setOnDialogDismissedHolderActivityCloseListener(this);
    }

    @Override
    public void onHolderActivityCloseRequested() {
        // Cleared so a later holder starts without the old dialog or an outstanding future.
        child = null;
        childFuture = null;
        finish();
    }

    public enum CallerFragmentName {
        LoginFragment,
        TabletForgotPasswordFragment,
        TabletForgotPasswordChangeFragment,
        CreateShowFragment
    }

     /**
      * The future is created untyped, stored under the interface type for onResume, and returned
      * as T; onResume completes it with child.
      */
     @SuppressWarnings("unchecked")
     public static <T extends DialogFragment & IShowDialogDespiteIncompatibleFragmentManager> ListenableFuture<T> setFragmentDialogToShow(T fragmentInstance) {
        child=fragmentInstance;
        SettableFuture<?> loginFragmentFuture =SettableFuture.create();
        childFuture = (SettableFuture<IShowDialogDespiteIncompatibleFragmentManager>) loginFragmentFuture;
        return (ListenableFuture<T>) loginFragmentFuture;
    }

    public static Intent createIntent(Context context,CallerFragmentName name) {
            Intent intent = new Intent(context, FragmentHolderHack.class);
            // The enum travels as a Serializable extra and is read back by onCreate through
            // getSerializableExtra.
            intent.putExtra(CALLER_NAME_KEY, name);
            return intent;
    }

}
