package com.sellevia.smartaccess.inappbilling;

import android.content.Context;

import com.sellevia.android.smartaccess4car.extend.util.AppInfoUtil;
import com.sellevia.smartaccess.inappbilling.util.IabHelper;
import com.sellevia.smartaccess.inappbilling.util.IabRestoreHelper;
import com.sellevia.smartaccess.inappbilling.util.Inventory;
import com.sellevia.smartaccess.inappbilling.util.LogUtil;
import com.sellevia.smartaccess.inappbilling.util.Purchase;

import java.util.ArrayList;

/**
 * 購入通知（復元）処理.
 */
public class PurchaseNoticeModule {

    private static final String TAG = "PurchaseNoticeModule";

    /**
     * 購入通知（復元）処理の結果を受け取るリスナー.
     */
    public interface PNRestoreListener {
        /** @param result 結果コード（3桁） */
        void onFinish(String result);

        /** @param code 復元エラーコード（3桁） */
        void onError(String code);
    }

    /**
     * 未送信レシートが無ければ、Google Playから最後に取得した購入情報からレシートを復元し、
     * 購入再通知を行う（呼び出し元のスレッドで結果を待つ）.
     *
     * @param context コンテキスト
     * @param listener 結果リスナー
     */
    public static void restore(Context context, PNRestoreListener listener) {
        InAppBillingManager manager = InAppBillingManager.getInstance(context);
        if (!manager.hasReceiptPurchaseStateAfter()) {
            IabRestoreHelper helper = new IabRestoreHelper(AppInfoUtil.getCurrentWiFiPort());
            Inventory inventory = IabHelper.getInvInfo();
            ArrayList<Purchase> purchases = new ArrayList<Purchase>();
            if (inventory != null) {
                purchases.addAll(inventory.getAllPurchases());
            }
            Purchase target = helper.getRestoreTargetPurchase(context, purchases);
            if (target != null) {
                try {
                    helper.restoreReceiptInfo(context, target);
                } catch (IabRestoreHelper.RestoreableException e) {
                    LogUtil.logError(TAG, "Failed: restore receipt[" + e.getMessage() + "]");
                    listener.onError(Const.RECEIPT_RESTORE_ABLE_ERROR);
                    return;
                } catch (IabRestoreHelper.WebAppInfoNotFoundException e) {
                    LogUtil.logError(TAG, "Failed: restore receipt[" + e.getMessage() + "]");
                    listener.onError(Const.RECEIPT_RESTORE_WEB_APP_NOT_FOUND_ERROR);
                    return;
                } catch (IabRestoreHelper.RestoreReceiptErrorException e) {
                    LogUtil.logError(TAG, "Failed: restore receipt[" + e.getMessage() + "]");
                    listener.onError(Const.RECEIPT_RESTORE_STORE_ERROR);
                    return;
                } catch (IabRestoreHelper.RestoreReceiptNotExistsPIDException e) {
                    LogUtil.logError(TAG, "Failed: restore receipt[" + e.getMessage() + "]");
                    listener.onError(Const.RECEIPT_RESTORE_NO_EXISTS_PID);
                    return;
                }
            }
        }
        listener.onFinish(manager.startPurchaseNotice());
    }
}
