/*
 * Persists one billing receipt and one purchase record in two SharedPreferences files opened in
 * multi-process mode. Receipt calls copy each ReceiptBean field to or from a fixed string key in
 * receipt_info, while purchase calls keep only the purchase JSON and signature in purchase_info.
 * Each write or clear commits synchronously and only logs a failure, so callers get no result.
 * Deleting one record leaves the other file untouched.
 */
package com.sellevia.smartaccess.inappbilling.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.sellevia.smartaccess.inappbilling.bean.ReceiptBean;

import org.json.JSONException;

public class ReceiptUtil {

    public static final String TAG = "ReceiptUtil";
    /**
     * Both files use the keys receipt and signature, but the values never collide because they
     * live in separate files.
     */
    public static final String FILENAME = "receipt_info";
    public static final String PURCHASE = "purchase_info";

    /**
     * 領収書レコード読み込み
     *
     * @param context
     * @return
     */
    public static ReceiptBean readReceipt(Context context) {
        LogUtil.logDebug(TAG, "call readReceipt");
        LogUtil.logDebug(TAG, "info:context read files dir <" + context.getFilesDir().getAbsolutePath() + ">");

        // A fresh bean is filled on every call; a key never written or already cleared reads as
        // null rather than failing, so an empty store yields a bean whose fields are all null.
        final ReceiptBean rb = new ReceiptBean();
        final SharedPreferences pref =
                context.getSharedPreferences(FILENAME, Context.MODE_MULTI_PROCESS);
        rb.setType(pref.getString("type", null));
        rb.setAuthtoken(pref.getString("authtoken", null));
        rb.setPid(pref.getString("pid", null));
        rb.setItemId(pref.getString("item_id", null));
        rb.setProductId(pref.getString("product_id", null));
        rb.setReceipt(pref.getString("receipt", null));
        rb.setSignature(pref.getString("signature", null));
        rb.setItemName(pref.getString("item_name", null));
        rb.setCurrency(pref.getString("currency", null));
        rb.setPrice(pref.getString("price", null));
        rb.setBuyerId(pref.getString("buyer_id", null));
        rb.setStartDate(pref.getString("start_date", null));
        rb.setPurchaseState(pref.getString("purchase_state", null));
        LogUtil.logDebug(TAG, "info: read receipt" + rb.toString());
        return rb;
    }

    /**
     * 領収書レコード書き込み
     *
     * @param context
     * @param rb
     */
    public static void writeReceipt(Context context, ReceiptBean rb) {
        LogUtil.logDebug(TAG, "call writeReceipt");
        LogUtil.logDebug(TAG, "info:context write files dir <" + context.getFilesDir().getAbsolutePath() + ">");

        final SharedPreferences pref =
                context.getSharedPreferences(FILENAME, Context.MODE_MULTI_PROCESS);
        final SharedPreferences.Editor sprefEditor = pref.edit();
        // A null getter result passed to putString removes that key, so the next readReceipt
        // returns null for it.
        sprefEditor.putString("type", rb.getType());
        sprefEditor.putString("authtoken", rb.getAuthtoken());
        sprefEditor.putString("pid", rb.getPid());
        sprefEditor.putString("item_id", rb.getItemId());
        sprefEditor.putString("product_id", rb.getProductId());
        sprefEditor.putString("receipt", rb.getReceipt());
        sprefEditor.putString("signature", rb.getSignature());
        sprefEditor.putString("item_name", rb.getItemName());
        sprefEditor.putString("currency", rb.getCurrency());
        sprefEditor.putString("price", rb.getPrice());
        sprefEditor.putString("buyer_id", rb.getBuyerId());
        sprefEditor.putString("start_date", rb.getStartDate());
        sprefEditor.putString("purchase_state", rb.getPurchaseState());
        LogUtil.logDebug(TAG, "info: write receipt" + rb.toString());
        // Passing a new Throwable makes Log.d also print the current call stack, which shows who
        // triggered the write.
        Log.d("billing_1507","info: write receipt" + rb.toString(),new Throwable());
        // reflect
        if ( sprefEditor.commit() ) {
            LogUtil.logDebug(TAG, "Successful: commit");
        } else {
            LogUtil.logError(TAG, "Failed: commit");
        }
    }

    /**
     * 領収書全消去
     *
     * @param context
     */
    public static void deleteReceipt(Context context) {
        Log.d("billing_1507","=========================");
        Log.d("billing_1507","===== deleteReceipt =====",new Throwable());
        Log.d("billing_1507","=========================");
        LogUtil.logDebug(TAG, "call deleteReceipt");
        LogUtil.logDebug(TAG, "info:context delete files dir <" + context.getFilesDir().getAbsolutePath() + ">");

        final SharedPreferences pref =
                context.getSharedPreferences(FILENAME, Context.MODE_MULTI_PROCESS);
        final SharedPreferences.Editor sprefEditor = pref.edit();
        // clear drops every key in receipt_info only; the purchase_info data written by
        // writePurchase stays.
        sprefEditor.clear();
        // reflect
        if ( sprefEditor.commit() ) {
            LogUtil.logDebug(TAG, "Successful: commit");
        } else {
            LogUtil.logError(TAG, "Failed: commit");
        }
    }

    /**
     * 購入情報書き込み
     *
     * @param context
     * @param purchase
     */
    public static void writePurchase(final Context context, final Purchase purchase) {
        final SharedPreferences pref = context.getSharedPreferences(PURCHASE, Context.MODE_MULTI_PROCESS);
        final SharedPreferences.Editor sprefEditor = pref.edit();

        // The original JSON and signature are stored as they are, and a null purchase throws here
        // before anything is written.
        sprefEditor.putString("receipt", purchase.getOriginalJson());
        sprefEditor.putString("signature", purchase.getSignature());

        if (sprefEditor.commit()) {
            LogUtil.logDebug(TAG, " Purchase Successful: commit");
        } else {
            LogUtil.logError(TAG, " Purchase Failed: commit");
        }
    }

    /**
     * 購入情報読み込み
     *
     * @param context
     */
    public static Purchase readPurchase(Context context) {
        final SharedPreferences pref = context.getSharedPreferences(PURCHASE, Context.MODE_MULTI_PROCESS);
        final String receipt = pref.getString("receipt", null);
        final String signature = pref.getString("signature", null);

        // Both values must be present; a missing one returns null, as does a failed parse below,
        // so null does not tell the caller which case occurred.
        if (receipt == null || signature == null) {
            return null;
        } else {
            try {
                // The record is rebuilt with the fixed type inapp and the stored JSON and
                // signature; a JSONException from the constructor is printed and ends in the null
                // below.
                return new Purchase("inapp", receipt, signature, "consumption-billeing");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * 購入情報全消去
     *
     * @param context
     */
    public static void deletePurchase(final Context context) {
        Log.d("billing_1507","===== deleteReceipt =====",new Throwable());
        final SharedPreferences pref = context.getSharedPreferences(PURCHASE, Context.MODE_MULTI_PROCESS);
        final SharedPreferences.Editor sprefEditor = pref.edit();

        // After a successful commit, readPurchase returns null until writePurchase runs again.
        sprefEditor.clear();

        if (sprefEditor.commit()) {
            LogUtil.logDebug(TAG, "Successful: commit");
        } else {
            LogUtil.logError(TAG, "Failed: commit");
        }
    }
}
