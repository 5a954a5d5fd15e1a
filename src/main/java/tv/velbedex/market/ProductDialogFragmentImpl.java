/*
 * Defines a fragment contract and its helper, which show a single-choice dialog of purchasable
 * products and pass the chosen one to a purchase fragment. The Impl constructors write the title,
 * product list and purchase-fragment tag into the fragment's arguments Bundle and mark the
 * instance retained. A fragment rebuilt from that Bundle through the one-argument constructor
 * therefore gets the same values back. onCreateDialogImpl builds an AlertDialog whose rows read
 * "title (price)". A row tap only records its index, while the purchase button starts checkout on
 * the fragment registered under the stored tag.
 */
package tv.velbedex.market;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import java.util.ArrayList;

import tv.velbedex.android.IFragment;
import tv.velbedex.kombajn.core.R;

public interface ProductDialogFragmentImpl extends IFragment {
    Activity getDialogFragmentActivity();

    IFragment findFragmentByTag( String tag );
    void dismiss();

    public static final class Impl extends IFragment.Impl<ProductDialogFragmentImpl> {
        /**
         * A value of -1 means no row is chosen. The list also opens with nothing checked, so
         * pressing purchase before tapping a row starts no checkout.
         */
        int selected = -1;

        /**
         * The writing constructor and the Bundle-reading constructor must use the same keys, or a
         * recreated fragment reads nulls.
         */
        private static final String KEY_TITLE = "title";
        private static final String KEY_PRODUCT_LIST = "product_list";
        private static final String KEY_IAP_FRAGMENT_TAG = "iap_fragment_tag";

        private final String title;
        final ArrayList<MarketInAppPurchaseItem> productList;
        final String iap_fragment_tag;

        Impl(final ProductDialogFragmentImpl fragment,
             final String title,
             final ArrayList<MarketInAppPurchaseItem> productList,
             final String iap_fragment_tag ) {
            super( fragment );

            this.title = title;
            this.productList = productList;
            this.iap_fragment_tag = iap_fragment_tag;

            // Keeps this fragment instance across configuration changes instead of rebuilding it.
            fragment.setRetainInstance( true );
            // Adds to an existing Bundle rather than replacing it, so other entries already set on
            // the fragment survive.
            Bundle args = fragment.getArguments();
            if ( args == null ) {
                args = new Bundle();
            }
            args.putString( KEY_TITLE, title );
            // The list is stored as a Serializable, so its MarketInAppPurchaseItem elements must
            // be serializable when the Bundle is saved.
            args.putSerializable( KEY_PRODUCT_LIST, productList );
            args.putString( KEY_IAP_FRAGMENT_TAG, iap_fragment_tag );
            fragment.setArguments( args );
        }

        /**
         * Requires that the fragment already carries arguments written by the first constructor. A
         * null Bundle fails in the delegate.
         */
        Impl(final ProductDialogFragmentImpl fragment) {
            this( fragment, fragment.getArguments() );
        }

        /**
         * The list is read back through an unchecked cast. Delegating to the first constructor
         * writes the same values into the Bundle again.
         */
        Impl(final ProductDialogFragmentImpl fragment, final Bundle args) {
            this( fragment,
                    args.getString( KEY_TITLE ),
                    (ArrayList) args.getSerializable( KEY_PRODUCT_LIST ),
                    args.getString( KEY_IAP_FRAGMENT_TAG )
            );
        }

        public Dialog onCreateDialogImpl(Bundle savedInstanceState) {
            // Labels are built in list order, so the index passed to the click listener is also
            // the index into productList.
            final CharSequence[] items = new CharSequence[ productList.size() ];

            for ( int i = 0; i < productList.size(); i++) {
                final MarketInAppPurchaseItem item = productList.get( i );
                // For example, a product titled "Gold" with price "1.99" is shown as "Gold
                // (1.99)".
                items[ i ] = new StringBuilder()
                        .append( item.title ).append( " (" ).append( item.price ).append( ")" )
                        .toString();
            }

            AlertDialog.Builder builder = new AlertDialog.Builder( fragment.getDialogFragmentActivity() );
            builder.setTitle( title );
            builder.setSingleChoiceItems(
                    items,
                    -1,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            selected = which;
                        }
                    }
            );

            builder.setPositiveButton(
                    R.string.market_productdlg_button_purchase,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Rejects the -1 "nothing chosen" value and any index beyond the
                            // current list size.
                            if ( ( selected >= 0 ) && ( productList.size() > selected ) ) {
                                // The fragment registered under iap_fragment_tag is cast to
                                // MarketPurchaseFragmentImpl, so that tag must name a fragment
                                // implementing it.
                                final MarketPurchaseFragmentImpl fragment =
                                        (MarketPurchaseFragmentImpl) Impl.this.fragment.findFragmentByTag(
                                                iap_fragment_tag
                                        );

                                // Checkout starts before this dialog is dismissed, using the
                                // selected product's id.
                                fragment.startCheckout( productList.get( selected ).productId );
                                Impl.this.fragment.dismiss();
                            }
                        }
                    }
            );
            builder.setNegativeButton(
                    R.string.market_productdlg_button_cancel,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Closes the dialog without touching the purchase fragment.
                            Impl.this.fragment.dismiss();
                        }
                    }
            );

            final AlertDialog alert = builder.create();

            return alert;
        }

    }
}
