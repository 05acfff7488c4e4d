/*
 * Builds and launches server requests for the billing flow: license-detail posts used as logs, an
 * after-purchase license variant, and purchase notices. Each method creates a task through
 * TaskManager, sets its callback, and fills a request bean with the device time in yyyyMMddHHmmss
 * form. It then runs the task's send method on a new thread, so the caller does not block on the
 * network. The constructor must run first, because every method depends on DeployUtil having a
 * context.
 */
package com.sellevia.smartaccess.inappbilling.chef_station;

import android.content.Context;

import com.sellevia.smartaccess.inappbilling.BillingObserverThread;
import com.sellevia.smartaccess.inappbilling.bean.LogParamBean;
import com.sellevia.smartaccess.inappbilling.bean.ReceiptBean;
import com.sellevia.smartaccess.inappbilling.util.LogUtil;
import com.sellevia.smartaccess.inappbilling.util.Util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.NoSuchElementException;

import jp.chef_station.chef_station.fw.server.AbstractHttpAccessTask.ServerRequestTaskCallback;
import jp.chef_station.chef_station.fw.server.TaskManager;
import jp.chef_station.chef_station.fw.util.DeployUtil;
import jp.chef_station.chef_station.server.AbstractPortalServerRequestTask;
import jp.chef_station.chef_station.server.LicenseDetailServerRequestTask;
import jp.chef_station.chef_station.server.PurchaseNoticeServerRequestTask;
import jp.chef_station.chef_station.server.bean.request.LicenseDetailRequestBean;
import jp.chef_station.chef_station.server.bean.request.PurchaseNoticeRequestBean;
import jp.chef_station.chef_station.server.bean.responce.LicenseDetailResponseBean;
import jp.chef_station.chef_station.server.bean.responce.PurchaseNoticeResponseBean;

/**
 * server request
 */
public class ServerRequest {
    public static final String TAG = "ServerRequest";
    /**
     * Holds the log parameters of the most recent license-detail call. Each call replaces it, and
     * the value is shared by all instances.
     */
    public static LogParamBean LOG_PARAM;
    
    public ServerRequest(Context context) {
        //サーバーリクエスト用のコンテキストがあるか確認)
        try {
            // getContext throws NoSuchElementException when DeployUtil has no context yet. Only
            // then is it initialized with the given one.
            DeployUtil.getContext();
        } catch (NoSuchElementException e) {
            //コンテキストがない場合は、生成処理を行う
            DeployUtil.init(context);
        }
    }

    /**
     * post for LicenseDetail
     */
    public void postLicenseDetailRequest(final String type, final String userId,
            final String pid, final String itemId, final String productId, final String seqNoEx, final String billingId, final String seqId, final String code,
            final int millisecond,
            ServerRequestTaskCallback<LicenseDetailResponseBean> callback) {
        LogUtil.logDebug(TAG, "call postLicenseDetailRequest");
        
        // ログパラメータ
        LOG_PARAM = new LogParamBean(DeployUtil.getContext(), pid, itemId, seqNoEx, billingId, seqId, code);
        // seqNoEx, billingId, seqId and code go only into LOG_PARAM. The request bean below
        // carries type, user, pid, item and device date.
        LogUtil.logDebug("billing_1511", LOG_PARAM.getLogParamString());
        
        final AbstractPortalServerRequestTask task = (AbstractPortalServerRequestTask) new TaskManager<>()
                .createTask(LicenseDetailServerRequestTask.class);
        // millisecond is the request timeout; ServerLoggerManager passes 10000.
        task.setTimeout(millisecond);
        task.setCallback(callback);

        // LicenseDetailRequestのパラメーターをセット
        final LicenseDetailRequestBean param = new LicenseDetailRequestBean();
        param.setType(type);
        param.setUserId(userId);
        param.setPid(pid);
        param.setItemId(itemId);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
        // The device timestamp is taken when the request is built, not when the thread sends it.
        param.setDeviceDate(sdf.format(new Date()));

        // Task生成
        try {
            // The send runs on its own thread, and the result reaches the caller through the
            // callback set above.
            new BillingObserverThread() {
                @Override
                public void run() {
                    task.postLicenseDetailRequestAsync(new LicenseDetailRequestBean[]{param});
                }
            }.start();
        } catch (IllegalThreadStateException e) {
            // If the thread cannot start, the request is not sent. The error is only logged and
            // the method returns normally.
            LogUtil.logError("billing_1511", "Failed: Thread.start [postLicenseDetailRequest]");
            e.printStackTrace();
        }
    }

    /**
     * Sets no timeout, and fills only pid, item and sequence in the log parameters, leaving the
     * rest empty. It sends through the task's after-purchase method on a plain Thread.
     */
    @Deprecated
    public void postLicenseDetailRequestForAfterPurchase(final String type, final String userId,
            final String pid, final String itemId, String productId, final String seqNoEx, ServerRequestTaskCallback<LicenseDetailResponseBean> callback) {
        LogUtil.logDebug(TAG, "call postLicenseDetailRequestForAfterPurchase");
        
        // ログパラメータ
        LOG_PARAM = new LogParamBean(DeployUtil.getContext(), pid, itemId, seqNoEx, "", "", "");

        // 課金後のライセンス情報取得リクエストを生成
        final AbstractPortalServerRequestTask task = (AbstractPortalServerRequestTask) new TaskManager<>()
                .createTask(LicenseDetailServerRequestTask.class);
        task.setCallback(callback);

        // LicenseDetailRequestのパラメーターをセット
        final LicenseDetailRequestBean param = new LicenseDetailRequestBean();
        param.setType(type);
        param.setUserId(userId);
        param.setPid(pid);
        param.setItemId(itemId);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
        param.setDeviceDate(sdf.format(new Date()));

        // Task生成
        try {
            new Thread() {
                @Override
                public void run() {
                    task.postLicenseDetailRequestForAfterPurchase(new LicenseDetailRequestBean[]{param});
                }
            }.start();
        } catch (IllegalThreadStateException e) {
            LogUtil.logError(TAG, "Failed: Thread.start");
            e.printStackTrace();
        }
    }

    /**
     * <pre>
     * 認証ユーザでの購入通知を作成して送信します。PurchaseNoticeRequestパラメータをセットします。
     * </pre>
     * 
     * @param receiptBean
     *            購入情報
     * @param callback
     *            コールバック
     */
    public void postPurchaseNoticeRequest(ReceiptBean receiptBean,
            ServerRequestTaskCallback<PurchaseNoticeResponseBean> callback) {

        // Copies the receipt fields into the notice bean. It also adds an MD5 hash of the receipt
        // string next to the raw receipt and signature.
        LogUtil.logDebug(TAG, "call postPurchaseNoticeRequest");

        // 購入通知リクエストを生成
        final AbstractPortalServerRequestTask task = (AbstractPortalServerRequestTask) new TaskManager<>()
                .createTask(PurchaseNoticeServerRequestTask.class);
        task.setCallback(callback);

        // PurchaseNoticeRequestBeanのパラメーターをセット
        final PurchaseNoticeRequestBean param = new PurchaseNoticeRequestBean();
        param.setType(receiptBean.getType());
        param.setAuthtoken(receiptBean.getAuthtoken());
        param.setPid(receiptBean.getPid());
        param.setItemId(receiptBean.getItemId());
        param.setProductId(receiptBean.getProductId());
        SimpleDateFormat sdf1 = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
        param.setDeviceDate(sdf1.format(new Date()));
        param.setReceipt(receiptBean.getReceipt());
        param.setSignature(receiptBean.getSignature());
        param.setMd5sum(Util.hashedStringForMD5(receiptBean.getReceipt()));
        param.setItemName(receiptBean.getItemName());
        param.setCurrency(receiptBean.getCurrency());
        param.setPrice(receiptBean.getPrice());
        param.setBuyerId(receiptBean.getBuyerId());
        param.setStartDate(receiptBean.getStartDate());

        // Task生成
        try {
            new BillingObserverThread() {
                @Override
                public void run() {
                    // Calls the same async send method used for license details, here with the
                    // purchase-notice bean array.
                    task.postLicenseDetailRequestAsync(new PurchaseNoticeRequestBean[]{param});
                }
            }.start();
        } catch (IllegalThreadStateException e) {
            LogUtil.logError("billing_1511", "Failed: Thread.start [postLicenseDetailRequest]");
            e.printStackTrace();
        }
    }

}
