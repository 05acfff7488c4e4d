/*
 * Runs one Google Play in-app purchase, or a resend of a stored purchase notice, and reports each
 * step to a server and the final result by broadcast. execute picks the mode from the intent
 * extras, fills mParam, and sets up IabHelper, then queries the inventory. The inventory result
 * either launches the purchase flow or goes straight to purchaseNotice. A successful notice
 * response leads to consuming the item, after which the stored receipt is deleted. mParam,
 * mPurchaseFlag, mConsumeTargetPurchase and the receipt kept by ReceiptUtil carry state between
 * these async callbacks. When mShowFinishAlert is set, the screen stays open until an
 * ACTION_FINISH_BILLING broadcast shows the result dialog.
 */
package com.sellevia.smartaccess.inappbilling.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;

import com.android.lib.mcm.MCResource;
import com.android.lib.mcm.PurchaseNoticePollingUtil;
import com.sellevia.smartaccess.inappbilling.BillingObserverThread;
import com.sellevia.smartaccess.inappbilling.Const;
import com.sellevia.smartaccess.inappbilling.bean.ReceiptBean;
import com.sellevia.smartaccess.inappbilling.chef_station.ServerLogger;
import com.sellevia.smartaccess.inappbilling.chef_station.ServerRequest;
import com.sellevia.smartaccess.inappbilling.util.IabHelper;
import com.sellevia.smartaccess.inappbilling.util.IabRestoreHelper;
import com.sellevia.smartaccess.inappbilling.util.IabResult;
import com.sellevia.smartaccess.inappbilling.util.Inventory;
import com.sellevia.smartaccess.inappbilling.util.LogUtil;
import com.sellevia.smartaccess.inappbilling.util.Purchase;
import com.sellevia.smartaccess.inappbilling.util.ReceiptUtil;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import jp.chef_station.chef_station.fw.server.AbstractHttpAccessTask;
import jp.chef_station.chef_station.server.bean.responce.LicenseDetailResponseBean;
import jp.chef_station.chef_station.server.bean.responce.PurchaseNoticeResponseBean;

import org.json.JSONException;

/**
 * google play課金用のActivityクラス。
 * 
 */
public class GooglePlayActivity extends Activity {

    /** Tag名 */
    public static final String TAG = "GooglePlayActivity";

    /** 結果取得用リクエストコード */
    public static final int REQUEST_CODE = 10001;

    /** ペイロード */
    public static final String DEVELOPER_PAYLOAD = "consumption-billeing";

    /** キー(プロセス停止)broadcast用 */
    public static final String KEY_ON_DESTROY = GooglePlayActivity.class.getName()
            + ".on_destroy";

    /** キー(サーバーからの停止フラグ)broadcast用 */
    public static final String KEY_STOP_BILLING_FLAG = GooglePlayActivity.class.getName()
            + ".stop_billing_flag";

    /** 課金処理Activity停止用Action */
    public static final String ACTION_FINISH_BILLING = GooglePlayActivity.class.getName()
            + ".action_finish_billing";

    /** キー(課金処理リザルトコード)broadcast用 */
    public static final String KEY_BILLING_RESULT = GooglePlayActivity.class.getName()
            + ".billing_result";

    /** キー(購入再通知ポーリングからの呼び出し)intent用 */
    public static final String KEY_BILLING_POLLING = GooglePlayActivity.class.getName()
            + ".billing_polling";

    /** 本物の購入(自動課金含む)の時はTrue、購入再通知時はfalse */
    private boolean mPurchaseFlag = false;

    /** 課金用ヘルパークラス */
    private IabHelper mBillingHelper;

    /** Activity finish時のダイアログ表示有無 */
    private boolean mShowFinishAlert = false;

    /** 課金ダイアログインスタンス */
    private AlertDialog mBillingAlertDialog = null;

    /** 課金ダイアログテーマスタイル */
    private int mBillingAlertDialogStyle = android.R.style.Theme_Holo_Light_Dialog;

    /** 他からのインテントを保持する */
    private Intent oldIntent = null;
    
    /**
     * Registered in execute and unregistered in finishExecute. A true KEY_STOP_BILLING_FLAG closes
     * the screen with no dialog. Otherwise the KEY_BILLING_RESULT string picks the result dialog.
     * This is the only way a screen kept open by mShowFinishAlert gets closed.
     */
    private final BroadcastReceiver mfinishBillingReceiver = new BroadcastReceiver() {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            
            String action = intent.getAction();
            if (action.equals(ACTION_FINISH_BILLING)) {
                
                // The flag defaults to false, so a broadcast without this extra always goes to the
                // dialog branch.
                boolean isReboot = intent.getBooleanExtra(KEY_STOP_BILLING_FLAG,
                        false);
                if (isReboot) {
                    // The isFinishing check stops a second stop broadcast from unregistering and
                    // finishing again, and from restarting polling twice.
                    if (!isFinishing()) {
                        // 不要なダイアログ表示を防ぐ
                        finishExecute();
                        
                        // Restarts the notice polling that execute stopped, because this screen
                        // will no longer carry the notice to its end.
                        PurchaseNoticePollingUtil.startPolling(getApplicationContext());
                        
                        // 製品モデル情報（Request ID:CN-1403）
                        ServerLogger.postLicenseDetailRequest(context, Const.SeqIab.Abort,
                                "reboot mws abort", null);
                    }
                } else {
                    // May be null or empty; showFinishBillingDialog then compares an empty string,
                    // which counts as a failure.
                    String billingResult = intent.getStringExtra(KEY_BILLING_RESULT);
                    showFinishBillingDialog(billingResult);
                }
            }
        }
        
    };
    
    /** サーバーエラー回数 */
    private int serverErrorCount = 0;

    // C-1121
    /** 前回のWeb-APIエラーステータス */
    private int lastTimeResult = -1;
    
    // C-1121
    /** Web-APIエラー回数 */
    private int webAPIErrorCount = 0;

    /** 購入再通知対象Purchase */
    private Purchase mConsumeTargetPurchase = null;

    /** パラメタ格納用マップ */
    private HashMap<String, String> mParam = new HashMap<String, String>();

    /**
     * SetUp終了後の所有商品情報取得コールバック。
     */
    private final IabHelper.QueryInventoryFinishedListener mGotInventorytForSetupListener = new IabHelper.QueryInventoryFinishedListener() {

        // Runs after setup has queried the inventory for the mParam product_id. It picks one of
        // four paths: resend an owned purchase, resend a stored purchased receipt, start a new
        // purchase, or discard a stale notice.
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {

            LogUtil.logDebug(TAG, "call onQueryInventoryFinished (setup)");
            // 製品モデル情報（Request ID:CN-1403）
            ServerLogger.postLicenseDetailRequest(getApplicationContext(), Const.SeqIab.D002,
                    String.valueOf(result.getResponse()), null);

            // 失敗した場合は終了する
            if (result.isFailure()) {
                LogUtil.logError(TAG, "Failed: query inventory[" + result + "]");
                // 製品モデル情報（Request ID:CN-1403）
                ServerLogger.postLicenseDetailRequest(getApplicationContext(), Const.SeqIab.D003,
                        String.valueOf(result.getResponse()), null);
                // The raw response is forwarded with the Google Play flag set. mShowFinishAlert is
                // still false here, so finish also closes the screen.
                finish(result.getResponse(), true);

            } else {

                // The stored receipt is read in both modes, because the purchaseState "1" branch
                // below depends on it even during a new purchase.
                ReceiptBean bean = ReceiptUtil.readReceipt(getApplicationContext());
                String purchaseProductID = bean.getProductId();
                
                // A new purchase checks the product from the caller's intent, and a notice checks
                // the product in the stored receipt. The value assigned above is overwritten
                // either way.
                if (mPurchaseFlag == true) {
                    purchaseProductID = mParam.get("product_id");
                } else {
                    purchaseProductID = bean.getProductId();
                }
                
                // An owned item for this product is an earlier purchase that was never consumed.
                // It is resent instead of bought again, even when the caller asked for a new
                // purchase.
                if (inventory.hasPurchase(purchaseProductID)) {
                    Log.d("billing_1507", "===== 購入開始前に購入済みアイテム発見 =====");
                    // 製品モデル情報（Request ID:CN-1403）
                    ServerLogger.postLicenseDetailRequest(getApplicationContext(), Const.SeqIab.D004,
                            String.valueOf(result.getResponse()), null);
                    // Inventoryチェックで購入済みアイテムが発見された場合、
                    // 購入再通知の状態に落とす
                    Purchase purchase = inventory.getPurchase(purchaseProductID);
                    purchaseNotice(purchase);

                } else if (TextUtils.equals(bean.getPurchaseState(), "1")) {
                    // Nothing is owned, but the stored receipt says purchased.
                    // purchaseNotice(null) posts that stored receipt, and the response handler
                    // later rebuilds a Purchase from its receipt and signature, or drops the
                    // receipt when they are missing.
                    Log.d("billing_1507", "===== 未消費アイテムはないが、未送信レシート：購入済み =====");

                    // 製品モデル情報（Request ID:CN-1403）
                    ServerLogger.postLicenseDetailRequest(getApplicationContext(), Const.SeqIab.D005,
                            String.valueOf(result.getResponse()), null);

                    purchaseNotice(null);

                } else {

                    // Reached only when nothing is owned and the stored state is not "1".
                    if (mPurchaseFlag == true) {
                        Log.d("billing_1507", "===== 購入開始 =====");
                        // 製品モデル情報（Request ID:CN-1403）
                        ServerLogger.postLicenseDetailRequest(getApplicationContext(), Const.SeqIab.E001,
                                null, null);

                        // チェックを通った = 購入前なので、情報を保存
                        mParam.put("purchase_state", "0");
                        // Writes a receipt with purchase_state "0" and no receipt or signature
                        // before the flow starts. onDestroy looks for this "0" to ask Google Play
                        // whether the purchase went through after all.
                        saveReceipt(null);
                        // 製品モデル情報（Request ID:CN-1403）
                        ServerLogger.postLicenseDetailRequest(getApplicationContext(), Const.SeqIab.E002,
                                null, null);

                        // 購入画面へ
                        if (checkBillingHelper() && IabHelper.parseReceiptInfo(result, purchaseProductID,
                                mParam)) {
                            // Reached only when the helper still exists and
                            // IabHelper.parseReceiptInfo accepts the result for this product and
                            // mParam. Otherwise this callback ends without calling finish.
                            mBillingHelper.launchPurchaseFlow(GooglePlayActivity.this,
                                    purchaseProductID, REQUEST_CODE, mPurchaseFinishedListener,
                                    DEVELOPER_PAYLOAD);
                        }

                    } else {
                        Log.d("billing_1507",
                                "===== 購入前に処理をキャンセルした場合を想定 =====");
                        // 製品モデル情報（Request ID:CN-1403）
                        ServerLogger.postLicenseDetailRequest(getApplicationContext(), Const.SeqIab.D006,
                                String.valueOf(result.getResponse()), null);

                        // ダイアログ表示を行わずリトライ通知を破棄し、Activityを終了
                        ReceiptUtil.deleteReceipt(GooglePlayActivity.this);
                        // 製品モデル情報（Request ID:CN-1403）
                        ServerLogger.postLicenseDetailRequest(getApplicationContext(), Const.SeqIab.D007,
                                String.valueOf(result.getResponse()), null);

                        // A notice with nothing owned and no purchased receipt is discarded. 999
                        // is reported as a non-Google code, and with mShowFinishAlert false the
                        // screen closes without a dialog.
                        finish(999, false);
                    }
                }
            }
        }
    };

    /**
     * 課金画面表示後のコールバック。
     */
    private final IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener =

    new IabHelper.OnIabPurchaseFinishedListener() {

        // Receives the outcome of launchPurchaseFlow. Every failure first decides what happens to
        // the stored receipt, then ends through finish with the Google code. Success moves on to
        // purchaseNotice.
        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {

            LogUtil.logDebug(TAG, "call onIabPurchaseFinished");

            Log.d("billing_1507",
                    "purchase[" + result + "]" + result.getResponse());

            // 製品モデル情報（Request ID:CN-1403）
            ServerLogger.postLicenseDetailRequest(getApplicationContext(), Const.SeqIab.E003,
                    String.valueOf(result.getResponse()), null);

            // A response of -1003 is left out of failure handling even when isFailure is true. It
            // continues to purchaseNotice with the returned purchase, exactly like a success.
            if (result.isFailure() && result.getResponse() != -1003) {
                // 失敗時の処理
                LogUtil.logError(TAG, "Failed: purchase[" + result + "]");
                // Codes 6 and 2 only log, keeping the state "0" receipt written before launch.
                // Code 9 rewrites that receipt with state "2", and any other failure code deletes
                // it.
                if (result.getResponse() == 6) {
                    // 製品モデル情報（Request ID:CN-1403）
                    ServerLogger.postLicenseDetailRequest(getApplicationContext(), Const.SeqIab.E008,
                            String.valueOf(result.getResponse()), null);
                } else if (result.getResponse() == 9) {
                    // Marks the receipt with state "2" and records the returned purchase through
                    // ReceiptUtil.writePurchase. saveReceipt(null) itself stores no receipt or
                    // signature fields.
                    mParam.put("purchase_state", "2");

                    // 購入済み情報を即書き出し
                    ReceiptUtil.writePurchase(GooglePlayActivity.this, purchase);

                    // 暫定的にここで一枚保存しておく
                    saveReceipt(null);

                } else if (result.getResponse() == 2) {
                    // 製品モデル情報（Request ID:CN-1403）
                    ServerLogger.postLicenseDetailRequest(getApplicationContext(), Const.SeqIab.E005,
                            String.valueOf(result.getResponse()), null);
                    
                } else {
                    // 製品モデル情報（Request ID:CN-1403）
                    ServerLogger.postLicenseDetailRequest(getApplicationContext(), Const.SeqIab.E006,
                            String.valueOf(result.getResponse()), null);
                    
                    ReceiptUtil.deleteReceipt(GooglePlayActivity.this);
                    // 製品モデル情報（Request ID:CN-1403）
                    ServerLogger.postLicenseDetailRequest(getApplicationContext(), Const.SeqIab.E007,
                            String.valueOf(result.getResponse()), null);
                }

                // mShowFinishAlert is still false on this path, so finish closes the screen right
                // after the broadcast.
                finish(result.getResponse(), true);

                return;
            }

            // 成功時の処理
            // 製品モデル情報（Request ID:CN-1403）
            ServerLogger.postLicenseDetailRequest(getApplicationContext(), Const.SeqIab.E004,
                    String.valueOf(result.getResponse()), null);
            // purchaseNotice saves this purchase's JSON and signature and keeps it as the consume
            // target.
            purchaseNotice(purchase);

        }
    };

    /**
     * アイテム消費後のコールバック。
     */
    private final IabHelper.OnConsumeFinishedListener mConsumeFinishedListener =

    new IabHelper.OnConsumeFinishedListener() {

        // Receives the consume result for mConsumeTargetPurchase. Only success or code 8 deletes
        // the stored receipt; a failure keeps it so a later notice can try again.
        @Override
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            LogUtil.logDebug(TAG, "call onConsumeFinished");

            int resultCode = result.getResponse();

            if (result.isSuccess() || resultCode == 8) {

                Log.d("billing_1507", "===== 消費成功 ===== : " + purchase);
                LogUtil.logDebug(TAG, "Successful: consume");

                // 製品モデル情報（Request ID:CN-1403）
                ServerLogger.postLicenseDetailRequest(getApplicationContext(), Const.SeqIab.G002,
                        null, null);

                // すべての処理完了後に、Receiptを削除する
                ReceiptUtil.deleteReceipt(getApplicationContext());
                
                // Code 8 is counted as success and rewritten to 0, so both cases report 0 through
                // finish.
                if (resultCode == 8) {
                    // 製品モデル情報（Request ID:CN-1403）
                    ServerLogger.postLicenseDetailRequest(getApplicationContext(), Const.SeqIab.G004,
                            String.valueOf(resultCode), null);

                    resultCode = 0;
                }

                // 製品モデル情報（Request ID:CN-1403）
                ServerLogger.postLicenseDetailRequest(getApplicationContext(), Const.SeqIab.J001,
                        null, null);

            } else {
                // 消費失敗時の処理
                ServerLogger.postLicenseDetailRequest(getApplicationContext(), Const.SeqIab.G003,
                        String.valueOf(resultCode), null);
                Log.d("billing_1507", "===== 消費失敗 ===== : " + purchase);
                LogUtil.logError(TAG, "Failed: consume[" + result + "]");
            }

            // Set before finish so the screen stays open after the broadcast. It closes only when
            // ACTION_FINISH_BILLING reaches mfinishBillingReceiver and the result dialog is
            // handled.
            mShowFinishAlert = true;
            finish(resultCode, true);
        }
    };

    /**
     * 製品モデル情報登録応答取得コールバック。
     */
    private final AbstractHttpAccessTask.ServerRequestTaskCallback<LicenseDetailResponseBean> licenseDetailListener =

    new AbstractHttpAccessTask.ServerRequestTaskCallback<LicenseDetailResponseBean>() {

        @Override
        public void onPreExecute() {

        }

        // Only logs the server's answer. A non-200 HTTP status is logged as an error and changes
        // no state.
        @Override
        public void onPostExecute(LicenseDetailResponseBean bean) {
            LogUtil.logDebug(TAG, "response info CN-1403");
            LogUtil.logDebug(TAG, "info: ServerStatus[" + bean.getServerStatus() + "]");
            LogUtil.logDebug(TAG, "info: Error[" + bean.getError() + "]");
            LogUtil.logDebug(TAG, "info: Status[" + bean.getStatus() + "]");

            if (bean.getServerStatus() != 200) {
                LogUtil.logError(TAG, "Failed: Chef-Station No Responce Http-Status["
                        + bean.getServerStatus() + "]");
            }
        }

    };

    /**
     * 購入再通知応答取得コールバック。
     */
    private final AbstractHttpAccessTask.ServerRequestTaskCallback<PurchaseNoticeResponseBean> purchaseNoticeListener =

    new AbstractHttpAccessTask.ServerRequestTaskCallback<PurchaseNoticeResponseBean>() {

        @Override
        public void onPreExecute() {
        }

        // Handles the purchase notice response. A 200 with status 0 or 1 leads to consuming the
        // item. Any other 200 status, or a non-200 HTTP status, is retried at once, with separate
        // counters deciding when to give up.
        @Override
        public void onPostExecute(PurchaseNoticeResponseBean bean) {
            LogUtil.logDebug(TAG, "response info CN-1121");
            LogUtil.logDebug(TAG, "info: ServerStatus[" + bean.getServerStatus() + "]");
            LogUtil.logDebug(TAG, "info: Error[" + bean.getError() + "]");
            LogUtil.logDebug(TAG, "info: Status[" + bean.getStatus() + "]");
            LogUtil.logDebug(TAG, "info: PurchaseDate[" + bean.getPurchaseDate() + "]");

            if (bean.getServerStatus() == 200) {

                int status = bean.getStatus();
                switch (status) {
                // case 0 has no break, so status 0 and status 1 run the same code.
                case 0:
                    // 成功
                case 1:
                    // 購入済み
                    // 製品モデル情報（Request ID:CN-1403）
                    ServerLogger.postLicenseDetailRequest(getApplicationContext(),
                            Const.SeqIab.F002,
                            String.valueOf(status), null);
                    ReceiptBean bean2 = ReceiptUtil.readReceipt(getApplicationContext());
                    
                    // If there is no Purchase from inventory or the flow, and no stored receipt or
                    // signature, nothing can be consumed. The receipt is deleted and 0 is
                    // reported, while the screen waits for the finish broadcast.
                    if(mConsumeTargetPurchase == null && (bean2.getReceipt() == null || bean2.getSignature() == null)) {
                        // 製品モデル情報（Request ID:CN-1403）
                        ServerLogger.postLicenseDetailRequest(getApplicationContext(),
                                Const.SeqIab.F007,
                                String.valueOf(status), null);

                        ReceiptUtil.deleteReceipt(getApplicationContext());
                        mShowFinishAlert = true;
                        
                        // 製品モデル情報（Request ID:CN-1403）
                        ServerLogger.postLicenseDetailRequest(getApplicationContext(),
                                Const.SeqIab.J002,
                                null, null);
                        finish(0, true);
                    } else {
                        // いつもの流れ
                        try {

                            // A Purchase is rebuilt from the saved JSON and signature only in the
                            // stored-receipt case. A JSONException from the constructor is caught
                            // below and only printed.
                            if (mConsumeTargetPurchase == null) {
                                mConsumeTargetPurchase = new Purchase(
                                        "inapp",
                                        bean2.getReceipt(),
                                        bean2.getSignature(),
                                        DEVELOPER_PAYLOAD);
                            }

                            Log.d("billing_1507",
                                    "===== 消費処理開始 ===== : " + mConsumeTargetPurchase);
                            // consumeAsync starts on the UI thread and only while the screen is
                            // not finishing. The helper may have been disposed by then, which
                            // checkBillingHelper catches.
                            runOnUiThreadWithActive(new Runnable() {

                                @Override
                                public void run() {
                                    if (!checkBillingHelper()) {
                                        return;
                                    }

                                    // 製品モデル情報（Request ID:CN-1403）
                                    ServerLogger.postLicenseDetailRequest(getApplicationContext(),
                                            Const.SeqIab.G001, null,
                                            null);
                                    mBillingHelper.consumeAsync(mConsumeTargetPurchase,
                                            mConsumeFinishedListener);

                                }
                            });

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    
                    break;
                // The server did answer, so the HTTP error counter is reset before repeated
                // identical statuses are counted.
                default:

                    // 非同期処理中に、サーバーステータスをリセット
                    serverErrorCount = 0;

                    // Three identical statuses in a row trigger error handling. For status 5, the
                    // first response sets lastTimeResult to 5 and the count to 1, and the second
                    // raises the count to 2. The third reaches 3, resets the count to 0 and calls
                    // handlePurchaseNoticeWebApiError(5). A different status in between restarts
                    // the count at 1.
                    if (lastTimeResult == status) {
                        if (++webAPIErrorCount == 3) {
                            webAPIErrorCount = 0;
                            LogUtil.logError(TAG, "failed: Request CN-1121[" + status + "]");
                            // 同じエラーが3回続いた場合はエラー処理を行う
                            handlePurchaseNoticeWebApiError(status);
                            // The return skips retryPurchaseNoticeRequest, which ends the retry
                            // loop.
                            return;
                        }
                    }else {
                        lastTimeResult = status;
                        webAPIErrorCount = 1;
                    }

                    retryPurchaseNoticeRequest();
                    break;
                }

            } else {

                // Three non-200 responses in a row end the notice with 998 as a non-Google code,
                // and mShowFinishAlert keeps the screen open for the result dialog. The stored
                // receipt is not deleted on this path.
                if (++serverErrorCount == 3) {
                    serverErrorCount = 0;
                    // 3回連続エラーの場合は終了する
                    // 製品モデル情報（Request ID:CN-1403）
                    ServerLogger.postLicenseDetailRequest(getApplicationContext(), Const.SeqIab.F003,
                            String.valueOf(bean.getServerStatus()), null);
                    mShowFinishAlert = true;
                    finish(998, false);
                    return;
                }

                // 非同期処理中に、IAB側のサーバーステータスをリセット
                lastTimeResult = -1;
                webAPIErrorCount = 0;

                // ステータスエラーは1, 2回程度、リトライする
                retryPurchaseNoticeRequest();
            }
        }
    };

    /**
     * 新しいIntentを受け取った際の処理。
     */
    @Override
    protected void onNewIntent(android.content.Intent intent) {
        Log.d("billing_1507", "GooglePlayActivity:onNewIntent");
        super.onNewIntent(intent);
        // ポーリングからのIntentにはBILLING_POLLINGがついている
        boolean isPolling = intent.getBooleanExtra(KEY_BILLING_POLLING, false);
        // Intents from polling are ignored while this screen runs. Any other intent restarts the
        // whole process with its own extras, after clearParametar has disposed the helper and
        // emptied mParam.
        if (isPolling) {

            // 購入再通知以外は何もしない(念のため)
            Log.d("billing_1511", "GooglePlayActivity#execute : no retry");
        } else {
            Log.d("billing_1511", "GooglePlayActivity#execute : retry");
            // 保持していたインテントをクリアしておく。
            clearParametar();
            // 新しいintentに対して処理を行う
            execute(intent);
        }
    };

    /**
     * onCreate.
     * 
     * @param savedInstanceState savedInstanceState
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Debug logging in LogUtil is switched on for every run.
        LogUtil.setEnableDebug(true);
        LogUtil.logDebug(TAG, "call onCreate");
        Log.d("billing_1507", "GooglePlayActivity:onCreate");
        super.onCreate(savedInstanceState);


        // Processing starts from the launching intent; onNewIntent calls execute again for later
        // intents.
        execute(getIntent());

    }

    /** 処理を起動する */
    private void execute(Intent _oldIntent) {

        // BillingObserverThreadの初期化を行う
        BillingObserverThread.init(getApplicationContext());

        // 購入再通知ポーリング処理を停止する
        PurchaseNoticePollingUtil.stopPolling(this);
        // Kept so that clearParametar can strip the purchase extras from this intent later.
        this.oldIntent = _oldIntent;

        // Posts a start record. Its callback forwards the response to licenseDetailListener, then
        // posts B002 for HTTP 200 or B003 otherwise, passing the response bean along.
        ServerLogger.postLicenseDetailRequest(this, Const.SeqIab.B001,
                null, null, null, new AbstractHttpAccessTask.ServerRequestTaskCallback<LicenseDetailResponseBean>() {

                    @Override
                    public void onPreExecute() {
                        // 製品モデル情報（Request ID:CN-1403）本体送信のコールバック
                        licenseDetailListener.onPreExecute();
                    }

                    @Override
                    public void onPostExecute(LicenseDetailResponseBean bean) {
                        // 製品モデル情報（Request ID:CN-1403）本体送信のコールバック
                        licenseDetailListener.onPostExecute(bean);

                        Const.SeqIab seq = Const.SeqIab.B002;
                        if (bean.getServerStatus() != 200) {
                            seq = Const.SeqIab.B003;
                        }

                        // 製品モデル情報連携(登録)のコールバックであることを設定。
                        ServerLogger.postLicenseDetailRequest(getApplicationContext(),
                                seq, bean, null, null, null);

                    }

                });

        // intentから、パラメタを抜き取り
        String type = _oldIntent.getStringExtra("type");
        String authtoken = _oldIntent.getStringExtra("authtoken");
        String pid = _oldIntent.getStringExtra("pid");
        String itemId = _oldIntent.getStringExtra("item_id");
        String productId = _oldIntent.getStringExtra("product_id");
        String buyerId = _oldIntent.getStringExtra("buyer_id");
        String startDate = _oldIntent.getStringExtra("start_date");

        // broadcastで受け取った課金処理完了をうけてFinishさせるための
        // BroadcastReceiver初期化
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_FINISH_BILLING);
        // Registered on every execute call. finishExecute unregisters it and only prints the
        // exception if it was already removed.
        registerReceiver(mfinishBillingReceiver, intentFilter);

        // 課金実施か、購入再通知かの判定
        if ((type != null) && (authtoken != null) && (itemId != null) && (productId != null)) {
            // A purchase needs type, authtoken, item_id and product_id; pid, buyer_id and
            // start_date may be null. If any of the four is missing, the run becomes a notice for
            // the stored receipt.
            mPurchaseFlag = true;
        } else {
            mPurchaseFlag = false;
        }

        // 初期化
        BillingObserverThread.prepareObserver(getApplicationContext(),
                mPurchaseFlag ? Const.SeqType.consumption_billing
                        : Const.SeqType.purchase_notice);
        setContentView(MCResource.layout.googleplaymain);
        
        // 前回のRecipt書き出しデータを読み込み
        ReceiptBean bean = ReceiptUtil.readReceipt(GooglePlayActivity.this);
        
        
        // BillingHelperが実行中の際でも変数を使うため、先に、Hashに格納
        if (mPurchaseFlag == true) {
            // intentから持ってきたものを使う
            Log.d("billing_1507", "GooglePlayActivity:execute(課金実施)");
            // In purchase mode, mParam comes from the intent alone. item_name, currency and price
            // are never put in this mode, so saveReceipt passes null for them.
            mParam.put("type", type);
            mParam.put("authtoken", authtoken);
            mParam.put("pid", pid);
            mParam.put("item_id", itemId);
            mParam.put("product_id", productId);
            mParam.put("buyer_id", buyerId);
            mParam.put("start_date", startDate);

        } else {
            // 購入再通知として処理する
            showProcessDialog(MCResource.string.billing_dialog_msg_retry);
            
            // 保存している情報を設定
            Log.d("billing_1507",
                    "GooglePlayActivity:execute(購入再通知)");
            // In notice mode, every value comes from the stored receipt read above. The remaining
            // receipt fields are copied after setup succeeds.
            mParam.put("type", bean.getType());
            mParam.put("authtoken", bean.getAuthtoken());
            mParam.put("pid", bean.getPid());
            mParam.put("item_id", bean.getItemId());
            mParam.put("product_id", bean.getProductId());
            mParam.put("buyer_id", bean.getBuyerId());
            mParam.put("start_date", bean.getStartDate());
        }

        // 製品モデル情報（Request ID:CN-1403）
        ServerLogger.postLicenseDetailRequest(getApplicationContext(), Const.SeqIab.C001,
                null, null);

        // ヘルパークラスの設置
        mBillingHelper = new IabHelper(this, null);
        mBillingHelper.setEnableSecurity(false);
        mBillingHelper.enableDebugLogging(true);

        Log.d("billing_1507", "===== セットアップ開始 =====");
        // ヘルパークラスのセットアップ
        mBillingHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {

            @Override
            public void onIabSetupFinished(IabResult result) {
                LogUtil.logDebug(TAG, "call OnIabSetupFinishedListener.onIabSetupFinished");
                // 製品モデル情報（Request ID:CN-1403）
                ServerLogger.postLicenseDetailRequest(getApplicationContext(), Const.SeqIab.C002,
                        String.valueOf(result.getResponse()), null);

                // A failed setup ends with the Google code. mShowFinishAlert is false at this
                // point, so the screen closes.
                if (!result.isSuccess()) {
                    // 失敗したら終了
                    LogUtil.logError(TAG, "Failed: setup in-app billing[" + result + "]");
                    // 製品モデル情報（Request ID:CN-1403）
                    ServerLogger.postLicenseDetailRequest(getApplicationContext(), Const.SeqIab.C004,
                            String.valueOf(result.getResponse()), null);
                    finish(result.getResponse(), true);
                    return;
                } else {
                    // 製品モデル情報（Request ID:CN-1403）
                    ServerLogger.postLicenseDetailRequest(getApplicationContext(), Const.SeqIab.C003,
                            null, null);
                }

                if (mPurchaseFlag) {
                    
                    String PRODUCT_ID = mParam.get("product_id");
                    // The helper can already be null if clearParametar or onDestroy ran before
                    // setup finished. In that case, the error code and Google flag stored in
                    // mParam under the IabRestoreHelper keys are parsed and reported.
                    if (!checkBillingHelper()) {
                        // 製品モデル情報（Request ID:CN-1403）
                        ServerLogger.postLicenseDetailRequest(getApplicationContext(), Const.SeqIab.C005,
                                mParam.get(IabRestoreHelper.KEY_RECEIPT_ERROR), null);

                        finish(Integer.parseInt(mParam.get(IabRestoreHelper.KEY_RECEIPT_ERROR)),
                                Boolean.parseBoolean(mParam.get(IabRestoreHelper.KEY_IS_GOOGLE_ERROR)));
                        return;
                    }
                } else {
                    //購入再通知時はRecipt情報を原本に設定
                    mParam.put("item_name", bean.getItemName());
                    // Copying these fields, including purchase_state, means later saveReceipt
                    // calls rewrite the stored receipt unchanged apart from what they alter.
                    mParam.put("currency", bean.getCurrency());
                    mParam.put("price", bean.getPrice());
                    mParam.put("purchase_state", bean.getPurchaseState());
                }

                // 製品モデル情報（Request ID:CN-1403）
                ServerLogger.postLicenseDetailRequest(getApplicationContext(), Const.SeqIab.D001,
                        null, null);

                Log.d("billing_1507", "execute:mParams:" + mParam);
                Log.d("billing_1507", "===== 課金アイテム情報取得開始 =====");

                // Checked again because the helper may have been nulled meanwhile. The query
                // covers only the mParam product, and its result goes to
                // mGotInventorytForSetupListener.
                if (!checkBillingHelper()) {
                    return;
                }
                mBillingHelper.queryInventoryAsync(mParam.get("product_id"),
                        mGotInventorytForSetupListener);

            }
        });

    }

    /** 消費前のレシート保存、もしくは、消費（購入再通知）の実行処理 */
    private void purchaseNotice(Purchase purchase) {

        // The progress dialog replaces any dialog already shown; mPurchaseFlag only picks its
        // message.
        if (mPurchaseFlag) {
            showProcessDialog(MCResource.string.billing_dialog_msg_process);
        } else {
            showProcessDialog(MCResource.string.billing_dialog_msg_retry);
        }

        // With a Purchase, state "1" plus its JSON and signature are saved, and it becomes the
        // consume target. With null, the receipt already stored is sent as is. saveReceipt must
        // run before postPurchaseNoticeRequest, because the request reads the stored receipt, not
        // mParam.
        if (purchase != null) {
            // 購入完了してるのでフラグを1に
            mParam.put("purchase_state", "1");
            // 現在保持する分のrecipt / signature もセットで保存
            saveReceipt(purchase);
            mConsumeTargetPurchase = purchase;
        }

        // サーバーへの購入再通知処理
        // 製品モデル情報（Request ID:CN-1403）
        ServerLogger.postLicenseDetailRequest(getApplicationContext(), Const.SeqIab.F001, null,
                null);
        postPurchaseNoticeRequest();
    }

    /**
     * onStop.
     */
    @Override
    protected void onStop() {
        super.onStop();
        Log.d("billing_1511", "GooglePlayActivity:onStop");
        // While the screen is hidden but not finishing, polling is restarted. onStart stops it
        // again, so polling runs only while this screen is out of view.
        if(!isFinishing()){
            PurchaseNoticePollingUtil.startPolling(getApplicationContext());
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.d("billing_1511", "GooglePlayActivity:onStart");
        // Undoes the polling started in onStop when the screen comes back.
        PurchaseNoticePollingUtil.stopPolling(this);
    }

    /**
     * onDestroy.
     */
    @Override
    public void onDestroy() {
        // On every destroy, 999 is broadcast as a non-Google code. Then polling is restarted and
        // finishExecute unregisters the receiver and closes.
        LogUtil.logDebug(TAG, "call onDestroy");
        super.onDestroy();
        Log.d("billing_1507", "no.1GooglePlayActivity:onDestory");
        // 強制終了時のリザルトコード
        finish(Integer.parseInt("999"), false);

        PurchaseNoticePollingUtil.startPolling(getApplicationContext());

        finishExecute();

        if (mBillingHelper != null) {
            // State "0" means a purchase flow was launched and never resolved. queryPurchases is
            // asked for the outcome, and a purchase in state 0 is saved as "1" with its receipt
            // and kept as the consume target.
            if ("0".equals(mParam.get("purchase_state"))) {

                mBillingHelper.queryPurchases(new IabHelper.OnIabPurchaseFinishedListener() {

                    @Override
                    public void onIabPurchaseFinished(IabResult result, Purchase purchase) {

                        Log.d("billing_1511", "###GooglePlayActivity:purchase"
                                + purchase);
                        if (result.isSuccess()) {
                            // アイテム更新完了
                            if (purchase.getPurchaseState() == 0) {
                                mParam.put("purchase_state", "1");
                                saveReceipt(purchase);
                                mConsumeTargetPurchase = purchase;
                            }
                        }
                    }
                });
            }
            // The helper is disposed and nulled here, so checkBillingHelper turns later callbacks
            // into no-ops.
            mBillingHelper.dispose();
            mBillingHelper = null;
        }

    };

    /**
     * dispatchKeyEvent.
     * 
     * @param event event
     * @return ret
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Back-key presses are consumed, so the user cannot leave while a purchase or notice is
        // running; other keys pass on.
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            // バックキーは完全無視
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    /** ペイロードチェック */
    private boolean verifyDeveloperPayload(Purchase p) {
        // Compares against the fixed DEVELOPER_PAYLOAD; a null payload gives false.
        return DEVELOPER_PAYLOAD.equals(p.getDeveloperPayload());
    }

    /**
     * 現在の情報を書き出す
     */
    private void saveReceipt(Purchase purchase) {

        // Builds the whole ReceiptBean from mParam on every call, so missing keys are written as
        // null. Receipt and signature are set only when a Purchase is given.
        LogUtil.logDebug(TAG, "call saveReceipt");
        // ワークホルダーに書き出し

        ReceiptBean bean = new ReceiptBean();
        bean.setType(mParam.get("type"));
        bean.setAuthtoken(mParam.get("authtoken"));
        bean.setPid(mParam.get("pid"));
        bean.setItemId(mParam.get("item_id"));
        bean.setProductId(mParam.get("product_id"));
        if (purchase != null) {
            bean.setReceipt(purchase.getOriginalJson());
            bean.setSignature(purchase.getSignature());
        }
        bean.setItemName(mParam.get("item_name"));
        bean.setCurrency(mParam.get("currency"));
        bean.setPrice(mParam.get("price"));
        bean.setBuyerId(mParam.get("buyer_id"));
        bean.setStartDate(mParam.get("start_date"));

        bean.setPurchaseState(mParam.get("purchase_state"));

        // This stored copy is what postPurchaseNoticeRequest and the next notice run read back.
        ReceiptUtil.writeReceipt(this, bean);
    }

    /**
     * このアプリを終了する。
     * 
     * @param resultCode 終了要因リザルトコード
     * @param isGooglePlayCode Google Playのリザルトコードか否か
     */
    private void finish(int resultCode, boolean isGooglePlayCode) {
        // Every caller in this class uses this overload, so the broadcast always carries
        // KEY_ON_DESTROY as false.
        this.finish(resultCode, isGooglePlayCode, false);
    }

    /**
     * このアプリを終了する。
     * 
     * @param resultCode 終了要因リザルトコード
     * @param isGooglePlayCode Google Playのリザルトコードか否か
     * @param isOnDestroy 異常終了(onDestroy)に入った
     */
    private void finish(int resultCode, boolean isGooglePlayCode, boolean isOnDestroy) {
        LogUtil.logDebug(TAG, "call finish:resultCode:" + resultCode);
        Log.d("billing_1507", "GooglePlayActivity:call finish:stack trace", new Throwable());

        // 処理終了をブロードキャストで通達する
        Intent nextIntent = new Intent("action.inappbilling.RESULT_PURCHASE");
        // The broadcast's result_code_google_api flag lets receivers tell Google Play response
        // codes apart from this screen's own codes, such as 998, 999 and 600.
        nextIntent.putExtra("result_code", resultCode);
        nextIntent.putExtra("result_code_google_api",isGooglePlayCode);
        // onDestroyに入ったかどうかをブロードキャストにのせる。
        nextIntent.putExtra(KEY_ON_DESTROY, isOnDestroy);
        sendBroadcast(nextIntent);

        LogUtil.logDebug(TAG, "info: result code[" + resultCode + "]");
        // With mShowFinishAlert set, only the broadcast goes out and the screen waits for
        // ACTION_FINISH_BILLING. Otherwise it closes at once, unless it is already finishing.
        if (!mShowFinishAlert && !isFinishing()) {
            finishExecute();
        }
    }

    /**
     * 現在のActivityを終了させるか否かを選択させる課金結果表示ダイアログを表示する。
     * 
     * @param resultCode finish時のリザルトコード
     */
    private void showFinishBillingDialog(final String resultCode) {
        // The dialog is built on the UI thread and skipped entirely if the screen is finishing by
        // then.
        runOnUiThreadWithActive(new Runnable() {

            @Override
            public void run() {

                if (isFinishing()) {
                    // すでに終了している場合は何もしない
                    return;
                }

                String code;
                if (TextUtils.isEmpty(resultCode)) {
                    code = "";
                } else {
                    // The first character is dropped before comparing. One leading character
                    // followed by "000" becomes "000" and counts as success, while a null or empty
                    // result becomes "" and counts as failure.
                    code = resultCode.substring(1);
                }

                // mBillingAlertDialog holds the single shown dialog; the old one is dismissed
                // before it is replaced.
                if (mBillingAlertDialog != null) {
                    // 既にダイアログが表示されていた場合は非表示にする
                    mBillingAlertDialog.dismiss();
                }

                //504,501,502,503がクライアントハンドリング対象
                if (TextUtils.equals(code, "504")
                        || TextUtils.equals(code, "501")
                        || TextUtils.equals(code, "502")
                        || TextUtils.equals(code, "503")) {
                    // Activityを終了する
                    finishExecute();
                }

                boolean isSuccess = TextUtils.equals("000", code);

                ContextThemeWrapper contextTheme = new ContextThemeWrapper(
                        GooglePlayActivity.this, mBillingAlertDialogStyle);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finishExecute();
                    }
                };

                // setCancelable(false) means the dialog closes only through its buttons: OK and
                // close call finishExecute, and retry calls retryPurchaseNotice.
                AlertDialog.Builder builder = new AlertDialog.Builder(contextTheme).setCancelable(false);
                if (isSuccess) {
                    builder.setMessage(MCResource.string.billing_dialog_msg_success).setPositiveButton(
                            MCResource.string.billing_dialog_btn_ok, listener);
                } else {
                    // The failure message is formatted with the full resultCode string, not the
                    // trimmed code.
                    builder.setMessage(getString(MCResource.string.billing_dialog_msg_failure, resultCode))
                            .setNegativeButton(MCResource.string.billing_dialog_btn_close, listener)
                            .setPositiveButton(MCResource.string.billing_dialog_btn_retry,
                                    new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            retryPurchaseNotice();
                                        }
                                    });
                }

                // The shown dialog is stored so that showProcessDialog and hideDialog can dismiss
                // it later.
                mBillingAlertDialog = builder.show();
            }
        });
    }

    /**
     * 保持変数をクリア。
     */
    private void clearParametar() {

        // Resets everything that execute and the callbacks fill in. Nulling the helper makes
        // pending IabHelper callbacks stop at checkBillingHelper.
        if (mBillingHelper != null) {
            mBillingHelper.dispose();
        }
        mBillingHelper = null;

        mConsumeTargetPurchase = null;
        mShowFinishAlert = false;
        mPurchaseFlag = false;

        mParam.clear();

        // oldIntent is the intent from the last execute call, which has always run before this
        // method is reached. With these extras removed, the intent no longer meets the purchase
        // check in execute.
        oldIntent.removeExtra("type");
        oldIntent.removeExtra("authtoken");
        oldIntent.removeExtra("pid");
        oldIntent.removeExtra("item_id");
        oldIntent.removeExtra("product_id");
        oldIntent.removeExtra("buyer_id");
        oldIntent.removeExtra("start_date");
    }

    /**
     * 購入フローの再通知。購入再通知ポーリング処理を呼び出す。
     */
    private void retryPurchaseNotice() {

        // Clears this run's state and asks PurchaseNoticePollingUtil for a new notice; this method
        // does not close the screen.
        clearParametar();
        PurchaseNoticePollingUtil.requestPurchaseNotice(getApplicationContext());

    }

    /**
     * モーダルレスの表示
     */
    private void showProcessDialog(final int messageId) {

        // Shows a non-cancelable spinner in place of the current dialog. ProgressDialog is an
        // AlertDialog, so it fits in mBillingAlertDialog.
        runOnUiThreadWithActive(new Runnable() {

            @Override
            public void run() {
                if (isFinishing()) {
                    // すでに終了している場合は何もしない
                    return;
                }

                if (mBillingAlertDialog != null) {
                    // 既にダイアログが表示されていた場合は非表示にする
                    mBillingAlertDialog.dismiss();
                }

                ContextThemeWrapper contextTheme = new ContextThemeWrapper(
                        GooglePlayActivity.this, mBillingAlertDialogStyle);

                ProgressDialog pd = new ProgressDialog(contextTheme);
                pd.setMessage(getString(messageId));
                pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                pd.setCancelable(false);
                pd.show();
                mBillingAlertDialog = pd;
            }
        });

    }

    /**
     * モーダルレスの非表示
     */
    private void hideDialog() {

        runOnUiThreadWithActive(new Runnable() {

            @Override
            public void run() {
                // finishExecute calls this before finish(). On the UI thread, runOnUiThread runs
                // the action at once, so there the dismissal happens before isFinishing turns
                // true.
                if (isFinishing()) {
                    return;
                }

                if (mBillingAlertDialog != null) {
                    // 既にダイアログが表示されていた場合は非表示にする
                    mBillingAlertDialog.dismiss();
                }
                mBillingAlertDialog = null;
            }
        });
    }

    /**
     * レシーバーを解除し、ダイアログを非表示にしてActivityを終了する。
     */
    private void finishExecute() {

        // ダイアログを即非表示にして、終了
        try {
            // finishExecute can be reached several times: from the receiver, the dialog buttons,
            // finish and onDestroy. A second unregister throws, and the exception is only printed.
            unregisterReceiver(mfinishBillingReceiver);
        } catch (Exception e) {
            // 既に解除済みの場合の例外
            e.printStackTrace();
        }
        hideDialog();
        finish();
    }

    /**
     * サーバーへの購入再通知処理。
     */
    private void postPurchaseNoticeRequest() {
        LogUtil.logDebug(TAG, "call postPurchaseNoticeRequest");

        // 保存済みのレシートを読み込む
        ReceiptBean bean = ReceiptUtil.readReceipt(getApplicationContext());

        // The request carries the stored receipt, and its answer comes back to
        // purchaseNoticeListener.
        ServerRequest request = new ServerRequest(getApplicationContext());
        request.postPurchaseNoticeRequest(bean, purchaseNoticeListener);
    }

    /**
     * 購入再通知のリトライ処理
     */
    private void retryPurchaseNoticeRequest() {
        // Each retry creates a new Timer with zero delay, so the next request is sent at once from
        // the timer thread, with no wait between attempts.
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                postPurchaseNoticeRequest();
            }
        }, 0L);
    }

    /**
     * Called after three identical non-success statuses; every branch reports through finish as a
     * non-Google code. A purchase deletes the receipt and reports the status. A notice with a
     * consume target consumes it first and then reports 600, whatever the consume result. A notice
     * without a target deletes the receipt and reports the status.
     */
    private void handlePurchaseNoticeWebApiError(final int ret) {

        if (mPurchaseFlag) {
            // 購入フロー
            // 製品モデル情報（Request ID:CN-1403）
            ServerLogger.postLicenseDetailRequest(getApplicationContext(), Const.SeqIab.F005,
                    String.valueOf(ret), null);
            ReceiptUtil.deleteReceipt(getApplicationContext());
            // 製品モデル情報（Request ID:CN-1403）
            ServerLogger.postLicenseDetailRequest(getApplicationContext(), Const.SeqIab.F006,
                    String.valueOf(ret), null);

            finish(ret, false);

        } else if (mConsumeTargetPurchase != null) {

            // The consume runs on the UI thread and is skipped if the screen is finishing or the
            // helper is gone.
            runOnUiThreadWithActive(new Runnable() {

                @Override
                public void run() {
                    if (!checkBillingHelper()) {
                        return;
                    }

                    // 消費処理に入る
                    // 製品モデル情報（Request ID:CN-1403）
                    ServerLogger.postLicenseDetailRequest(getApplicationContext(), Const.SeqIab.F004,
                            String.valueOf(ret), null);

                    mBillingHelper.consumeAsync(mConsumeTargetPurchase,
                            new IabHelper.OnConsumeFinishedListener() {

                                @Override
                                public void onConsumeFinished(Purchase purchase, IabResult result) {
                                    // 製品モデル情報（Request ID:CN-1403）
                                    ServerLogger.postLicenseDetailRequest(getApplicationContext(),
                                            Const.SeqIab.F005, String.valueOf(ret), null);
                                    ReceiptUtil.deleteReceipt(getApplicationContext());
                                    // 製品モデル情報（Request ID:CN-1403）
                                    ServerLogger.postLicenseDetailRequest(getApplicationContext(),
                                            Const.SeqIab.F006, String.valueOf(ret), null);
                                    finish(600, false);
                                }
                            });
                }
            });
        } else {
            // 消費対象がない場合
            // 製品モデル情報（Request ID:CN-1403）
            ServerLogger.postLicenseDetailRequest(getApplicationContext(), Const.SeqIab.F005,
                    String.valueOf(ret), null);
            ReceiptUtil.deleteReceipt(getApplicationContext());
            // 製品モデル情報（Request ID:CN-1403）
            ServerLogger.postLicenseDetailRequest(getApplicationContext(), Const.SeqIab.F006,
                    String.valueOf(ret), null);

            finish(ret, false);
        }
    }

    /**
     * isFinishing is checked when the action actually runs on the UI thread, not when it is
     * posted, so work queued just before finishing is dropped.
     */
    private void runOnUiThreadWithActive(final Runnable action) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {

                if (isFinishing()) {
                    Log.d("billing_1511_runUi",
                            "runOnUiThreadWithActive : already finish.");
                    return;
                } else {
                    Log.d("billing_1511_runUi", "runOnUiThreadWithActive : exec.");
                    action.run();
                }
            }
        });
    }

    /**
     * Returns false and logs a stack trace when the helper is null, which happens after
     * clearParametar or onDestroy has disposed it.
     */
    private boolean checkBillingHelper() {
        if (mBillingHelper == null) {
            Log.d("billing_1511", "mBillingHelper == null", new Throwable());
            return false;
        }
        return true;
    }

}
