/*
 * Holds one billing-history entry (amount, due date, paid flag) and turns the product name into a
 * MarketPurchaseGateway.ProductType.
 */
package tv.velbedex.market;

import tv.velbedex.gateway.MarketPurchaseGateway;

public class MarketPurchaseHistoryItem {

    String mAmount;
    String mDueDate;
    boolean mIsPaid;
    MarketPurchaseGateway.ProductType mProduct;

    public MarketPurchaseHistoryItem(String amount, String dueDate, boolean isPaid, String productType) {
        mAmount = amount;
        mDueDate = dueDate;
        mIsPaid = isPaid;

        // Only exactly "Premium Membership" maps to PREMIUM; any other value, null or other casing
        // included, becomes ADVANCED.
        if ("Premium Membership".equals(productType))
            mProduct = MarketPurchaseGateway.ProductType.PREMIUM;
        else
            mProduct = MarketPurchaseGateway.ProductType.ADVANCED;
    }
    @Override
    public String toString(){

        String amountString = "mAmount: " + mAmount +"\n";
        String dueDateString = "mDueDate: " + mDueDate +"\n";
        String isPaidString =  "mIsPaid: " + mIsPaid +"\n";
        String productTypeString =  "mProductType: " + mProduct +"\n";

        // Each field prints on its own line inside the braces.
        String result = "MarketPurchaseHistoryItem {" + amountString + dueDateString
                + isPaidString + productTypeString + "}\n";

        return result;
    }
}
