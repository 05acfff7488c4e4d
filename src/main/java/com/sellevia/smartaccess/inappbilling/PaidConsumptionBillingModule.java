/*
 * Handles one micro-server HTTP request by passing its query parameters to the blocking wallet
 * purchase-notice flow and answering with the result. dispatch stores the responder and reads the
 * request URI, then starts a worker thread. That thread parses the URI into a map, calls
 * InAppBillingManager.startPurchaseNoticeForGoogleWallet, and writes the response when the call
 * returns. Every response body is IF_IDENTIFIER followed by a result code string. The responder is
 * a field shared with the worker thread, so a later dispatch replaces it.
 */
package com.sellevia.smartaccess.inappbilling;

import android.content.Context;
import android.os.Looper;

import com.sellevia.smartaccess.inappbilling.util.LogUtil;
import com.dalvavan.microserver.http.BasicHeader;
import com.dalvavan.microserver.http.Header;
import com.dalvavan.microserver.modulekit.MSHTTPRequest;
import com.dalvavan.microserver.modulekit.MSHTTPResponder;
import com.dalvavan.microserver.modulekit.MSModuleDelegate;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;

/**
 * 課金リクエストを受け、購入通知処理を行う.
 *
 */
public class PaidConsumptionBillingModule implements MSModuleDelegate {
    /** タグ. */
    private static final String TAG = "PaidConsumptionBillingModule";

    /** IF識別子. */
    private static final String IF_IDENTIFIER = "3";

    /** コンテキスト. */
    private Context context;

    /** Responder. */
    private MSHTTPResponder responder;

    /**
     * コンストラクタ.
     * @param context コンテキスト
     */
    public PaidConsumptionBillingModule(Context context) {
        this.context = context;
    }

    @Override
    public void dispatch(MSHTTPRequest request, MSHTTPResponder responder) {
        // Debug logging is switched on at the start of every request.
        LogUtil.setEnableDebug(true);
        LogUtil.logDebug(TAG, "start dispatch");

        //nullableチェック
        if (request == null || responder == null) {
            LogUtil.logError(TAG, "request or response is null."
                                  +" request["+request+"]"
                                  +", responder["+responder+"]");
            //この場合は、返す値がないので何もしない。
            return;
        }

        // The responder is stored before the context check so that the early 997 response below
        // can be written through it.
        this.responder = responder;

        //contextがnullなら用意できない
        if (context == null) {
            LogUtil.logWarn(TAG, "Arg NULL[context : "+context+"]");
            LogUtil.logWarn(TAG, "not do anything.");
            //結果コード変換化
            int resultCode = 997;
            // 997 is looked up in Const.RESULT_CODE_MAP directly, because no InAppBillingManager
            // can be created without a context.
            String resultString = Const.RESULT_CODE_MAP.get(resultCode);
            returnResponse(resultString);
            return;
        }

        //リクエストURLを取得
        final String url = request.getRequestInfo().getRequestLine().getUri();

        //別スレッドでパースと課金処理を実行
        try {
            // The flow blocks until the notice finishes, so it runs on its own thread and dispatch
            // returns at once. Looper.prepare attaches a Looper to that thread before the flow
            // runs.
            Thread thread = new Thread() {
                @Override
                public void run(){
                    Looper.prepare();
                    //取得したURLをパースする
                    HashMap<String,String> map = parseUrl(url);

                    //課金処理実行
                    startPurchaseFlow(map);
                }
            };
            thread.start();
        } catch (IllegalThreadStateException e) {
            // start throws IllegalThreadStateException only for a thread already started. In that
            // case the body is built from the literal "999" with no map lookup.
            LogUtil.logError(TAG, "Thread.start");
            e.printStackTrace();
            returnResponse("999");
        }
    }

    /**
     * URLをパースして、MapObjectに変換.
     * @param url GETリクエストのURL
     * @return 変換結果
     */
    private HashMap<String, String> parseUrl(String url) {
        HashMap<String, String> map = new HashMap<String, String>();

        //nullは空のmapを返す
        if (url == null) {
            return map;
        }

        try {
            // Decoding runs before splitting, so a %26 or %3D inside a value acts as a separator.
            // If decoding fails, the raw URL is used.
            url = URLDecoder.decode(url, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        //認証トークンを含むパラメータはログに出さない
        int queryIndex = url.indexOf("?");
        // Only the part before '?' is logged, which keeps authtoken out of the log.
        LogUtil.logDebug(TAG, "info: Get URL："+(queryIndex < 0 ? url : url.substring(0, queryIndex)));

        //GETパラメータを分解
        String getParams[] = url.split("&");
        //URLのみでパラメータなしの場合
        if (getParams.length == 0) {
            return map;
        }

        //'?'の位置を検出
        int startIndex = getParams[0].lastIndexOf("?");
        //'?'以降を取得
        getParams[0] = getParams[0].substring((startIndex+1));

        String keyValue[];
        for (String value : getParams) {
            //配列に格納
            keyValue = value.split("=");
            // "=" splits into an empty array, and "key" or "key=" into one element; both are
            // padded so the value is null. In "a=b=c" the "c" is dropped, and a duplicate key
            // keeps its last value.
            if (keyValue.length == 0) {
                //2次配列の処理用に、２つの要素を持つ1次配列として生成。
                keyValue = new String[]{value, null};
            } else if (keyValue.length == 1) {
                //値が取れなかったのでnullとして動かす
                keyValue = new String[]{keyValue[0], null};
            }
            //マップに追加
            map.put(keyValue[0], keyValue[1]);
        }
        return map;
    }

    /**
     * 課金処理の実施.
     * @param map マッピングオブジェクト
     */
    private void startPurchaseFlow(HashMap<String,String> map) {
        // Missing keys come back null, and the manager's parameter check rejects the required
        // ones.
        String type = map.get("type");
        String authtoken = map.get("authtoken");
        String buyerId = map.get("buyer_id");
        String pid = map.get("pid");
        String itemId = map.get("item_id");
        String productId = map.get("product_id");
        String receipt = map.get("receipt");
        String itemName = map.get("item_name");
        String currency = map.get("currency");
        String price = map.get("price");
        String startDate = map.get("start_date");

        LogUtil.logDebug(TAG, "info: Request Params\n-----------------------"
                             +"\ntype="         +type
                             +"\nauthtoken="    +(authtoken == null ? null : "****")
                             +"\nbuyer_id="     +buyerId
                             +"\npid="          +pid
                             +"\nitem_id="      +itemId
                             +"\nproduct_id="   +productId
                             +"\nreceipt="      +receipt
                             +"\nitem_name="    +itemName
                             +"\ncurrency="     +currency
                             +"\nprice="        +price
                             +"\nstart_date="   +startDate
                             +"\n-----------------------");

        //呼び出し開始
        InAppBillingManager manager = InAppBillingManager.getInstance(context);
        // Blocks this worker thread until the manager's latch is released.
        String result = manager.startPurchaseNoticeForGoogleWallet(
            type, authtoken, buyerId, pid, itemId, productId, receipt, itemName, currency, price, startDate
        );

        returnResponse(result);
    }

    /**
     * レスポンスを返す.
     * @param resultCode 結果コード文字列
     */
    private void returnResponse(String resultCode) {
        // The body is the identifier followed by the code; for example, a "999" result gives
        // "3999".
        String dataString = IF_IDENTIFIER+resultCode;
        byte[ ] data = null;
        int length = 0;
        try {
            data = dataString.getBytes("UTF-8");
            length = data.length;
            LogUtil.logDebug(TAG, "info: response data["+dataString+"]");
        } catch (UnsupportedEncodingException e) {
            LogUtil.logError(TAG, "Failed: returnResponse");
            //発生することはないのでコードをハードコーディング
            byte[ ] _data = { 51, 57, 57, 57 };
            data = _data;
            length = data.length;
        }

        //ヘッダ情報
        Header[ ] headers = new Header[4];
        headers[0] = new BasicHeader("Connection", "close");
        headers[1] = new BasicHeader("Cache-Control", "no-cache");
        headers[2] = new BasicHeader("Access-Control-Allow-Origin", "*");
        // Content-Length is the byte count of the encoded body, and "Connection: close" makes each
        // exchange carry exactly one response.
        headers[3] = new BasicHeader("Content-Length", Integer.toString(length));
        LogUtil.logDebug(TAG, "info: 200 ready.");
        // レスポンス内容を書き込む
        responder.startResponse(200, headers);
        LogUtil.logDebug(TAG, "info: responder.");
        responder.writeResponseData(data);
        responder.closeResponse();
    }

}
