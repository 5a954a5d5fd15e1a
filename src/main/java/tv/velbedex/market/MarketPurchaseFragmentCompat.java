/*
 * Shows the in-app purchase screen either as a dialog or as an embedded fragment view, handing its
 * lifecycle calls and most interface methods to a MarketPurchaseFragmentImpl.Impl built with this
 * fragment. The view comes from one of two layouts, chosen by getShowsDialog, and is given to
 * impl.provideView. Host callbacks such as getContext, findViewById and runOnUiThread are answered
 * by the same impl. The fragment is retained across configuration changes and opens a nested
 * ProductDialog for choosing a product, and a login fragment or activity when sign-in is needed.
 */
package tv.velbedex.market;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tv.velbedex.android.IFragment;
import tv.velbedex.android.InstanceState;
import tv.velbedex.kombajn.core.R;
import tv.velbedex.loginmodule.activities.PhoneLogin;
import tv.velbedex.velbedex.BroadcasterSession;
import tv.velbedex.velbedex.VelbedexApp;
import tv.velbedex.velbedex.fragments.LoginFragment;

public class MarketPurchaseFragmentCompat extends DialogFragment implements MarketPurchaseFragmentImpl {
    private final static Logger logger = LoggerFactory.getLogger(MarketPurchaseFragmentCompat.class);

    /**
     * The single delegate all lifecycle forwards below share; since the fragment is retained, it
     * survives activity recreation.
     */
    MarketPurchaseFragmentImpl.Impl impl = new MarketPurchaseFragmentImpl.Impl(this);

    /**
     * Reuses a fragment already under this tag, so repeated calls show one dialog; a new one is
     * shown and executePendingTransactions attaches it before it is returned.
     */
    public static MarketPurchaseFragmentCompat showInstance(FragmentManager fragmentManager) {
        logger.debug(">> newInstance");
        MarketPurchaseFragmentCompat fragment = (MarketPurchaseFragmentCompat) fragmentManager
                .findFragmentByTag("Market Purchase fragment");
        if(fragment == null) {
            fragment = new MarketPurchaseFragmentCompat();
            fragment.show(fragmentManager, "Market Purchase fragment");
            fragmentManager.executePendingTransactions();
        }
        return fragment;
    }

    public MarketPurchaseFragmentCompat() {
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Buttons get null listeners here because the real ones can only be set in onStart, once
        // the dialog has been shown.
        View view = getActivity().getLayoutInflater().inflate(R.layout.iap_order_dialog, null);
        impl.provideView(view, savedInstanceState);

        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.market_fragment_title)
                .setView(view)
                .setPositiveButton(R.string.tbl_market_button_OK, null)
                .setNeutralButton(R.string.tbl_market_button_refresh, null)
                .create();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view;
        // Only embedded mode supplies its own iap_order view; in dialog mode the content comes
        // from onCreateDialog, so provideView runs once per view either way.
        if(!getShowsDialog()) {
            view = inflater.inflate(R.layout.iap_order, container, false);
            impl.provideView(view, savedInstanceState);
        }
        else {
            view = super.onCreateView(inflater, container, savedInstanceState);
        }
        return view;
    }

    /**
     * setState ignores its argument and getState returns null, so no state is kept through this
     * interface.
     */
    @Override
    public void setState(InstanceState state) {
    }

    @Override
    public InstanceState getState() {
        return null;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        impl.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onDestroyView checks this flag before detaching the dismiss listener.
        setRetainInstance(true);
        impl.onCreate(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        impl.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
        impl.onStart();
        // Buttons exist only after super.onStart shows the dialog. Replacing the builder's null
        // listeners stops AlertDialog's automatic dismiss: OK closes it explicitly, Refresh calls
        // impl.refresh(true) and leaves it open.
        if(getShowsDialog()) {
            AlertDialog d = (AlertDialog) getDialog();
            Button okButton = d.getButton(DialogInterface.BUTTON_POSITIVE);
            Button refreshButton = d.getButton(DialogInterface.BUTTON_NEUTRAL);
            // code below makes sure that dialog does not get closed unexpectedly when clicking on buttons
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
            refreshButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    impl.refresh(true);
                }
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        impl.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        impl.onPause();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        impl.onDetach();
    }

    @Override
    public void onDestroyView() {
        // Clearing the dismiss listener keeps the dialog's teardown during a configuration change
        // from dismissing and removing the retained fragment.
        if(getShowsDialog() && getDialog() != null && getRetainInstance()) {
            getDialog().setOnDismissListener(null);
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        impl.onDestroy();
    }

    @Override
    public FragmentActivity getFragmentActivity() {
        return getActivity();
    }

    @Override
    public MarketPurchaseFragmentImpl.Impl getImpl() {
        return impl;
    }

    @Override
    public void openProductDialog(ArrayList<MarketInAppPurchaseItem> productList) {
        // The dialog gets this fragment's tag so it can look this fragment up by tag.
        DialogFragment newFragment =  new ProductDialog(productList, getContext().getString(R.string.market_productdlg_title), this.getTag());
        newFragment.show(getFragmentManager(), "dialog");
    }

    @Override
    public void openLoginDialog() {
        // Dialog mode shows a LoginFragment with a message; embedded mode starts the PhoneLogin
        // activity instead.
        if(getShowsDialog()) {
            LoginFragment.showInstance(getFragmentManager(), getString(R.string.tbl_market_login_message));
        }
        else {
            startActivity(PhoneLogin.createIntent(getContext()));
        }
    }

    public void refresh() {
        impl.refresh(true);
    }

    @Override
    public void startCheckout(String productId) {
        impl.startCheckout(productId);
    }

    @Override
    public void OnVisualStateChanged(MarketPurchaseVisualStateManager.VisualState state) {
        // Only the default branch exists, so every visual state is ignored here.
        switch (state) {
            default:
                break;
        }
    }

    @Override
    public VelbedexApp getVelbedexApp() {
        return impl.getVelbedexApp();
    }

    @Override
    public Context getAppContext() {
        return impl.getAppContext();
    }

    @Override
    public boolean resumed() {
        return impl.resumed();
    }

    @Override
    public BroadcasterSession getSession() {
        return impl.getSession();
    }

    @Override
    public View findViewById(int id) {
        return impl.findViewById(id);
    }

    @Override
    public void runOnUiThread(Runnable runnable) {
        impl.runOnUiThread(runnable);
    }

    /**
     * Overrides Fragment.getContext, so openProductDialog and openLoginDialog get the context impl
     * returns.
     */
    @Override
    public Context getContext() {
        return impl.getContext();
    }

    @Override
    public void inject(Object object) {
        impl.inject(object);
    }

    /**
     * Product picker opened by openProductDialog, forwarding to ProductDialogFragmentImpl.Impl;
     * its argument constructor is why the lint check is suppressed.
     */
    @SuppressLint("ValidFragment")
    public static class ProductDialog extends DialogFragment implements ProductDialogFragmentImpl{

        ProductDialogFragmentImpl.Impl dialogImpl;

        /**
         * Unlike the three-argument constructor, hands the delegate no title, product list or
         * owner tag.
         */
        public ProductDialog(){
            dialogImpl = new ProductDialogFragmentImpl.Impl(this);
        }

        public ProductDialog(ArrayList<MarketInAppPurchaseItem> productList, String title, String marketPurchaseFragmentTag) {
            dialogImpl = new ProductDialogFragmentImpl.Impl(this, title, productList, marketPurchaseFragmentTag);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            dialogImpl.onCreate(savedInstanceState);
        }

        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
            dialogImpl.onAttach(activity);
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            dialogImpl.onSaveInstanceState(outState);
        }

        @Override
        public void onResume() {
            super.onResume();
            dialogImpl.onResume();
        }

        @Override
        public void onPause() {
            super.onPause();
            dialogImpl.onPause();
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState){
            return dialogImpl.onCreateDialogImpl(savedInstanceState);
        }

        @Override
        public void onDestroyView() {
            // As in the outer fragment, the listener is cleared only for a retained instance.
            if (getDialog() != null && getRetainInstance()) {
                getDialog().setOnDismissListener(null);
            }
            super.onDestroyView();
        }

        @Override
        public void onDetach() {
            super.onDetach();
            dialogImpl.onDetach();
        }

        @Override
        public Activity getDialogFragmentActivity() {
            return getActivity();
        }

        @Override
        public void setState(InstanceState state) {
        }

        @Override
        public InstanceState getState() {
            return null;
        }

        @Override
        public VelbedexApp getVelbedexApp() {
            return dialogImpl.getVelbedexApp();
        }

        @Override
        public Context getAppContext() {
            return dialogImpl.getAppContext();
        }

        @Override
        public boolean resumed() {
            return dialogImpl.resumed();
        }

        @Override
        public BroadcasterSession getSession() {
            return dialogImpl.getSession();
        }

        @Override
        public View findViewById(int id) {
            return dialogImpl.findViewById(id);
        }

        @Override
        public void runOnUiThread(Runnable runnable) {
            dialogImpl.runOnUiThread(runnable);
        }

        @Override
        public Context getContext() {
            return dialogImpl.getContext();
        }

        @Override
        public IFragment findFragmentByTag(String tag) {
            // A fragment found under the tag that does not implement IFragment makes this cast
            // throw ClassCastException.
            return (IFragment) (getFragmentManager().findFragmentByTag(tag));
        }

        @Override
        public void inject(Object object) {
            dialogImpl.inject(object);
        }

    }
}
