// Stand-in for Google Play billing (the in-app billing helper and Google Play behind it): setup
// succeeds; every product asked about is listed at a placeholder price; no purchase is owned, and a
// purchase flow ends without payment (user cancelled). Only a test's own call (setPurchases) gives
// it owned or pending purchases. Callbacks come on the main thread.
package com.sellevia.smartaccess.inappbilling.util;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class IabHelper {

    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int IABHELPER_USER_CANCELLED = -1005;

    static final String PLACEHOLDER_PRICE = "$1.00";

    private static final List<Purchase> sPurchases = new ArrayList<Purchase>();
    private static Inventory sInvInfo;

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    /**
     * Test hook: the purchases Google Play reports as owned (purchaseState 0) or pending (4).
     */
    public static synchronized void setPurchases(Purchase... purchases) {
        sPurchases.clear();
        sPurchases.addAll(Arrays.asList(purchases));
    }

    public IabHelper(Context ctx, String base64PublicKey) {
    }

    public void setEnableSecurity(boolean enable) {
    }

    public void enableDebugLogging(boolean enable) {
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        mHandler.post(() -> listener.onIabSetupFinished(ok("Setup successful.")));
    }

    /**
     * @param sku a product to list, or null for the owned purchases only
     */
    public void queryInventoryAsync(final String sku, final QueryInventoryFinishedListener listener) {
        mHandler.post(() -> {
            Inventory inv = new Inventory();
            synchronized (IabHelper.class) {
                for (Purchase p : sPurchases) {
                    inv.addPurchase(p);
                    inv.addSkuDetails(new SkuDetails(p.getSku(), p.getSku(), PLACEHOLDER_PRICE));
                }
                if (sku != null) {
                    inv.addSkuDetails(new SkuDetails(sku, sku, PLACEHOLDER_PRICE));
                }
                sInvInfo = inv;
            }
            listener.onQueryInventoryFinished(ok("Inventory refresh successful."), inv);
        });
    }

    /**
     * One callback per purchase Google Play reports.
     */
    public void queryPurchases(final OnIabPurchaseFinishedListener listener) {
        mHandler.post(() -> {
            List<Purchase> purchases;
            synchronized (IabHelper.class) {
                purchases = new ArrayList<Purchase>(sPurchases);
            }
            for (Purchase p : purchases) {
                listener.onIabPurchaseFinished(ok("Purchase found."), p);
            }
        });
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
            final OnIabPurchaseFinishedListener listener, String extraData) {
        mHandler.post(() -> listener.onIabPurchaseFinished(
                new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null));
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        mHandler.post(() -> {
            synchronized (IabHelper.class) {
                sPurchases.removeIf(p -> p.getToken().equals(purchase.getToken()));
            }
            listener.onConsumeFinished(purchase, ok("Successful consume of sku " + purchase.getSku()));
        });
    }

    public void dispose() {
    }

    /**
     * @return the inventory of the last query
     */
    public static synchronized Inventory getInvInfo() {
        return sInvInfo;
    }

    /**
     * Item name, currency and price of productId from the last query, as IabRestoreHelper reads them.
     */
    public static boolean parseReceiptInfo(IabResult result, String productId, HashMap<String, String> out) {
        return IabRestoreHelper.parseReceiptInfo(productId, out);
    }

    private static IabResult ok(String message) {
        return new IabResult(BILLING_RESPONSE_RESULT_OK, message);
    }
}
