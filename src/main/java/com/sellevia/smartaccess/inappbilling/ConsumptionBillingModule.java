/*
 * Serves one HTTP interface of an embedded micro server that starts a billing purchase. dispatch
 * reads the query parameters, sets up the server logger and the crash-reporting handler, then
 * hands the flow to a worker thread, so dispatch returns before any answer is written. On the
 * worker, startPurchaseFlow chooses one of three paths. An unsent receipt in the purchased state
 * goes to the purchase notice. Purchases still found on Google Play also go to the purchase
 * notice. With neither, InAppBillingManager starts a new purchase. Every path ends in
 * returnResponse, which broadcasts the code and writes it as the HTTP body.
 */
package com.sellevia.smartaccess.inappbilling;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.sellevia.android.smartaccess4car.extend.util.AppInfoUtil;
import com.sellevia.smartaccess.inappbilling.activity.GooglePlayActivity;
import com.sellevia.smartaccess.inappbilling.chef_station.ServerLogger;
import com.sellevia.smartaccess.inappbilling.util.IabRestoreHelper;
import com.sellevia.smartaccess.inappbilling.util.IabResult;
import com.sellevia.smartaccess.inappbilling.util.LogUtil;
import com.sellevia.smartaccess.inappbilling.util.Purchase;
import com.dalvavan.microserver.http.BasicHeader;
import com.dalvavan.microserver.http.Header;
import com.dalvavan.microserver.modulekit.MSHTTPRequest;
import com.dalvavan.microserver.modulekit.MSHTTPResponder;
import com.dalvavan.microserver.modulekit.MSModuleDelegate;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * One instance serves every request on this interface. Its context and responder fields are shared
 * by the dispatch thread, each worker thread it starts, and the restore callbacks.
 */
public class ConsumptionBillingModule implements MSModuleDelegate {

    /**
     * Prepended to every result code in returnResponse, so the result "000" is sent as "2000".
     */
    private static final String IF_IDENTIFIER = "2";

    private static final String TAG = "ConsumptionBillingModule";

    private Context context;

    /**
     * Replaced on every dispatch and read later by returnResponse from the worker or callback
     * thread. A response is written to whichever responder the field holds when returnResponse
     * runs.
     */
    private MSHTTPResponder responder;

    /**
     * コンストラクタ.
     *
     */
    public ConsumptionBillingModule(Context context) {
        this.context = context;
        // The application context, not the one passed in, is handed to BillingObserverThread's
        // static field, so that static field never holds the shorter-lived context.
        BillingObserverThread.init(context.getApplicationContext());
    }

    @Override
    public void dispatch(MSHTTPRequest request, MSHTTPResponder responder) {
        // Turns debug logging on for every request, so the URL and parameter logs below always
        // print.
        LogUtil.setEnableDebug(true);
        LogUtil.logDebug(TAG, "start dispatch");

        // Keys missing from the query read as null from the map, and those nulls flow unchanged
        // into the logger and the purchase call.
        final HashMap<String, String> requestParam = parseUrl(request.getRequestInfo().getRequestLine().getUri());
        // サーバーログ初期化
        ServerLogger.initLogger(
                this.context,
                Const.SeqType.consumption_billing,
                requestParam.get(Const.KEY_IDTYPE),
                requestParam.get(Const.KEY_AUTHTOKEN),
                requestParam.get(Const.KEY_PID),
                requestParam.get(Const.KEY_ITEMID),
                requestParam.get(Const.KEY_PRODUCTID)
        );
        // 監視スレッド起動
        BillingObserverThread.prepareObserver(this.context, Const.SeqType.consumption_billing);

        this.responder = responder;

        if( (null == request) || (null == responder) ) {

            LogUtil.logError(TAG, "request or response is null");
        } else {

            try {
                // The anonymous subclass runs the whole purchase flow off the dispatch thread. Its
                // inherited start reinstalls the uncaught-exception handler with the context from
                // init, replacing the handler installed just above.
                final BillingObserverThread thread = new BillingObserverThread() {
                    @Override
                    public void run() {
                        // Gives the worker thread its own Looper, which Android requires before a
                        // Handler can be created on a thread that has none.
                        Looper.prepare();
                        String type = requestParam.get(Const.KEY_IDTYPE);
                        String authtoken = requestParam.get(Const.KEY_AUTHTOKEN);
                        String pid = requestParam.get(Const.KEY_PID);
                        String itemid = requestParam.get(Const.KEY_ITEMID);
                        String product_id = requestParam.get(Const.KEY_PRODUCTID);
                        String buyer_id = requestParam.get(Const.KEY_BUYER_ID);
                        String start_date = requestParam.get(Const.KEY_START_DATE);

                        // 認証トークンはログに出力しない
                        StringBuilder sb = new StringBuilder();
                        // Only whether a token was supplied is logged: a present authtoken prints
                        // as *** and a missing one prints as null.
                        sb.append("info: Request Params\n").append("-----------------------\n")
                                .append(Const.KEY_IDTYPE).append("=").append(type).append("\n")
                                .append(Const.KEY_AUTHTOKEN).append("=").append(authtoken != null ? "***" : null).append("\n")
                                .append(Const.KEY_PID).append("=").append(pid).append("\n")
                                .append(Const.KEY_ITEMID).append("=").append(itemid).append("\n")
                                .append(Const.KEY_PRODUCTID).append("=").append(product_id).append("\n")
                                .append(Const.KEY_BUYER_ID).append("=").append(buyer_id).append("\n")
                                .append(Const.KEY_START_DATE).append("=").append(start_date).append("\n")
                                .append("-----------------------");
                        LogUtil.logDebug("BillingObserverThread", sb.toString());

                        // 課金要求
                        startPurchaseFlow(type, authtoken, pid, itemid, product_id, buyer_id, start_date);
                    }
                };
                thread.start();
            } catch (IllegalThreadStateException e) {
                LogUtil.logError(TAG, "Failed: Thread.start");
                e.printStackTrace();
                // The caller receives "2999", which is RESULT_API_UNKNOWN_ERROR with the interface
                // prefix.
                returnResponse(Const.RESULT_API_UNKNOWN_ERROR);
            }

            LogUtil.logDebug(TAG,"end dispatch");
        }

    }

    /**
     * URLの文字列から必要なパラメータのみを抽出して返す.
     *
     * @param url 文字列
     * @return パラメータ
     */
    private HashMap<String, String> parseUrl(String url) {
        // A null URL yields an empty map. Otherwise the whole URI is decoded, then split on & and
        // =. For example, "/billing?type=1&pid=8080&item_id" gives type "1", pid "8080" and
        // item_id null.
        HashMap<String, String> map = new HashMap<String, String>();
        if (null == url) {
            return map;
        }

        try {
            // If UTF-8 is unsupported, the exception is only printed and the raw, still-encoded
            // URI is parsed as it is.
            url = URLDecoder.decode(url, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        //[DEBUG] 認証トークンは伏せて出力
        LogUtil.logDebug(TAG, "info: Get URL："+url.replaceAll("(authtoken=)[^&]*", "$1***"));

        String[] params = url.split("&");
        if(params.length == 0) {
            return map;
        }

        // Only the first segment carries the path. Cutting after the last ? turns
        // "/billing?type=1" into "type=1". A segment with no ? is kept whole, because lastIndexOf
        // returns -1 and substring starts at 0.
        int lastPos = params[0].lastIndexOf("?");
        params[0] = params[0].substring(lastPos + 1);

        for (String param : params) {
            // split drops trailing empty strings. "pid=" yields one element and so a null value. A
            // bare "=" yields none and is stored under the key "=" with a null value. "a=b=c"
            // keeps only "b".
            String[] valSet = param.split("=");
            if (valSet.length == 0) {
                valSet = new String[]{param, null};
            } else if(valSet.length == 1){
                valSet = new String[]{valSet[0], null};
            }
            // A repeated key keeps its last value, since put replaces the earlier entry.
            map.put(valSet[0], valSet[1]);
        }

        return map;
    }

    /**
     * 購入通知（復元）処理を行い、その結果をレスポンス.
     */
    private void startPurchaseNotice() {
        // Both outcomes end in returnResponse, so the restore result or error code becomes the
        // HTTP response with the interface prefix.
        PurchaseNoticeModule.restore(this.context, new PurchaseNoticeModule.PNRestoreListener(){
            @Override
            public void onFinish(String result) {
                returnResponse(result);
            }
            @Override
            public void onError(String code)   {
                returnResponse(code);
            }
        });
    }

    /**
     * 購入処理を開始.
     *
     */
    private void startPurchaseFlow(final String type, final String authtoken,
                                   final String pid, final String itemid, final String product_id, String buyer_id, final String start_date)
    {

        // @0.シーケンス開始ログ送信
        ServerLogger.postLicenseDetailRequest(this.context, Const.SeqIab.A001, null, null);

        if (this.context != null) {
            InAppBillingManager manager = InAppBillingManager.getInstance(this.context);
            // A receipt already in the purchased state takes priority. It is notified to the
            // server before Google Play is queried or any new purchase is attempted.
            if (manager.hasReceiptPurchaseStateAfter()) {

                //購入状態が分かる未送信レシートＤＢが１件以上存在する場合
                ServerLogger.postLicenseDetailRequest(this.context, Const.SeqIab.A005, null, null);
                //購入通知処理へ移行させる
                startPurchaseNotice();
            } else {
                //購入状態が分かる未送信レシートＤＢが１件も存在しない場合

                IabRestoreHelper paRestore = new IabRestoreHelper(AppInfoUtil.getCurrentWiFiPort());
                // The helper is built for the current Wi-Fi port, and each callback disposes it
                // before answering.
                paRestore.restorePurchase(
                        this.context,
                        null,
                        new IabRestoreHelper.RestoreListener() {
                            public void onStart(IabRestoreHelper instance) {}
                            public void onFinish(IabRestoreHelper instance, IabResult result, String code, ArrayList<Purchase> restorePurchaseInfoList) {
                                InAppBillingManager manager = InAppBillingManager.getInstance(ConsumptionBillingModule.this.context);
                                instance.dispose();
                                //Googleから購入情報を取得できた場合
                                if (restorePurchaseInfoList.size() > 0) {

                                    //サーバーに購入通知（復元処理）リクエスト送信　
                                    ServerLogger.postLicenseDetailRequest(ConsumptionBillingModule.this.context, Const.SeqIab.A006, String.valueOf(result.getResponse()), null);
                                    // A purchase already on Google Play is sent to the purchase
                                    // notice, so no new purchase starts for it.
                                    startPurchaseNotice();
                                } else {
                                    //購入情報が無い場合

                                    //購入処理を開始し、その結果をレスポンス
                                    String retCode = manager.startPurchase(type, authtoken, pid, itemid, product_id, buyer_id, start_date);
                                    // startPurchase returns the result code string directly, and
                                    // that string is sent as the response.
                                    returnResponse(retCode);
                                }
                            }
                            public void onError(IabRestoreHelper instance, IabResult result, String code) {
                                // Google Play接続失敗
                                ServerLogger.postLicenseDetailRequest(ConsumptionBillingModule.this.context, Const.SeqIab.A007, String.valueOf(result.getResponse()), null);
                                instance.dispose();
                                // The helper's code is returned as it is. The A007 log entry
                                // carries Play's numeric response instead.
                                returnResponse(code);
                            }
                        });

            }
        } else {
            LogUtil.logWarn(TAG, "info: Arg NULL[context : "+context+"]");
            LogUtil.logWarn(TAG, "info: not do anything.");
            // Looks up 997 in RESULT_CODE_MAP, which gives "997", sent as "2997".
            returnResponse(Const.RESULT_CODE_MAP.get(Const.API_PARAM_ERROR));
        }
    }

    /**
     * 購入処理のレスポンスをレスポンス.
     *
     * @param code 結果コード
     */
    private void returnResponse(String code) {

        // Prefixes the interface digit: "000" becomes "2000". A null code becomes "2null", because
        // StringBuilder appends a null String as the text null.
        String responseCode = (new StringBuilder()).append(IF_IDENTIFIER).append(code).toString();

        // The same prefixed code is broadcast under GooglePlayActivity's action and extra key
        // before the HTTP body is written.
        Intent intent = new Intent(GooglePlayActivity.ACTION_FINISH_BILLING);
        intent.putExtra(GooglePlayActivity.KEY_BILLING_RESULT, responseCode);
        this.context.sendBroadcast(intent);

        byte[] data = {};
        try {
            data = responseCode.getBytes("UTF-8");

            LogUtil.logDebug(TAG, "info: response data["+ responseCode +"]");
        } catch (UnsupportedEncodingException e) {
            LogUtil.logError(TAG, "Failed: returnResponse");
            // Used only if UTF-8 encoding fails. It replaces the computed code entirely.
            byte[] erroData = {0x32, 0x39, 0x39, 0x39};
            data = erroData;
        }
        // Content-Length is the byte count of the encoded code, e.g. 4 for "2000". Connection:
        // close ends the connection after this one response. The wildcard
        // Access-Control-Allow-Origin lets a browser page from any origin read the body.
        Header[] responseHeader = {
                new BasicHeader("Connection", "close"),
                new BasicHeader("Cache-Control", "no-cache"),
                new BasicHeader("Access-Control-Allow-Origin", "*"),
                new BasicHeader("Content-Length", Integer.toString(data.length))
        };
        LogUtil.logDebug(TAG, "info: 200 ready.");
        // The status is always 200, so success or failure is carried only by the code in the body.
        // Start, write and close must run in this order.
        this.responder.startResponse(200, responseHeader);
        LogUtil.logDebug(TAG, "info: responder.");
        this.responder.writeResponseData(data);
        this.responder.closeResponse();

    }


}
