/*
 * Runs one purchase or purchase-notice flow at a time and blocks the calling thread until that
 * flow ends. startPurchase and startPurchaseNotice launch GooglePlayActivity and register a
 * broadcast receiver for its result. startPurchaseNoticeForGoogleWallet stores a receipt and posts
 * it through ServerRequest, retrying on failure. Each flow creates a fresh one-count
 * CountDownLatch and awaits it; the receiver, the purchase-notice callback or checkLockLimit later
 * calls finishBilling, which stores the integer result and releases the latch. The waiting method
 * then turns that integer into a string with convertResultCode. checkLock reads the pending latch
 * to refuse overlapping starts, and the retry counters are shared fields that each flow resets.
 */
package com.sellevia.smartaccess.inappbilling;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;
import android.util.Log;

import com.sellevia.smartaccess.inappbilling.activity.GooglePlayActivity;
import com.sellevia.smartaccess.inappbilling.bean.ReceiptBean;
import com.sellevia.smartaccess.inappbilling.chef_station.ServerLogger;
import com.sellevia.smartaccess.inappbilling.chef_station.ServerRequest;
import com.sellevia.smartaccess.inappbilling.util.LogUtil;
import com.sellevia.smartaccess.inappbilling.util.ReceiptUtil;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;

import jp.chef_station.chef_station.fw.server.AbstractHttpAccessTask;
import jp.chef_station.chef_station.fw.server.TaskManager;
import jp.chef_station.chef_station.server.bean.responce.PurchaseNoticeResponseBean;

/**
 * 課金対象の処理を管理するクラス.
 *
 */
public class InAppBillingManager {
    /** タグ. */
    private static final String TAG = "InAppBillingManager";

    /** インスタンス. */
    private static InAppBillingManager instance;

    /** ロックエラー回数上限. */
    private static int LOCK_ERROR_COUNT_MAX = 3;

    /** 前回のレスポンスコード. */
    private int lastTimeResult = -1;

    /** サーバー系エラーが連続して発生した回数. */
    private int serverErrorCount = 0;

    /** WebAPI系エラーが同じ種別で連続して発生した回数. */
    private int webAPIErrorCount = 0;

    /** ビリング結果コード. */
    private int resultCode = -1;

    /** 処理待ちシグナル. */
    private CountDownLatch doneBillingSignal;

    /** コンテキスト. */
    private Context context;

    /** ロック排他用オブジェクト. */
    private Object lockObject = new Object();

    /**
     * Counts rejected starts while a flow is still pending; checkLockLimit compares it with
     * LOCK_ERROR_COUNT_MAX, and every start that gets past checkLock resets it to 0.
     */
    private int mLockErrorCount = 0;
    /**
     * Set just before GooglePlayActivity is launched and cleared only after the awaiting method
     * wakes, so it stays true for the whole blocked wait.
     */
    private boolean mIsRunningGooglePlayActivity = false;

    public boolean getIsRunningGooglePlayActivity() {
        return mIsRunningGooglePlayActivity;
    }

    /**
     * コンストラクタ.
     * @param context コンテキスト
     */
    private InAppBillingManager(Context context) {
        // The singleton keeps this context for its whole life and uses it to start activities,
        // register receivers and read or write the stored receipt.
        this.context = context;
    }

    /**
     * 引数チェック.
     * @param type タイプ
     * @param authtoken  認証トークン
     * @param pid PID
     * @param itemId アイテムID
     * @param productId プロダクトID
     * @param buyerId Buyer ID
     * @param startDate 開始日時
     * @return true:正常 false:異常
     */
    private boolean isValidParam(String type,
                                 String authtoken,
                                 String pid,
                                 String itemId,
                                 String productId,
                                 String buyerId,
                                 String startDate) {
        boolean result = true;

        // type, authtoken, itemId and productId must be non-null; buyerId and startDate are
        // accepted even when null.
        if (authtoken == null || type == null || itemId == null || productId == null) {
            result = false;
            LogUtil.logDebug(TAG, "info: isValidParam["+result+"]");
        } else {
            // Only type "1" or "2" passes, and "1" also needs a pid that TextUtils.isEmpty rejects
            // neither as null nor as "". For example, type "2" with a null pid returns true, while
            // type "3" returns false.
            if (type.equals("1") || type.equals("2")) {
                if (type.equals("1")) {
                    if (TextUtils.isEmpty(pid)) {
                        result = false;
                        LogUtil.logError(TAG, "isValidParam["+result+"]");
                    }
                }
            } else {
                result = false;
                LogUtil.logError(TAG, "isValidParam["+result+"]");
            }
        }
        return result;
    }

    /**
     * 引数チェック.
     * @param type タイプ
     * @param authtoken 認証トークン
     * @param buyerId Buyer ID
     * @param pid PID
     * @param itemId アイテムID
     * @param productId プロダクトID
     * @param receipt レセプト
     * @param itemName アイテム名
     * @param currency 通貨記号
     * @param price 金額
     * @param startDate 開始日時
     * @return true:正常 false:異常
     */
    private boolean isValidParam(String type,
                                 String authtoken,
                                 String buyerId,
                                 String pid,
                                 String itemId,
                                 String productId,
                                 String receipt,
                                 String itemName,
                                 String currency,
                                 String price,
                                 String startDate) {
        //共通引数チェック
        if (!isValidParam(type, authtoken, pid, itemId, productId, buyerId, startDate)) {
            // The shared checks run first, so this overload rejects everything the shorter one
            // does. It then only null-checks receipt, itemName, currency and price, which means
            // empty strings still pass.
            return false;
        }

        boolean result = true;
        if (receipt == null
            || itemName == null
            || currency == null
            || price == null) {
            result = false;
            LogUtil.logError(TAG, "isValidParam["+result+"]");
        }
        return result;
    }

    /**
     * GooglePlayActivityを起動する.
     * @param intent インテント
     */
    private void startGoogleActivity(Intent intent) {
        // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from a non-activity
        // Context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        // The receiver filters on the same action string that onReceive compares against, and
        // onReceive unregisters it on both branches, so each launch registers it exactly once.
        context.registerReceiver(googleBillingResultReceiver, new IntentFilter("action.inappbilling.RESULT_PURCHASE"));
    }

    @Deprecated
    private final AbstractHttpAccessTask.ServerRequestTaskCallback<PurchaseNoticeResponseBean> purchaseNoticeListener
            = new AbstractHttpAccessTask.ServerRequestTaskCallback<PurchaseNoticeResponseBean>() {
        @Override
        public void onPreExecute() {
        }

        @Override
        public void onPostExecute(PurchaseNoticeResponseBean apiInfo) {
            LogUtil.logDebug(TAG, "response info CN-1121");
            LogUtil.logDebug(TAG, "info: ServerStatus["+apiInfo.getServerStatus()+"]");
            LogUtil.logDebug(TAG, "info: Error["+apiInfo.getError()+"]");
            LogUtil.logDebug(TAG, "info: Status["+apiInfo.getStatus()+"]");
            LogUtil.logDebug(TAG, "info: PurchaseDate["+apiInfo.getPurchaseDate()+"]");

            int responseStatus;

            // With HTTP 200, Status 0 or 1 is final and falls through to delete the receipt and
            // finish with that status. Any other status is retried. A status that differs from the
            // last one restarts webAPIErrorCount at 1, and a repeat of the same status increments
            // it. For example, with statuses 5, 5, 5: the first sets the count to 1 and retries,
            // the second finds 1 and retries, and the third finds 2 and finishes with 5.
            if (apiInfo.getServerStatus() == 200) {
                //WebAPI
                responseStatus = apiInfo.getStatus();
                if (responseStatus != 0
                    && responseStatus != 1) {
                    serverErrorCount = 0;
                    if (lastTimeResult != responseStatus) {
                        lastTimeResult = responseStatus;
                        webAPIErrorCount = 1;
                        retryPurchaseNoticeRequest();
                        return;
                    }
                    if (webAPIErrorCount++ == 2) {//WebAPIで同じ種別のエラー発生するの3回目
                        LogUtil.logError(TAG, "failed: Request CN-1121["+responseStatus+"]");
                    } else {
                        retryPurchaseNoticeRequest();
                        return;
                    }
                }
            } else {
                // The post-increment means the third consecutive non-200 response finishes with
                // 998 and keeps the stored receipt. The first two clear the WebAPI tracking and
                // retry; a 200 carrying a retryable status sets this counter back to 0.
                if (serverErrorCount++ == 2) {//サーバーエラーが3回目
                    finishBilling(998);
                    return;
                } else {
                    //リトライ（webAPIエラーのリセット）
                    lastTimeResult = -1;
                    webAPIErrorCount = 0;
                    retryPurchaseNoticeRequest();
                    return;
                }
            }

            Log.d("billing_1507", "===== 課金シーケンス ===== : 購入再通知完了");
            // The receipt is deleted only here, so after any status that reaches this point
            // hasReceipt returns false and a new wallet notice can start.
            ReceiptUtil.deleteReceipt(context);
            finishBilling(responseStatus);
        }
    };

    /** GooglePlayActivityからの結果を受け取るレシーバー */
    private final BroadcastReceiver googleBillingResultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getAction().equals("action.inappbilling.RESULT_PURCHASE")) {
                int resultCode = intent.getIntExtra("result_code", -1);
                boolean isGoogleResultCode = intent.getBooleanExtra("result_code_google_api", false);
                LogUtil.logDebug(TAG, "google billing result["+resultCode+"]");
                // For a nonzero result flagged as coming from the Google API and greater than
                // -1000, 100 is added before finishing. For example, 7 becomes 107 and -3 becomes
                // 97, while -1000 stays -1000.
                if (resultCode != 0) {
                    if (isGoogleResultCode && resultCode > -1000) {
                        resultCode = resultCode + 100;
                    }
                    Log.d("billing_1507", "no.1:" + TAG +":unregisterReceiver");
                    context.unregisterReceiver(googleBillingResultReceiver);
                    finishBilling(resultCode);
                } else {
                    // A zero result clears the retry counters before the latch is released.
                    // unregisterReceiver here uses the Context passed to onReceive, which shadows
                    // the field.
                    lastTimeResult = -1;
                    serverErrorCount = 0;
                    webAPIErrorCount = 0;
                    finishBilling(resultCode);
                    context.unregisterReceiver(googleBillingResultReceiver);
                }
            }
        }
    };

    /**
     * 課金再通知APIのリクエストを行う.
     */
    @Deprecated
    private void postPurchaseNoticeRequest() {
        LogUtil.logDebug(TAG, "call postPurchaseNoticeRequest");
        // Reads back whatever receipt ReceiptUtil last persisted, so every timer-driven retry
        // resends the same receipt that the wallet variant wrote.
        ReceiptBean receipt = ReceiptUtil.readReceipt(context);
        new ServerRequest(context).postPurchaseNoticeRequest(receipt, purchaseNoticeListener);
    }

    /**
     * 課金再通知APIのリクエストを行う.(Google wallet専用).
     * @param type タイプ
     * @param authtoken  認証トークン
     * @param buyerId Buyer ID
     * @param pid PID
     * @param itemId アイテムID
     * @param productId プロダクトID
     * @param receipt レセプト
     * @param itemName アイテム名
     * @param currency 通貨記号
     * @param price 金額
     * @param startDate 開始日時
     */
    @Deprecated
    private void postPurchaseNoticeRequest(String type,
                                          String authtoken,
                                          String buyerId,
                                          String pid,
                                          String itemId,
                                          String productId,
                                          String receipt,
                                          String itemName,
                                          String currency,
                                          String price,
                                          String startDate
    ) {
        LogUtil.logDebug(TAG, "call postPurchaseNoticeRequest for GoogleWallet");
        ReceiptBean receiptBean = new ReceiptBean();
        receiptBean.setType(type);
        receiptBean.setAuthtoken(authtoken);
        receiptBean.setBuyerId(buyerId);
        receiptBean.setPid(pid);
        receiptBean.setItemId(itemId);
        receiptBean.setProductId(productId);
        receiptBean.setReceipt(receipt);
        receiptBean.setItemName(itemName);
        receiptBean.setCurrency(currency);
        receiptBean.setPrice(price);
        receiptBean.setStartDate(startDate);
        // The signature is always "1" on this path.
        receiptBean.setSignature("1");

        // The receipt is written before sending so that retries can re-read it and hasReceipt
        // reports true while the notice is outstanding.
        ReceiptUtil.writeReceipt(context, receiptBean);
        new ServerRequest(context)
            .postPurchaseNoticeRequest(
                receiptBean, purchaseNoticeListener);
    }

    /**
     * リトライタイマータスクを設定.
     */
    private void retryPurchaseNoticeRequest() {
        // Each retry gets its own Timer with zero delay, so the resend runs at once on that
        // timer's thread instead of inside the response callback.
        Timer timer = new Timer();
        TimerTask task =new TimerTask() {
            public void run() {
                postPurchaseNoticeRequest();
            }
        };
        timer.schedule(task, 0);
    }

    /**
     * ビリング処理終了.
     * @param resultCode 結果コード
     */
    private void finishBilling(int resultCode) {
        // resultCode is written before countDown, and the latch's happens-before guarantee lets
        // the thread blocked in await read it. doneBillingSignal must already have been created by
        // a flow; a second call on a released latch only overwrites resultCode.
        this.resultCode = resultCode;
        doneBillingSignal.countDown();
    }

    /**
     * 結果コードを変換する.
     * @param resultCode 結果コード
     * @return 変換後の結果コード文字列
     */
    public String convertResultCode(int resultCode) {
        // Any code missing from Const.RESULT_CODE_MAP is returned as "999".
        String returnCode = Const.RESULT_CODE_MAP.get(resultCode);
        if(returnCode == null) {
            LogUtil.logError(TAG, "Unknown (999) result code[999]");
            returnCode = "999";
        }

        return returnCode;
    }

    /**
     * インスタンスを取得する.
     * @param context コンテキスト
     * @return インスタンス
     */
    public static synchronized InAppBillingManager getInstance(Context context) {
        // Only the first caller's context is kept; later calls get the same instance whatever
        // context they pass.
        if (instance == null) {
            instance = new InAppBillingManager(context);
        }
        return instance;
    }

    /**
     * レシートの存在チェック.
     * @return true:レシートあり false:レシートなし
     */
    public boolean hasReceipt() {
        boolean result = true;
        ReceiptBean receipt = ReceiptUtil.readReceipt(context);
        // A receipt counts as present only when its purchase state is non-null. The bean from
        // readReceipt is dereferenced directly, so that call must never return null.
        if (receipt.getPurchaseState() == null) {
            result = false;
        }
        LogUtil.logDebug(TAG, "info: hasReceipt["+result+"]");
        return result;
    }

    /**
     * PurchaseStateが「購入」の場合だけtrueを返す.
     * @return true:レシートがあり、しかもPurchaseStateが「購入」(1)の場合
     */
    public boolean hasReceiptPurchaseStateAfter() {
        boolean result = false;
        ReceiptBean receipt = ReceiptUtil.readReceipt(context);
        // Comparing from the literal side means a null purchase state gives false instead of
        // throwing.
        if ("1".equals(receipt.getPurchaseState())) {
            result = true;
        }
        LogUtil.logDebug(TAG, "info: hasReceiptPurchaseStateAfter["+result+"]");
        return result;
    }

    /**
     * 購入処理を開始する.
     * @param type タイプ
     * @param authtoken 認証トークン
     * @param pid PID
     * @param itemId アイテムID
     * @param productId プロダクトID
     * @param buyerId BuyerID
     * @param startDate 開始日時
     * @return ビリング結果コード
     */
    public String startPurchase(String type,
                                String authtoken,
                                String pid,
                                String itemId,
                                String productId,
                                String buyerId,
                                String startDate) {
        LogUtil.logDebug(TAG, "call startPurchase");

        //課金排他チェック
        if (!checkLock()) {
            // For a rejected start, checkLockLimit returns true for the first rejections, and the
            // method simply returns 997. Once the limit is passed, checkLockLimit releases the
            // blocked flow, and this call also logs A003 to the server before returning 997.
            int error = 997;
            Log.d("billing_1507", "===== 課金排他エラー(消費型課金) =====");
            if(checkLockLimit()) {
                return convertResultCode(error);
            }
            ServerLogger.postLicenseDetailRequest(context, Const.SeqIab.A003, null, null);
            return convertResultCode(error);
        }

        // lockObject serialises whole flows. A caller that gets past checkLock while another flow
        // still holds the lock waits here until that flow returns.
        synchronized (lockObject) {
            mLockErrorCount = 0;
            resultCode = -1;

            //事前チェック
            if (!isValidParam(type,
                              authtoken,
                              pid,
                              itemId,
                              productId,
                              buyerId,
                              startDate)) {
                // Invalid parameters return before a new latch is made, so the previous, already
                // released latch stays in place and checkLock keeps allowing starts.
                int error = 997;
                ServerLogger.postLicenseDetailRequest(context, Const.SeqIab.A004, null, null);
                return convertResultCode(error);
            } else {
                ServerLogger.postLicenseDetailRequest(context, Const.SeqIab.A002, null, null);
            }
            //ビリング処理終了待ちシグネチャ作成
            doneBillingSignal = new CountDownLatch(1);

            //Google購入処理開始
            Intent googleIntent = new Intent(context, GooglePlayActivity.class);
            googleIntent.putExtra("type", type);
            googleIntent.putExtra("authtoken", authtoken);
            googleIntent.putExtra("pid", pid);
            googleIntent.putExtra("item_id", itemId);
            googleIntent.putExtra("product_id", productId);
            googleIntent.putExtra("buyer_id", buyerId);
            googleIntent.putExtra("start_date", startDate);

            mIsRunningGooglePlayActivity = true;

            startGoogleActivity(googleIntent);

            // Blocks until the receiver or checkLockLimit calls finishBilling. onReceive runs on
            // the main thread by default, so this must not be called from the main thread. If the
            // wait is interrupted, whatever resultCode holds (-1 unless already set) is converted.
            try {
                //通信処理完了待ち
                doneBillingSignal.await();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            mIsRunningGooglePlayActivity = false;
            //コード変換して返す
            return convertResultCode(resultCode);
        }
    }

    /**
     * Wallet notice flow. It skips checkLock and leaves mIsRunningGooglePlayActivity untouched. It
     * returns 997 for bad parameters and 996 when a stored receipt exists. Otherwise it resets the
     * retry state and waits for purchaseNoticeListener to finish.
     */
    @Deprecated
    public String startPurchaseNoticeForGoogleWallet(String type,
            String authtoken,
            String buyerId,
            String pid,
            String itemId,
            String productId,
            String receipt,
            String itemName,
            String currency,
            String price,
            String startDate) {
        LogUtil.logDebug(TAG, "call startPurchaseNoticeForGoogleWallet");

        synchronized (lockObject) {
            //事前チェック
            if (!isValidParam(type,
                    authtoken,
                    buyerId,
                    pid,
                    itemId,
                    productId,
                    receipt,
                    itemName,
                    currency,
                    price,
                    startDate)) {
                int error = 997;
                return convertResultCode(error);
            }

            //レシートがすでに存在するなら再通知処理中
            if (hasReceipt()) {
                int error = 996;
                return convertResultCode(error);
            }

            resultCode = -1;
            lastTimeResult= -1;
            serverErrorCount = 0;
            webAPIErrorCount= 0;
            //ビリング処理終了待ちシグネチャ作成
            doneBillingSignal = new CountDownLatch(1);

            //購入通知リクエスト送信
            postPurchaseNoticeRequest(type,
                    authtoken,
                    buyerId,
                    pid,
                    itemId,
                    productId,
                    receipt,
                    itemName,
                    currency,
                    price,
                    startDate);

            try {
                //通信処理完了待ち
                doneBillingSignal.await();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            //コード変換して返す
            return convertResultCode(resultCode);
        }
    }

    /**
     * 課金排他チェック.
     * 【true:課金可能、false:課金排他エラー】
     * @return 課金排他チェック結果
     */
    public boolean checkLock() {
        // A latch with a count above zero means a flow is still waiting. A null latch (no flow
        // yet) or a released one allows a new start.
        boolean result = true;
        if (doneBillingSignal != null) {
            if (doneBillingSignal.getCount() > 0) {
                Log.d("billing_1507","===== 課金排他エラー検出 =====");
                result = false;
            }
        }
        return result;
    }

    /**
     * 課金排他エラー上限チェック.
     * @return true:上限未満 false:上限超過（通信タスクを停止し、処理待ちを終了する）
     */
    private boolean checkLockLimit() {
        boolean result = true;

        if (!checkLock()) {
            // Because of the post-increment, with LOCK_ERROR_COUNT_MAX at 3 the first three
            // rejections see 0, 1 and 2 and return true. The fourth sees 3: it resets the count,
            // stops TaskManager tasks and releases the blocked flow with 997.
            if (mLockErrorCount++ >= LOCK_ERROR_COUNT_MAX) {
                Log.d("billing_1507", "===== 課金排他エラー上限超過 =====");
                mLockErrorCount = 0;
                TaskManager.stop();
                finishBilling(997);
                result = false;
            }
        }
        return result;
    }

    /**
     * 購入再通知処理を開始する.
     * @return ビリング結果コード
     */
    public String startPurchaseNotice() {
        LogUtil.logDebug(TAG, "call startPurchaseNotice");

        //課金排他チェック
        if (!checkLock()) {
            int error = 997;
            Log.d("billing_1507", "===== 課金排他エラー(購入再通知) =====");
            if(checkLockLimit()) {
                return convertResultCode(error);
            }
            ServerLogger.postLicenseDetailRequest(context, Const.SeqIab.A003, null, null);
            return convertResultCode(error);
        }

        synchronized (lockObject) {
            mLockErrorCount = 0;
            // resultCode starts at 0 here, unlike -1 in startPurchase, so a wait interrupted
            // before any result returns the conversion of 0.
            resultCode = 0;
            lastTimeResult= -1;
            serverErrorCount = 0;
            webAPIErrorCount= 0;
            //ビリング処理終了待ちシグネチャ作成
            doneBillingSignal = new CountDownLatch(1);

            //購入再通知処理開始
            mIsRunningGooglePlayActivity = true;
            Intent googleIntent = new Intent(context, GooglePlayActivity.class);
            // The activity is launched without extras, and its result comes back through the same
            // broadcast receiver used by startPurchase.
            startGoogleActivity(googleIntent);

            try {
                //通信処理完了待ち
                doneBillingSignal.await();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            LogUtil.logDebug(TAG, "end consume");

            mIsRunningGooglePlayActivity = false;
            //コード変換して返す
            return convertResultCode(resultCode);
        }
    }
}
