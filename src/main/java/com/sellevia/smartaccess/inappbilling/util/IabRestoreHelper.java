/*
 * Restores in-app purchases from Google Play and rebuilds the locally stored receipt from a
 * purchase plus license data fetched per pid. restorePurchase takes a process-wide lock on a
 * worker thread, runs IabHelper setup and an inventory query on the main thread, and reports the
 * owned purchases through a RestoreListener; the worker waits on a latch until a callback arrives
 * and then releases the lock. getRestoreTargetPurchase picks one purchase from such a list, and
 * restoreReceiptInfo turns a purchase into a written ReceiptBean via createReceipt. createReceipt
 * combines cached SKU price details, a ranked list of candidate pids from the local server, and
 * per-pid web app and license XML downloads. destoryPurchase and dispose act on the IabHelper
 * built by the last restore.
 */
package com.sellevia.smartaccess.inappbilling.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;

import com.sellevia.android.appmgr.auth.LicenseAuth;
import com.sellevia.android.appmgr.auth.WebAppAuth;
import com.sellevia.android.smartaccess4car.extend.util.AppInfoUtil;
import com.sellevia.smartaccess.inappbilling.BillingObserverThread;
import com.sellevia.smartaccess.inappbilling.Const;
import com.sellevia.smartaccess.inappbilling.InAppBillingManager;
import com.sellevia.smartaccess.inappbilling.bean.ReceiptBean;
import com.sellevia.smartaccess.inappbilling.chef_station.ServerLogger;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class IabRestoreHelper {

    // JSONの purchaseStateを表す定数
    public static final int JSON_PURCHASE_STATE_AFTER = 0;
    /**
     * Only a stored purchase in this state makes restorePurchasePrivate re-query Google Play to
     * see whether it has since completed.
     */
    public static final int JSON_PURCHASE_STATE_PENDING = 4;

    /**
     * Key in the errorHash map of parseReceiptInfo holding the error code as a string.
     */
    public static String KEY_RECEIPT_ERROR = "KEY_RECEIPT_ERROR";
    /**
     * Key holding "true" or "false" for whether the failure came from the Google Play inventory
     * rather than from local price parsing.
     */
    public static String KEY_IS_GOOGLE_ERROR = "KEY_IS_GOOGLE_ERROR";

    /**
     * Number of consecutive failed tryLock attempts after which restorePurchase releases the lock
     * by force.
     */
    static final int LOCK_ERROR_MAX = 3;
    /**
     * Static, so all instances share it and only one restore runs at a time in the process.
     */
    static final ReentrantLock sLockObject = new ReentrantLock(true);
    /**
     * Counts consecutive tryLock failures; any successful tryLock or any unlockSafe resets it to
     * zero.
     */
    static int sLockErrorCount = 0;

    /**
     * Port of the local server used for the pid lookups in AppInfoUtil and for the authtoken URL
     * in createReceipt.
     */
    final int mWifiPort;

    /**
     * Created anew on the main thread at the start of each restore; restoreItems, destoryPurchase
     * and dispose all use whichever instance is current.
     */
    IabHelper mIabHelper;

    public IabRestoreHelper(int port) {
        mWifiPort = port;
    }

    /**
     * Thrown when no app, item or item title matches the product for a pid, or when no candidate
     * pid yields policy info.
     */
    public static class WebAppInfoNotFoundException extends Exception {

        private static final long serialVersionUID = 1L;

        public WebAppInfoNotFoundException(String msg) {
            super(msg);
        }
    }

    /**
     * Thrown when SKU price details cannot be read, and also wraps any unexpected exception in
     * restoreReceiptInfo.
     */
    public static class RestoreReceiptErrorException extends Exception {


        private static final long serialVersionUID = 1L;

        public RestoreReceiptErrorException(String message) {
            super(message);
        }
    }

    /**
     * Thrown by createReceipt when neither the previous receipt nor the local server gives any
     * candidate pid.
     */
    public static class RestoreReceiptNotExistsPIDException extends Exception {

        private static final long serialVersionUID = 1L;

        public RestoreReceiptNotExistsPIDException(String message) {
            super(message);
        }
    }

    /**
     * A restore reports onStart on the main thread, then ends with either onFinish carrying the
     * purchase list or onError; both carry a result string from convertResultCode.
     */
    public interface RestoreListener {
        public void onStart(IabRestoreHelper helper);

        public void onFinish(IabRestoreHelper helper, IabResult result,
                String resultString, ArrayList<Purchase> purchases);

        public void onError(IabRestoreHelper helper, IabResult result,
                String resultString);
    }

    /**
     * Non-blocking attempt on the shared lock; a success clears sLockErrorCount and a failure
     * increments it, so the count measures consecutive refusals.
     */
    private boolean tryLockSafe() {
        boolean lockRet = false;
        try {
            lockRet = sLockObject.tryLock();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (lockRet) {
            sLockErrorCount = 0;
        } else {
            sLockErrorCount++;
        }
        return lockRet;
    }

    /**
     * Releases the shared lock if it is held, logging and swallowing any exception unlock throws.
     * It always resets the failure count and restores the default delegate, so a stale restore's
     * callbacks can no longer reach its listener.
     */
    private void unlockSafe() {
        try {
            if (sLockObject.isLocked()) {
                Log.d("billing_1511_lock", "unlock.");
                sLockObject.unlock();
            } else {
                Log.d("billing_1511_lock", "unlock[already unlocked].");
            }
        } catch (Exception e) {
            try {
                Log.d("billing_1511_lock", "unlock error.", e);
                e.printStackTrace();
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
        sLockErrorCount = 0;
        mRestoreDelegate = mDefaultRestoreDelegate;
    }

    /**
     * エラーや完了時にロックを解放するだけのRestoreListener
     */
    private RestoreListener mDefaultRestoreDelegate = new RestoreListener() {

        // Used whenever no restorePurchase is in progress, so a late callback only releases the
        // lock and reports nothing.
        @Override
        public void onError(IabRestoreHelper helper, IabResult result,
                String resultString) {
            unlockSafe();
        }

        @Override
        public void onFinish(IabRestoreHelper helper, IabResult result,
                String resultString, ArrayList<Purchase> purchases) {
            unlockSafe();
        }

        @Override
        public void onStart(IabRestoreHelper helper) {
        }
    };

    /**
     * エラーや完了時に処理をするRestoreListener
     * <br>restorePurchaseで差し替えられ、unlockSafeで既定のものに戻る
     */
    private RestoreListener mRestoreDelegate = mDefaultRestoreDelegate;

    /**
     * Loaded from storage once IabHelper setup succeeds; it is cleared when the re-query shows the
     * same token as completed.
     */
    private Purchase mPendingPurchase = null;

    /**
     * Must run with mRestoreDelegate already set, since every step reports through it. Setup and
     * its callbacks run on the main thread, while the inventory step is handed to another worker
     * thread.
     */
    private void restorePurchasePrivate(final Context context,
            final String productId) {
        // Gives the calling worker thread a Looper if it has none; the Handler below is bound to
        // the main looper either way.
        Looper myLooper = Looper.myLooper();
        if (myLooper == null) {
            Looper.prepare();
        }

        Log.d("billing_1511_lock", "post main thread.");
        // onStart, helper creation and startSetup all happen on the main thread; this method
        // returns without waiting for them.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Log.d("billing_1511_lock", "catch main thread.");
                mRestoreDelegate.onStart(IabRestoreHelper.this);

                // Replaces any earlier helper, so destoryPurchase and dispose later act on this
                // one.
                mIabHelper = new IabHelper(context, null);
                mIabHelper.setEnableSecurity(false);
                mIabHelper.enableDebugLogging(true);
                IabHelper.OnIabSetupFinishedListener finishListener = new IabHelper.OnIabSetupFinishedListener() {

                    @Override
                    public void onIabSetupFinished(IabResult result) {
                        // A setup failure ends the restore here; through the delegate installed by
                        // restorePurchase this also counts down its latch.
                        if (result.isFailure()) {
                            mRestoreDelegate.onError(IabRestoreHelper.this,
                                    result,
                                    convertResultCode(context, result));
                            return;
                        }

                        // 起動時に保留中の購入があった場合の対応
                        mPendingPurchase = ReceiptUtil
                                .readPurchase(context);
                        Log.d("billing_1511",
                                "mPendingPurchase" + mPendingPurchase);
                        // Only a stored purchase whose state equals JSON_PURCHASE_STATE_PENDING
                        // triggers the extra query; other stored purchases are left as they are.
                        if ((mPendingPurchase != null)
                                && ((JSON_PURCHASE_STATE_PENDING == mPendingPurchase
                                        .getPurchaseState()))) {

                            // Asynchronous; its callback is not awaited, so the inventory step
                            // below may start before the stored purchase has been updated.
                            mIabHelper
                                    .queryPurchases(new IabHelper.OnIabPurchaseFinishedListener() {

                                        @Override
                                        public void onIabPurchaseFinished(
                                                IabResult result,
                                                Purchase purchase) {
                                            Log.d("billing_1511", "purchase "
                                                    + purchase);
                                            // 購入履歴が存在する場合
                                            if (result.isSuccess()
                                                    && (purchase != null)
                                                    && (mPendingPurchase
                                                            .getToken()
                                                            .equals(purchase
                                                                    .getToken()))) {
                                                // A match by token that is now in the completed
                                                // state copies its JSON and signature into the
                                                // stored receipt, marks the receipt with purchase
                                                // state "1", and deletes the stored pending
                                                // purchase.
                                                if (purchase
                                                        .getPurchaseState() == JSON_PURCHASE_STATE_AFTER) {
                                                    // The existing receipt is read first so that its
                                                    // other fields survive this update.
                                                    ReceiptBean bean = ReceiptUtil
                                                            .readReceipt(
                                                                    context);
                                                    bean.setReceipt(purchase
                                                            .getOriginalJson());
                                                    bean.setSignature(
                                                            purchase.getSignature());
                                                    bean.setPurchaseState("1");
                                                    ReceiptUtil.writeReceipt(
                                                            context, bean);
                                                    ReceiptUtil
                                                            .deletePurchase(context);
                                                    mPendingPurchase = null;
                                                }
                                            }
                                        }
                                    });
                        }

                        // Runs restoreItems on a separate worker thread; it is started whether or
                        // not a pending purchase was found.
                        new BillingObserverThread(new Runnable() {

                            @Override
                            public void run() {
                                restoreItems(context, productId);
                            }
                        }).start();
                    }
                };
                mIabHelper.startSetup(finishListener);
            }
        });
    }

    /**
     * Returns at once; the work runs on a BillingObserverThread, which blocks until the restore
     * reports onFinish or onError and then releases the shared lock.
     */
    public void restorePurchase(final Context context, final String productId,
            final RestoreListener l) {
        new BillingObserverThread(new Runnable() {

            @Override
            public void run() {
                // Another restore holds the lock: the caller gets onError with result code -1008
                // and no restore starts.
                if (!tryLockSafe()) {
                    Log.d("billing_1511_lock", "try lock error.");
                    ServerLogger.postLicenseDetailRequest(context, Const.SeqIab.Exception, "IabRestore Helper lock error."
                            + "count[" + sLockErrorCount + "]", null);
                    IabResult result = new IabResult(
                            -1008,
                            "IabRestore Helper lock error.");
                    // Called on l directly rather than through mRestoreDelegate, so the latch and
                    // delegate of the restore in progress are left alone.
                    l.onError(IabRestoreHelper.this, result,
                            convertResultCode(context, result));

                    // With LOCK_ERROR_MAX of 3, the third consecutive refused call releases the
                    // lock by force, so the next call can acquire it even if the holder never
                    // finished.
                    if (sLockErrorCount >= LOCK_ERROR_MAX) {
                        unlockSafe();
                    }
                    return; // 現在他で処理中
                }
                Log.d("billing_1511_lock", "get lock.");
                // Counted down by the wrapping delegate's onFinish or onError, which lets this
                // worker wait for the asynchronous result.
                final CountDownLatch countDown = new CountDownLatch(1);

                // Forwards every callback to l; the two terminal callbacks also release the
                // waiting worker. unlockSafe later puts the default delegate back.
                mRestoreDelegate = new RestoreListener() {

                    @Override
                    public void onStart(IabRestoreHelper helper) {
                        l.onStart(helper);
                    }

                    @Override
                    public void onFinish(IabRestoreHelper helper,
                            IabResult result, String resultString,
                            ArrayList<Purchase> purchases) {
                        l.onFinish(helper, result, resultString, purchases);
                        countDown.countDown();
                    }

                    @Override
                    public void onError(IabRestoreHelper helper,
                            IabResult result, String resultString) {
                        l.onError(helper, result, resultString);
                        countDown.countDown();
                    }
                };

                restorePurchasePrivate(context, productId);

                try {
                    // If interrupted, the worker stops waiting and falls through to unlockSafe,
                    // releasing the lock even though the restore may still report later.
                    countDown.await();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // Releases the lock taken above and resets mRestoreDelegate to the default.
                unlockSafe();
            }
        }).start();
    }

    /**
     * Shifts every response code above -1000 up by 100 before InAppBillingManager maps it to text,
     * e.g. 0 becomes 100 and 7 becomes 107, while -1008 stays -1008.
     */
    private String convertResultCode(Context context, IabResult result) {
        int resultCode = result.getResponse();
        if (-1000 < resultCode) {
            resultCode += 100;
        }

        return InAppBillingManager.getInstance(context)
                .convertResultCode(resultCode);
    }

    /**
     * Queries inventory for productId through the current mIabHelper and ends the restore with
     * onError or onFinish. It does nothing when the helper is null.
     */
    private void restoreItems(final Context context, final String productId) {
        IabHelper.QueryInventoryFinishedListener listener = new IabHelper.QueryInventoryFinishedListener() {

            @Override
            public void onQueryInventoryFinished(final IabResult result,
                    final Inventory inv) {
                // A failed inventory query ends the restore with onError and no purchase list.
                if (result.isFailure()) {
                    Log.d("billing_1511",
                            "owned restore helper : restore : null");
                    mRestoreDelegate.onError(IabRestoreHelper.this, result,
                            convertResultCode(context, result));
                    return;
                }
                // The list is built and onFinish is delivered on a fresh worker thread, not on the
                // main thread.
                new BillingObserverThread(new Runnable() {

                    @Override
                    public void run() {
                        Log.d("billing_1511",
                                "owned restore helper : restore : get list");
                        ArrayList<Purchase> purchaseList = new ArrayList<Purchase>();

                        // An empty productId returns every owned purchase. An unowned productId
                        // gives an empty list with a successful result. Otherwise the list holds
                        // only that product's purchase.
                        if (TextUtils.isEmpty(productId)) {
                            Log.d("billing_1511",
                                    "owned restore helper : productId is Empty.");
                            purchaseList.addAll(inv.getAllPurchases());
                            Log.d("billing_1511", purchaseList.toString());
                            mRestoreDelegate.onFinish(IabRestoreHelper.this,
                                    result,
                                    convertResultCode(context, result),
                                    purchaseList);
                        }
                        else if (!inv.hasPurchase(productId)) {
                            Log.d("billing_1511",
                                    "owned restore helper : no purchase.");
                            mRestoreDelegate.onFinish(IabRestoreHelper.this,
                                    result,
                                    convertResultCode(context, result),
                                    purchaseList);
                        } else {
                            Log.d("billing_1511",
                                    "owned restore helper : has purchase.");
                            purchaseList.add(inv.getPurchase(productId));
                            Log.d("billing_1511", purchaseList.toString());
                            mRestoreDelegate.onFinish(IabRestoreHelper.this,
                                    result,
                                    convertResultCode(context, result),
                                    purchaseList);
                        }
                    }
                }).start();
            }
        };

        // The query must start on the main thread where the helper was set up.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // After dispose the helper is null, the query is skipped, and no terminal callback
                // follows.
                if (mIabHelper != null) {
                    mIabHelper.queryInventoryAsync(productId, listener);
                }
            }
        });
    }

    /**
     * Values stored as the receipt type; createReceipt uses pid's "1" when the previous receipt
     * has no type.
     */
    private static enum IdType {
        pid("1"), //
        user_id("2"), //
        ;

        private final String mValue;

        IdType(String val) {
            mValue = val;
        }

        public String getValue() {
            return mValue;
        }
    }

    /**
     * Thrown when the web app list or license download returns no stream; createReceipt then stops
     * searching other pids and rethrows it.
     */
    public static class RestoreableException extends Exception {

        private static final long serialVersionUID = 1L;

        public RestoreableException(String msg) {
            super(msg);
        }
    }

    /**
     * <p>
     * <b>目的</b> : 購入情報とサーバの情報を元にレシート情報を作成の主要ロジック部分
     * </p>
     * <p>
     * <b>注釈</b> : アイテムはItemNameの前方一致で特定し、itemIDとitemIDTitleで本体＋（profileItemも含む）
     * のアイテム一覧をつくって、licenseInfoのLicenseEndDateの最大値を取っている。
     * </p>
     * <p>
     * <b>アルゴリズム</b> : 復旧元pidの決定 1.固有ID(以下prevReceipt)が登録されていたら使う 2.KVSの
     * selectProgram,currentProgram,favorite
     * program,programHistoryを優先順にみる。最終実行日時が新しいもの
     * </p>
     */
    public ReceiptBean createReceipt(Context context, Purchase purchase,
            ReceiptBean prevReceipt)
                    throws RestoreableException, WebAppInfoNotFoundException, RestoreReceiptErrorException, RestoreReceiptNotExistsPIDException {
        // On success parseReceiptInfo also stores item_name, currency and price in this map, and
        // they are copied into the receipt below.
        Map<String, String> errorInfo = new HashMap<String, String>();
        if (!parseReceiptInfo(purchase.getSku(), errorInfo)) {
            // Google Playから商品名、価格、通貨の情報を取得できなかった
            Log.d("billing_1507", "===== 価格などの情報取得失敗 =====");
            throw new RestoreReceiptErrorException("get price error. product id : "
                    + purchase.getSku() + " error : "
                    + errorInfo.get(KEY_RECEIPT_ERROR));
        }

        // Candidate pids in the order they will be tried, without duplicates; the previous
        // receipt's pid, if set, always comes first.
        ArrayList<String> orderdPidList = new ArrayList<String>();

        String prevPid = null;
        if (null != prevReceipt) {
            prevPid = prevReceipt.getPid();
        }
        Log.d("billing_1507", "pid:" + prevPid);
        if ((!TextUtils.isEmpty(prevPid)) && (!orderdPidList.contains(prevPid))) {
            orderdPidList.add(prevPid);
        }

        // All four lookups query the local server on mWifiPort; an array or value may be null or
        // empty and is then skipped.
        String[] selectedPid = AppInfoUtil.getBillingPidSelected(mWifiPort);
        String currentPid = AppInfoUtil.getBillingPidCurrent(mWifiPort);
        String favoritePid = AppInfoUtil.getBillingPidFavorite(mWifiPort);
        String[] historyPid = AppInfoUtil.getBillingPidHistory(mWifiPort);

        // Collects pid info in the order selected, current, favorite, history; after sorting, this
        // order only breaks ties.
        ArrayList<AppInfoUtil.PidInfoContainer> orderdList = new ArrayList<AppInfoUtil.PidInfoContainer>();
        if (null != selectedPid) {
            for (String pid : selectedPid) {
                if (!TextUtils.isEmpty(pid)) {
                    orderdList.add(AppInfoUtil.getPidInfo(pid));
                }
            }
        }
        if (!TextUtils.isEmpty(currentPid)) {
            orderdList.add(AppInfoUtil.getPidInfo(currentPid));
        }
        if (!TextUtils.isEmpty(favoritePid)) {
            orderdList.add(AppInfoUtil.getPidInfo(favoritePid));
        }
        if (null != historyPid) {
            for (String pid : historyPid) {
                if (!TextUtils.isEmpty(pid)) {
                    orderdList.add(AppInfoUtil.getPidInfo(pid));
                }
            }
        }

        // Sorts newest date first and puts null entries or null dates last; Collections.sort is
        // stable, so entries with equal dates keep their insertion order, e.g. a current pid and a
        // favorite pid with the same date keep current first.
        Collections.sort(orderdList, new Comparator<AppInfoUtil.PidInfoContainer>() {

            @Override
            public int compare(AppInfoUtil.PidInfoContainer lhs, AppInfoUtil.PidInfoContainer rhs) {
                if (((lhs == null) || (lhs.Date() == null)) && ((rhs == null) || (rhs.Date() == null))) {
                    // 両方ともnullの場合は指定なし（等価扱い）
                    return 0;
                }
                else if ((lhs == null) || (lhs.Date() == null)) {
                    // 左側がnullの場合は右側優先
                    return 1;
                }
                else if ((rhs == null) || (rhs.Date() == null)) {
                    // 右側がnullの場合は左側優先
                    return -1;
                }
                // Negating compareTo turns ascending date order into descending.
                return lhs.Date().compareTo(rhs.Date()) * -1;
            }
        });

        // A pid already present, such as the previous receipt's pid, keeps its earlier position.
        for (AppInfoUtil.PidInfoContainer pidInfo : orderdList) {
            if (!orderdPidList.contains(pidInfo.Pid())) {
                orderdPidList.add(pidInfo.Pid());
            }
        }

        if (0 == orderdPidList.size()) {
            Log.d("billing_1507", "kvs pid is null.");
            // 復旧対象のKVSのselsect_program_idが取得できなかった
            throw new RestoreReceiptNotExistsPIDException("pid is null");
        }

        // KVSのauthtokenを取得する。
        String authtoken = null;
        if (null != prevReceipt) {
            authtoken = prevReceipt.getAuthtoken();
        }
        // Authtoken source order: the previous receipt, then the local server's /kvs/authtoken/
        // endpoint, then the literal "UNKNOWN", so the receipt never gets an empty authtoken.
        if (TextUtils.isEmpty(authtoken)) {
            final String url = "http://127.0.0.1:" + mWifiPort + "/kvs/authtoken/";
            Log.d("billing_1507", "get authtoken:" + url);
            authtoken = AppInfoUtil.connectionMicroServer(url, new HashMap<String, String>(), true,
                    null);
            if (TextUtils.isEmpty(authtoken)) {
                // authtokenが無い場合はUNKNOWNとする
                Log.d("billing_1507", "authtoken is null. set 'UNKNOWN' ");
                authtoken = "UNKNOWN";
            }
        }
        else {
            Log.d("billing_1507", "authtoken is : " + authtoken);
        }
        ReceiptPolicyInfo policyInfo = null;
        String pid = null;
        String productId = purchase.getSku();
        // Tries pids in rank order and keeps the first one whose policy lookup does not throw,
        // because getReceiptPolicyInfo either returns a non-null object or throws.
        for (String serachPid : orderdPidList) {
            // pidが有効かどうかチェックする。
            try {
            	ServerLogger.postLicenseDetailRequest(context, Const.SeqIab.I001, null, null);
                policyInfo = getReceiptPolicyInfo(context, serachPid, productId);
                if (null != policyInfo) {
                    pid = serachPid;
                    break;
                }
            } catch (RestoreableException e) {
            	ServerLogger.postLicenseDetailRequest(context, Const.SeqIab.Exception, e.getMessage(), null);
                throw e;
            } catch (WebAppInfoNotFoundException e) {
            	// No match for this pid is only logged, and the loop moves on to the next pid.
            	ServerLogger.postLicenseDetailRequest(context, Const.SeqIab.Exception, e.getMessage(), null);
            }
        }

        // Every pid failed to match; the server log and the exception list the tried pids joined
        // by commas, e.g. "A,B".
        if (null == policyInfo) {
            StringBuilder sb = new StringBuilder();
            for (String pidList : orderdPidList) {
                if (0 < sb.length()) {
                    sb.append(",");
                }
                sb.append(pidList);
            }
            ServerLogger.postLicenseDetailRequest(context, Const.SeqIab.Exception, sb.toString(), null);

            throw new WebAppInfoNotFoundException("WebAppInfo Not Found. target app info is null."
                    + " or target item info is null."
                    + " pid : " + sb.toString()
                    + " productId : " + productId);
        }

        ReceiptBean receipt = new ReceiptBean();
        // prevReceiptにtypeが無い場合はpidタイプとする
        String targetType = ((null != prevReceipt) && (!TextUtils.isEmpty(prevReceipt.getType()))) ? prevReceipt
                .getType() : IdType.pid.getValue();
        // The type is the previous receipt's type when present, otherwise IdType.pid's "1".
        receipt.setType(targetType);
        receipt.setPid(pid);
        receipt.setAuthtoken(authtoken);
        // The item id is the one whose name prefixed the product id in the winning pid's web app
        // list.
        receipt.setItemId(policyInfo.mItemInfo.mItemId);
        receipt.setProductId(productId);
        if (null != purchase) {
            receipt.setReceipt(purchase.getOriginalJson());
            receipt.setSignature(purchase.getSignature());
        }
        // These three values come from the map that parseReceiptInfo filled.
        receipt.setItemName(errorInfo.get("item_name"));
        receipt.setCurrency(errorInfo.get("currency"));
        receipt.setPrice(errorInfo.get("price"));
        // Carries over the previous buyer id; a receipt with no previous buyer id gets null.
        String buyerId = ((null != prevReceipt) && (!TextUtils.isEmpty(prevReceipt.getBuyerId())))
                ? prevReceipt.getBuyerId() : null;
        receipt.setBuyerId(buyerId);
        // Holds the end date of the chosen license when any matching license was valid, otherwise
        // the empty string; see getReceiptPolicyInfo.
        receipt.setStartDate(policyInfo.mLicenseStartDateString);
        // Every receipt built here is marked with purchase state "1", the same value written for a
        // completed pending purchase.
        receipt.setPurchaseState("1");

        return receipt;
    }

    /**
     * Result of one pid lookup: the matched item and the date string stored as the receipt start
     * date.
     */
    private static class ReceiptPolicyInfo {
        public String mLicenseStartDateString = null;

        public WebAppItemInfo mItemInfo = null;
    }

    /**
     * Downloads the web app list for pid, finds the app and item matching productId, then
     * downloads that pid's licenses and picks the one with the latest end date. It returns a
     * non-null result or throws: RestoreableException on a failed download,
     * WebAppInfoNotFoundException when nothing matches.
     */
    private ReceiptPolicyInfo getReceiptPolicyInfo(Context context, String pid, String productId)
            throws RestoreableException, WebAppInfoNotFoundException {
        ReceiptPolicyInfo rtn = new ReceiptPolicyInfo();

        WebAppInfo targetAppInfo = null;
        WebAppItemInfo targetItemInfo = null;

        WebAppAuth appAuth = new WebAppAuth(context);
        InputStream is = appAuth.startDownloadWebAppList(pid);
        // No stream means the download failed, which stops the whole pid search in createReceipt.
        if (null == is) {
            throw new RestoreableException("WebAppList download error.");
        }
        // Parse errors give an empty list, which ends in WebAppInfoNotFoundException below.
        ArrayList<WebAppInfo> webAppInfoList = parseWebAppInfoStream(is);
        for (WebAppInfo webAppInfo : webAppInfoList) {
            // An app matches when its id occurs anywhere in productId, and an item matches when
            // its name is a prefix of it, e.g. product "abc_gold_1" matches app id "abc" and item
            // name "abc_gold". The first match in document order wins.
            if (productId.contains(webAppInfo.mAppId)) {
                for (WebAppItemInfo itemInfo : webAppInfo.mItemInfoList) {
                    if (productId.startsWith(itemInfo.mItemName)) {
                        targetAppInfo = webAppInfo;
                        targetItemInfo = itemInfo;
                        break;
                    }
                    else {
                        Log.d("billing_1507", "item name :" + productId + "[" + itemInfo.mItemName
                                + "]");
                    }
                }
                // Stops scanning further apps once an item in this app matched; otherwise the next
                // app whose id also occurs in productId is tried.
                if ((null != targetAppInfo) && (null != targetItemInfo)) {
                    break;
                }
            }
            else {
                Log.d("billing_1507", "app id :" + productId + "[" + webAppInfo.mAppId + "]");
            }
        }
        if ((null == targetAppInfo) || (null == targetItemInfo)) {
            Log.d("billing_1507", "can't crate receipt : getAppInfo failure.");
            throw new WebAppInfoNotFoundException("WebAppInfo Not Found. target app info is null."
                    + " or target item info is null."
                    + " pid : " + pid
                    + " productId : " + productId);
        }
        rtn.mItemInfo = targetItemInfo;

        String langCode = null;
        String targetText = null;
        // WebAppInfoからItemTitle(langcodeから)（langcodeは不定であるができれば同一を使う。）
        for (String iterator : targetItemInfo.mItemTitle.keySet()) {
            // mItemTitle is a HashMap, so which language is tried first is not fixed; the first
            // language with a non-empty title is kept.
            langCode = iterator;
            if (!TextUtils.isEmpty(targetItemInfo.mItemTitle.get(langCode))) {
                targetText = targetItemInfo.mItemTitle.get(langCode);
                break;
            }
        }
        // An empty title map leaves both values null, and a map whose titles are all empty leaves
        // targetText null; either way the pid is rejected.
        if (TextUtils.isEmpty(langCode) || TextUtils.isEmpty(targetText)) {
            Log.d("billing_1511", "can't crate receipt : get item title failure.");
            throw new WebAppInfoNotFoundException("WebAppInfo Not Found. target lang is null."
                    + " or target item title is null."
                    + " pid : " + pid
                    + " productId : " + productId);
        }
        // 同一タイトルを持つアイテムのitemIDを取得する。
        ArrayList<String> targetItemIdList = new ArrayList<String>();
        // Gathers the ids of every item in the same app with the same title in that language,
        // including the matched item itself, so licenses for any of these items count.
        for (WebAppItemInfo itemInfo : targetAppInfo.mItemInfoList) {
            if (itemInfo.mItemTitle.containsKey(langCode)
                    && (TextUtils.equals(itemInfo.mItemTitle.get(langCode), targetText))
                    ) {
                targetItemIdList.add(itemInfo.mItemId);
            }
        }

        LicenseAuth licenseAuth = new LicenseAuth(context);
        is = licenseAuth.startDownloadLincense(pid);
        // As with the web app list, a missing license stream aborts the pid search.
        if (null == is) {
            throw new RestoreableException("license download error.");
        }
        ArrayList<LicenseInfo> licenseInfoList = parseLicenseInfoStream(is);
        // License dates must match this exact pattern; others fail to parse and are treated as
        // having no end date.
        SimpleDateFormat licenseFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        Date licenseDate = null;
        LicenseInfo targetLicenseInfo = null;
        boolean hasVaild = false;
        // Only licenses for the matched app and one of the gathered item ids take part.
        for (LicenseInfo licenseInfo : licenseInfoList) {
            // アプリID、アイテムIDの双方が一致する場合
            if (TextUtils.equals(licenseInfo.mAppId, targetAppInfo.mAppId)
                    && isContainsTextArray(licenseInfo.mItemId, targetItemIdList)) {
                // EndDateが最大のLicenseを取得する。
                Date endDate = null;
                // An empty or unparsable end date leaves endDate null, and the license is still
                // considered below.
                try {
                    if (!TextUtils.isEmpty(licenseInfo.mLicenseEndDate)) {
                        endDate = licenseFormat.parse(licenseInfo.mLicenseEndDate);
                    }
                } catch (ParseException e) {
                    Log.d("billing_1511", "can't parse licenseEndDate : "
                            + licenseInfo.mLicenseEndDate
                            );
                }
                // The first matching license is always taken, even with a null date; after that, a
                // license replaces the choice only if its date is later. So a dateless license
                // stays chosen until a dated one appears, and once a date is held a dateless one
                // never replaces it.
                if ((null == licenseDate)
                        || ((null != endDate) && (licenseDate.compareTo(endDate) < 0))) {
                    licenseDate = endDate;
                    targetLicenseInfo = licenseInfo;
                }
                // Validity is checked on every matching license, not only the chosen one, so one
                // valid license makes the chosen license's end date count.
                if (TextUtils.equals(licenseInfo.mLicenseStatus, "valid") ) {
                    hasVaild = true;
                }
            }
        }
        // targetLicenseInfo is non-null whenever hasVaild is true, since the first matching
        // license is always chosen; no valid match gives an empty string.
        rtn.mLicenseStartDateString = (hasVaild) ? targetLicenseInfo.mLicenseEndDate : "";
        return rtn;
    }

    /**
     * textsの中にtextがあるか
     */
    private boolean isContainsTextArray(String text, ArrayList<String> texts) {
        // Linear scan using TextUtils.equals, so a null text matches a null entry.
        for (String textdata : texts) {
            if (TextUtils.equals(textdata, text)) {
                return true;
            }
        }
        return false;
    }

    /**
     * One ITEM_INFO entry; mItemTitle maps each child tag name under ITEM_TITLE, used as a
     * language code, to its title text.
     */
    private static class WebAppItemInfo {
        String mItemName = "";
        String mItemId = "";
        HashMap<String, String> mItemTitle = new HashMap<String, String>();
    }

    /**
     * Expects the parser to sit on an ITEM_INFO start tag and reads up to its end tag, leaving the
     * parser there so the caller's loop continues after it.
     */
    private static WebAppItemInfo parseWebAppItemInfoXml(XmlPullParser parser) throws XmlPullParserException,
            IOException {
        if (!"ITEM_INFO".equals(parser.getName())) {
            // ITEM_INFO以外なのでnullを返す。
            return null;
        }

        WebAppItemInfo itemInfo = new WebAppItemInfo();
        // Unknown child tags are skipped; reaching END_DOCUMENT before the end tag returns what
        // was read so far.
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            String eventType = parser.getName();
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                if (TextUtils.equals("ITEM_NAME", eventType)) {
                    itemInfo.mItemName = parser.nextText();
                }
                else if (TextUtils.equals("ITEM_ID", eventType)) {
                    itemInfo.mItemId = parser.nextText();
                }
                else if (TextUtils.equals("ITEM_TITLE", eventType)) {
                    // Each start tag inside ITEM_TITLE becomes a map entry keyed by its tag name;
                    // nextText consumes that child through its end tag.
                    while (parser.next() != XmlPullParser.END_DOCUMENT) {
                        if (parser.getEventType() == XmlPullParser.START_TAG) {
                            itemInfo.mItemTitle.put(parser.getName(), parser.nextText());
                        }
                        else if ((parser.getEventType() == XmlPullParser.END_TAG)
                                && TextUtils.equals("ITEM_TITLE", parser.getName())) {
                            break;
                        }
                    }
                }
            } else if ((parser.getEventType() == XmlPullParser.END_TAG)
                    && TextUtils.equals("ITEM_INFO", parser.getName())) {
                // Stops only at the closing ITEM_INFO, so unrelated end tags in between are
                // ignored.
                break;
            }
        }

        return itemInfo;
    }

    /**
     * One APP_INFO entry: its id and the items it contains.
     */
    public static class WebAppInfo {
        String mAppId = "";
        ArrayList<WebAppItemInfo> mItemInfoList = new ArrayList<WebAppItemInfo>();
    }

    /**
     * Expects the parser on an APP_INFO start tag; each nested ITEM_INFO is handed to
     * parseWebAppItemInfoXml, which consumes that element completely.
     */
    private static WebAppInfo parseWebAppInfoXml(XmlPullParser parser) throws XmlPullParserException,
            IOException {
        if (!"APP_INFO".equals(parser.getName())) {
            // APP_INFO以外なのでnullを返す。
            return null;
        }
        WebAppInfo appInfo = new WebAppInfo();
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            String eventType = parser.getName();
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                if (TextUtils.equals("APP_ID", eventType)) {
                    appInfo.mAppId = parser.nextText();
                }
                else if (TextUtils.equals("ITEM_INFO", eventType)) {
                    // The item parser is only reached on an ITEM_INFO start tag, so it never
                    // returns null here.
                    appInfo.mItemInfoList.add(parseWebAppItemInfoXml(parser));
                }
            } else if ((parser.getEventType() == XmlPullParser.END_TAG)
                    && TextUtils.equals("APP_INFO", parser.getName())) {
                break;
            }
        }

        return appInfo;
    }

    /**
     * Reads UTF-8 XML and returns one WebAppInfo per APP_INFO element; content outside APP_INFO is
     * ignored.
     */
    public static ArrayList<WebAppInfo> parseWebAppInfoStream(InputStream binaryXmlFile) {
        ArrayList<WebAppInfo> rtn = new ArrayList<WebAppInfo>();
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(binaryXmlFile, "UTF-8");
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                // appinfoが見つかるまで対象外
                if ((parser.getEventType() == XmlPullParser.START_TAG)
                        && TextUtils.equals("APP_INFO", parser.getName())) {
                    rtn.add(parseWebAppInfoXml(parser));
                }
            }

        } catch (Exception e) {
            // Any exception discards entries already parsed and returns an empty list, so callers
            // cannot tell a parse failure from an empty document.
            Log.d("billing_1507", e.getMessage(), e);
            rtn = new ArrayList<IabRestoreHelper.WebAppInfo>();
        }

        return rtn;
    }

    /**
     * One LICENCE entry read from the license XML; every field defaults to the empty string when
     * its tag is absent.
     */
    public static class LicenseInfo {
        String mLicenseEndDate = "";
        String mItemSupportEndDate = "";

        String mItemId = "";

        String mLicenseStatus = "";

        String mAppId = "";
    }

    /**
     * Reads UTF-8 XML and returns one LicenseInfo per LICENCE element, the tag spelled as in the
     * data; any exception yields an empty list.
     */
    public static ArrayList<LicenseInfo> parseLicenseInfoStream(InputStream binaryXmlFile) {
        ArrayList<LicenseInfo> rtn = new ArrayList<LicenseInfo>();
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(binaryXmlFile, "UTF-8");
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                // LICENCEが見つかるまで対象外
                if ((parser.getEventType() == XmlPullParser.START_TAG)
                        && TextUtils.equals("LICENCE", parser.getName())) {
                    LicenseInfo licenseInfo = new LicenseInfo();
                    // Fills fields from known child tags until the closing LICENCE tag; unknown
                    // tags are skipped.
                    while (parser.next() != XmlPullParser.END_DOCUMENT) {
                        String eventType = parser.getName();
                        if (parser.getEventType() == XmlPullParser.START_TAG) {
                            if (TextUtils.equals("LICENCE_END_DATE", eventType)) {
                                licenseInfo.mLicenseEndDate = parser.nextText();
                            }
                            else if (TextUtils.equals("ITEM_SUPPORT_END_DATE", eventType)) {

                                licenseInfo.mItemSupportEndDate = parser.nextText();
                            }
                            else if (TextUtils.equals("ITEM_ID", eventType)) {
                                licenseInfo.mItemId = parser.nextText();
                            }
                            else if (TextUtils.equals("LICENCE_STATUS", eventType)) {
                                licenseInfo.mLicenseStatus = parser.nextText();
                            }

                            else if (TextUtils.equals("APP_ID", eventType)) {
                                licenseInfo.mAppId = parser.nextText();
                            }
                        } else if ((parser.getEventType() == XmlPullParser.END_TAG)
                                && TextUtils.equals("LICENCE", parser.getName())) {
                            break;
                        }
                    }
                    // Added even if the document ended before the closing tag.
                    rtn.add(licenseInfo);
                }
            }

        } catch (Exception e) {
            Log.d("billing_1507", e.getMessage(), e);
            rtn = new ArrayList<IabRestoreHelper.LicenseInfo>();
        }

        return rtn;
    }

    /**
     * 商品名、販売価格、通貨種別取得
     *
     * @return 取得成功時true、失敗時はerrorHashにエラー情報を格納してfalse
     */
    public static boolean parseReceiptInfo(String productId, Map<String, String> errorHash) {

        // Reads the inventory cached in IabHelper rather than querying Google Play again, so the
        // SKU must already have been loaded there.
        Inventory inv = IabHelper.getInvInfo();
        int response = 0;
        String message = "Inventory refresh successful.";
        IabResult result = new IabResult(response, message);
        if (result.isFailure()) {
            // エラーなので処理中断
            LogUtil.logError("billing_1511", "Failed: query product details["
                    + result + "]");

            errorHash.put(KEY_RECEIPT_ERROR, String.valueOf(result.getResponse()));
            errorHash.put(KEY_IS_GOOGLE_ERROR, String.valueOf(true));
            return false;
        }
        // A SKU missing from the cached inventory fails with code 4 and a Google error flag.
        SkuDetails skuData = inv.getSkuDetails(productId);
        if (skuData == null) {
            // 一覧に含まれていない
            LogUtil.logError("billing_1511", "product details is null.");

            errorHash.put(KEY_RECEIPT_ERROR,
                    String.valueOf(4));
            errorHash.put(KEY_IS_GOOGLE_ERROR, String.valueOf(true));
            return false;
        }

        Log.d("billing_1507", "SkuDetails:" + skuData);
        String itemTitle;
        String currency;
        String price;

        // 金額は先頭の通貨記号を除いて取得
        // ¥1000の場合 先頭の¥を取得
        // $100の場合 先頭の$を取得
        // RM1000.00の場合 数値以外をRM
        // *数値は,.以外だと非対応
        String specialCurrencySymbol = skuData.getPrice().substring(0, 1);
        // A leading fullwidth yen sign (U+FFE5) gives JPY and a leading "$" gives USD; the price
        // is everything after that first character, e.g. "$1,000.00" gives "1000.00" once commas
        // are removed below.
        if ("\uFFE5".startsWith(specialCurrencySymbol)) {
            // “￥”は JPYとする。
            currency = "JPY";
            price = skuData.getPrice().substring(1);
        } else if ("$".startsWith(specialCurrencySymbol)) {
            // “$”は USDとする。
            currency = "USD";
            price = skuData.getPrice().substring(1);
        } else {
            // その他 数値を抜き出して前後で切り分けし、通貨とする。
            Matcher matcher = Pattern.compile("[0-9,.]+").matcher(skuData.getPrice());
            // Other formats need at least one run of digits, commas or dots; without one the call
            // fails with code 997 and a non-Google flag.
            if (!matcher.find()) {
                // エラーにして停止
                LogUtil.logError("billing_1511", "price is not.");

                errorHash.put(KEY_RECEIPT_ERROR, String.valueOf(997));
                errorHash.put(KEY_IS_GOOGLE_ERROR, String.valueOf(false));
                return false;
            }
            String matchString = matcher.group();
            // Splits around the first numeric run, and String.split drops a trailing empty piece:
            // "RM1000.00" gives ["RM"], so the text before is the currency; "1.000,00 kr" gives
            // ["", " kr"], so the currency is " kr" with its space.
            String[] prices = skuData.getPrice().split(matchString);
            // 数値の前か?後か?
            if (prices.length == 1) {
                // 前
                currency = prices[0];
            } else if (prices.length == 2) {
                // 後
                currency = prices[1];
            } else {
                // Any other split result leaves the currency null while the price is still set.
                currency = null;
            }
            price = matchString;
        }

        // Keeps the title text before the first " (", e.g. "Gold Pack (My App)" becomes "Gold
        // Pack".
        itemTitle = skuData.getTitle().split(" \\(")[0];

        errorHash.put("item_name", itemTitle);
        errorHash.put("currency", currency);
        // Commas are removed from the price, so "1,000" is stored as "1000"; dots stay.
        errorHash.put("price", price.replace(",", ""));

        LogUtil.logDebug("billing_1511", "info: item title: " + errorHash.get("item_name")
                + " currency: " + errorHash.get("currency")
                + " price: " + errorHash.get("price")
                );
        return true;
    }

    /**
     * After this, restoreItems skips its query; destoryPurchase needs a new restore to build a
     * helper first.
     */
    public void dispose() {
        if (mIabHelper != null) {
            mIabHelper.dispose();
            mIabHelper = null;
        }
    }

    /**
     * 復旧対象から有効なPurchaseデータを取得
     */
    public Purchase getRestoreTargetPurchase(Context context, ArrayList<Purchase> restoreData) {

        // An empty list returns null.
        Purchase rtn = null;
        if (restoreData.size() == 0) {
            // 復旧対象の購入情報が１件もない場合
        } else {
            // 復旧対象の購入情報が１件以上ある場合
            ReceiptBean receiptBean = ReceiptUtil.readReceipt(context);

            // 自身の購入情報が復旧対象内に存在する場合
            // そのデータを対象とそのpidを処理対象とする
            // 復旧対象内に有効なデータがない場合は復旧対象の先頭のデータを対象とそのpidを処理対象とする
            boolean found = false;
            // Prefers the purchase whose SKU equals the stored receipt's product id; without such
            // a match the first purchase in the list is used.
            for (Purchase Purchase : restoreData) {
                if (TextUtils.equals(Purchase.getSku(), receiptBean.getProductId())) {
                    found = true;
                    rtn = Purchase;
                    break;
                }
            }
            if (!found) {
                rtn = restoreData.get(0);
            }

        }
        return rtn;
    }

    /**
     * 復旧対象の購入情報(1件)に対する復旧処理
     */

    public void restoreReceiptInfo(Context context, Purchase Purchase)
            throws RestoreableException, WebAppInfoNotFoundException, RestoreReceiptErrorException,
            RestoreReceiptNotExistsPIDException {
        // Builds a receipt for one purchase and writes it. If a receipt already exists, its
        // non-empty authtoken, buyer id and type override the rebuilt values.
        try {
            ReceiptBean newReceipt = null;
            InAppBillingManager iabmgr = InAppBillingManager.getInstance(context);

            // Only when a receipt exists is the previous one passed in, which puts its pid first
            // among the candidates.
            if (iabmgr.hasReceipt()) {
                // リストア処理
                ReceiptBean prevReceipt = ReceiptUtil.readReceipt(context);
                newReceipt = createReceipt(context, Purchase, prevReceipt);
                if(!TextUtils.isEmpty(prevReceipt.getAuthtoken())) {
                    newReceipt.setAuthtoken(prevReceipt.getAuthtoken());
                }
                if(!TextUtils.isEmpty(prevReceipt.getBuyerId())) {
                    newReceipt.setBuyerId(prevReceipt.getBuyerId());
                }
                if(!TextUtils.isEmpty(prevReceipt.getType())) {
                    newReceipt.setType(prevReceipt.getType());
                }
            } else {
                // 復旧情報がまるで無い場合
                newReceipt = createReceipt(context, Purchase, null);
            }
            // レシート情報を復元
            ReceiptUtil.writeReceipt(context, newReceipt);
        } catch (RestoreableException e) {
            // The four declared exceptions pass through unchanged; any other exception is wrapped
            // in RestoreReceiptErrorException carrying its message.
            e.printStackTrace();
            throw e;
        } catch (WebAppInfoNotFoundException e) {
            e.printStackTrace();
            throw e;
        } catch (RestoreReceiptErrorException e) {
            e.printStackTrace();
            throw e;
        } catch (RestoreReceiptNotExistsPIDException e) {
            e.printStackTrace();
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
            throw new RestoreReceiptErrorException(e.getMessage());
        }
    }

    /**
     * 購入情報をGooglePlayで消費する
     */
    public void destoryPurchase(Purchase targetPurchase, IabHelper.OnConsumeFinishedListener l) {
        final Purchase finalTargetPurchase = targetPurchase;
        final IabHelper.OnConsumeFinishedListener finalL = l;
        // Consumption is posted to the main thread and reported through l. It relies on mIabHelper
        // from an earlier restore, not yet disposed, when the task runs.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                mIabHelper.consumeAsync(finalTargetPurchase, finalL);
            }
        });
    }

}
