package com.android.lib.mcm;

import android.content.Context;
import android.content.Intent;

import com.sellevia.smartaccess.inappbilling.InAppBillingManager;
import com.sellevia.smartaccess.inappbilling.activity.GooglePlayActivity;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 購入再通知ポーリング: while a bought item's receipt is unsent (purchase state "1"), opens
 * GooglePlayActivity for the purchase notice at a fixed interval; stops when none is left.
 */
public class PurchaseNoticePollingUtil {

    /** ポーリング間隔（ミリ秒） */
    static final long POLLING_INTERVAL = 60 * 1000L;

    private static Timer sTimer;

    public static synchronized void startPolling(Context context) {
        if (sTimer != null) {
            return;
        }
        final Context appContext = context.getApplicationContext();
        sTimer = new Timer();
        sTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (InAppBillingManager.getInstance(appContext).hasReceiptPurchaseStateAfter()) {
                    startPurchaseNotice(appContext, true);
                } else {
                    stopPolling(appContext);
                }
            }
        }, POLLING_INTERVAL, POLLING_INTERVAL);
    }

    public static synchronized void stopPolling(Context context) {
        if (sTimer != null) {
            sTimer.cancel();
            sTimer = null;
        }
    }

    /**
     * 購入再通知を今すぐ行う.
     */
    public static void requestPurchaseNotice(Context context) {
        startPurchaseNotice(context.getApplicationContext(), false);
    }

    private static void startPurchaseNotice(Context context, boolean polling) {
        Intent intent = new Intent(context, GooglePlayActivity.class);
        intent.putExtra(GooglePlayActivity.KEY_BILLING_POLLING, polling);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
