/*
 * Installs a process-wide uncaught-exception handler that reports a crash to the billing log
 * server and then hands it to the handler that was the default when this class loaded. init stores
 * a context once. prepareObserver can be called directly, and start calls it again before the
 * thread runs, so every start replaces the global handler. The report carries only the class name
 * of the exception or of its direct cause.
 */
package com.sellevia.smartaccess.inappbilling;

import android.content.Context;
import android.util.Log;

import com.sellevia.smartaccess.inappbilling.chef_station.ServerLogger;
import com.sellevia.smartaccess.inappbilling.util.LogUtil;

/**
 * 課金関係の処理を行うためのスレッド.<br>
 * サーバーログ送信等を行う。
 */
public class BillingObserverThread extends Thread {
    // ログ用タグ
    public static final String TAG = "BillingObserverThread";
    // アプリケーションのデフォルトハンドラ
    private final static Thread.UncaughtExceptionHandler mDefaultHandler = Thread
            .getDefaultUncaughtExceptionHandler();
    /**
     * Set by init from ConsumptionBillingModule's constructor and read only by start, so a thread
     * started before init reports with a null context.
     */
    private static Context sContext = null;
    private Const.SeqType mSeqType = null;

    public BillingObserverThread() {
        super();
    }

    public BillingObserverThread(Runnable target) {
        super(target);
    }

    public static void init(Context context) {
        sContext = context;
    }

    /*
     * Threadの解放確認
     */
    @Override
    protected void finalize() throws Throwable {
        Log.d("billing_1511", "destroy " + BillingObserverThread.class.getSimpleName() + " : " + this.getId());
        super.finalize();
    }

    /**
     * スレッド監視開始処理.
     *
     * @param context コンテキスト
     * @param seqType スレッド監視種別（課金要求処理/購入通知処理）
     */
    public static void prepareObserver(final Context context, final Const.SeqType seqType) {
        // アプリケーションのデフォルトハンドラで、アプリの最後で実行される処理を差し替える
        Thread.setDefaultUncaughtExceptionHandler(new UncaughtExceptionHandler() {
            // mDefaultHandler is captured once at class load, so each new handler delegates to
            // that original handler and not to the one it replaces; repeated calls therefore never
            // chain reports.
            @Override
            public void uncaughtException(Thread thread, Throwable ex) {
            	LogUtil.logDebug(TAG, "call uncaughtException:"+ex.getClass().getName());

                // サーバーへエラー通知
                sendLog(context, seqType, ex);

                // 本来の処理を行う
                mDefaultHandler.uncaughtException(thread, ex);
            }
        });
    }
    
    /*
     * Threadの開始確認
     */
    @Override
    public synchronized void start() {
        Log.d("billing_1511", "start " + BillingObserverThread.class.getSimpleName() + " : " + this.getId());
        // Reinstalls the handler before the thread runs, using the context from init and this
        // thread's mSeqType, and replaces any handler set earlier.
        prepareObserver(sContext, mSeqType);
        super.start();
    }

    /**
     * ログ送信処理.
     *
     * @param context コンテキスト
     * @param seqType スレッド監視種別（課金要求処理/購入通知処理）
     * @param exception 例外
     */
    private static void sendLog(Context context, Const.SeqType seqType, Throwable exception) {
        // Unwraps only one level: a RuntimeException caused by an IOException is reported as
        // java.io.IOException, and an exception without a cause is reported as itself.
        Throwable ex = (exception.getCause() != null)? exception.getCause() : exception;
        String errcode = ex.getClass().getName();
        // 例外を通知
        ServerLogger.postLicenseDetailRequest(context, Const.SeqIab.Exception, errcode, null);
    }

}
