/*
 * Holds the constants shared by the billing library: request and response parameter names, the
 * result-code strings returned to the caller, and RESULT_CODE_MAP. RESULT_CODE_MAP turns integer
 * codes from Google Play, the IAB helper, CN1121 license issuing, the API server, restore search
 * and license issuing into those strings. SeqType and SeqIab mark where in a billing sequence a
 * server log entry was raised, and getSeqNo joins the two into one sequence number. Result strings
 * are three digits, and ConsumptionBillingModule later prefixes them with its interface digit.
 */
package com.sellevia.smartaccess.inappbilling;

import android.util.Log;

import java.util.HashMap;

/**
 * 定数クラス.
 *
 */
public final class Const {
    /** ライブラリバージョン */
    public static final String LIB_VERSION = "1.3.1";
    /** 正常終了 */
    public static final int NO_ERROR = 0;
    /** APIサーバーダウン時のエラー状態 */
    public static final int API_SERVER_DOWN_ERROR = 998;
    /** パラメーターエラー */
    public static final int API_PARAM_ERROR = 997;
    /** 未送信レシートエラー */
    public static final int API_UNSENT_RECEIPT_ERROR = 996;
    public static final int BILLING_RESPONSE_RESULT_ERROR_DEFAULT = 100;

    /** 認証開始前状態（認証トークンが無い場合、少なくとも一度認証を行っていない場合等） */
    public static final String PURCHASE_STATE_BEFORE = "0";
    /** 購入処理完了済状態 */
    public static final String PURCHASE_STATE_AFTER = "1";
    /** 購入処理途中状態 */
    public static final String PURCHASE_STATE_PENDING = "2";

    /** リクエストパラメータ：電装連のユーザーを識別するデータ（ポート番号） */
    public static final String KEY_PID = "pid";

    /** リクエストパラメータ：ユーザーを識別するデータ種別 */
    public static final String KEY_IDTYPE = "type";
    /** リクエストパラメータ：認証トークン */
    public static final String KEY_AUTHTOKEN = "authtoken";
    /** リクエストパラメータ：アイテムID */
    public static final String KEY_ITEMID = "item_id";
    /** リクエストパラメータ：プロダクトサイクルID　*/
    public static final String KEY_PRODUCTID = "product_id";
    /** リクエストパラメータ：ユーザーを識別するデータ（電装連の購入者ID） */
    public static final String KEY_BUYER_ID = "buyer_id";
    /** リクエストパラメータ：キャリアでの購入開始日時 */
    public static final String KEY_START_DATE = "start_date";
    /** リクエストパラメータ：レイアウトID */
    public static final String KEY_LAYOUTID = "layout_id";
    /** レスポンスパラメータ：RSA秘密鍵 */
    public static final String KEY_RSAKEY = "rsa_key";
    /** レスポンスパラメータ：レシート */
    public static final String KEY_RECEIPT = "receipt";
    /** レスポンスパラメータ：署名 */
    public static final String KEY_SIGNATURE = "signature";
    /** 通貨 */
    public static final String KEY_CURRENCY = "currency";
    /** 金額 */
    public static final String KEY_PRICE = "price";
    /** アイテム名 */
    public static final String KEY_ITEMNAME = "item_name";
    /** 共通レスポンス/リクエストパラメータ：キャリアのエラーコード  */
    public static final String KEY_RESULT_CODE_GOOGLE_API = "result_code_google_api";
    /** 共通レスポンス/リクエストパラメータ：結果コード */
    public static final String KEY_RESULT_CODE = "result_code";
    /** リクエストパラメータ：購入状態 */
    public static final String KEY_PURCHASE_STATE = "purchase_state";

    // 連携アプリ間で共有する定数
    public static final String ACTION_INAPPBILLING_PURCHASE = "action.inappbilling.RESULT_PURCHASE";

    /** ライセンス発行成功 */
    public static final String RESULT_OK = "000";

    /** ユーザーキャンセル */
    public static final String RESULT_USER_CANCELED = "101";

    /** サービスが利用できない（課金プロセス側の処理失敗などが返却された場合） */
    public static final String RESULT_SERVICE_UNAVAILABLE = "102";

    /** 課金要求が利用できない（未対応の場合などが返却された場合） */
    public static final String RESULT_BILLING_UNAVAILABLE = "103";

    /** 商品が利用できない（キャリアに未登録などの場合） */
    public static final String RESULT_ITEM_UNAVAILABLE = "104";

    /** 設定エラー（署名エラーなど） */
    public static final String RESULT_DEVELOPER_ERROR = "105";

    /** 課金プロセス側の各種エラー or 予期せぬエラー（サービスが利用できない場合などが返却された場合） */
    public static final String RESULT_ERROR = "106";

    /** すでに購入済みの商品 */
    public static final String RESULT_ITEM_ALREADY_OWNED = "107";

    /** 未所有の商品 */
    public static final String RESULT_ITEM_NOT_OWNED = "108";

    /** 購入不可（Google Play管理デバイスで購入以外で購入されたなどの場合） */
    public static final String RESULT_ERROR_PAYMENT_NOT_ALLOWED = "109";

    /** クライアントアプリ無効（連携アプリのバージョンが正しくない） */
    public static final String RESULT_ERROR_CLIENT_INVALID = "110";

    /**
     * Translates integer result codes into the string codes reported to the caller. Any code not
     * put here returns null from HashMap.get, such as 109, 110 or RESULT_API_UNKNOWN_ERROR_CODE
     * 999, so any fallback is up to the caller. The double-brace initializer makes the map an
     * anonymous HashMap subclass that fills itself in its instance initializer. All keys below are
     * distinct, so no put overwrites an earlier one; a later put with an existing key would
     * silently replace its value.
     */
    public static final HashMap<Integer, String> RESULT_CODE_MAP = new HashMap<Integer, String>(){{
        // 成功コード
        put(0, RESULT_OK);

        // Google Play ERROR
        put(101, RESULT_USER_CANCELED);
        // Google Play codes 101 to 108 map to strings of the same digits, so for these keys the
        // value equals the key's decimal form, e.g. 104 gives "104".
        put(102, RESULT_SERVICE_UNAVAILABLE);
        put(103, RESULT_BILLING_UNAVAILABLE);
        put(104, RESULT_ITEM_UNAVAILABLE);
        put(105, RESULT_DEVELOPER_ERROR);
        put(106, RESULT_ERROR);
        put(107, RESULT_ITEM_ALREADY_OWNED);
        put(108, RESULT_ITEM_NOT_OWNED);
        // IABHELPER
        put(-1000, RESULT_ERROR);
        // Every IAB helper code from -1000 to -1010 collapses into RESULT_ERROR "106" except
        // -1005, which maps to "101" like a Google Play user cancel, so these failures cannot be
        // told apart from the returned code alone.
        put(-1001, RESULT_ERROR);
        put(-1002, RESULT_ERROR);
        put(-1003, RESULT_ERROR);
        put(-1004, RESULT_ERROR);
        put(-1005, RESULT_USER_CANCELED);
        put(-1006, RESULT_ERROR);
        put(-1007, RESULT_ERROR);
        put(-1008, RESULT_ERROR);
        put(-1009, RESULT_ERROR);
        put(-1010, RESULT_ERROR);

        // CN1121ライセンスRSA
        put(CN1121_ISSUED_LICENSE, RESULT_CN1121_ISSUED_LICENSE);
        // CN1121 codes are shifted into the 200 range: CN1121_AUTHENTICATION_ERROR 28 becomes
        // "228" and CN1121_ISSUED_LICENSE 1 becomes "201". These int constants are declared below
        // the map, which still compiles because they are static final compile-time constants whose
        // values are inlined into this anonymous class.
        put(CN1121_PARAM_ERROR, RESULT_CN1121_PARAM_ERROR);
        put(CN1121_MODEL_ERROR, RESULT_CN1121_MODEL_ERROR);
        put(CN1121_AUTHENTICATION_ERROR, RESULT_CN1121_AUTHENTICATION_ERROR);
        put(CN1121_MD5VERIFY_ERROR, RESULT_CN1121_MD5VERIFY_ERROR);
        put(CN1121_LICENSING_ERROR, RESULT_CN1121_LICENSING_ERROR);
        put(CN1121_SYSTEM_ERROR, RESULT_CN1121_SYSTEM_ERROR);

        // API接続エラー
        put(Const.API_PARAM_ERROR, RESULT_API_PARAM_ERROR); //API_PARAM_ERROR
        // API errors keep their own digits: API_SERVER_DOWN_ERROR 998 becomes "998" and
        // API_UNSENT_RECEIPT_ERROR 996 becomes "996".
        put(Const.API_SERVER_DOWN_ERROR, RESULT_API_SERVERDOWN_ERROR); //API_SERVER_DOWN_ERROR
        put(Const.API_UNSENT_RECEIPT_ERROR, RESULT_API_UNSENTRECEIPT_ERROR); //API_UNSENT_RECEIPT_ERROR

        // アカウント復元（検索エラー時）
        put(RECEIPT_RESTORE_ABLE_ERROR_CODE, RECEIPT_RESTORE_ABLE_ERROR);
        // Restore search codes 500 to 504 also map to strings of the same digits, e.g.
        // RECEIPT_RESTORE_STORE_ERROR_CODE 502 gives "502".
        put(RECEIPT_RESTORE_WEB_APP_NOT_FOUND_ERROR_CODE, RECEIPT_RESTORE_WEB_APP_NOT_FOUND_ERROR);
        put(RECEIPT_RESTORE_STORE_ERROR_CODE, RECEIPT_RESTORE_STORE_ERROR);
        put(RECEIPT_RESTORE_OTHER_ERROR_CODE, RECEIPT_RESTORE_OTHER_ERROR);
        put(RECEIPT_RESTORE_NO_EXISTS_PID_CODE, RECEIPT_RESTORE_NO_EXISTS_PID);

        // ライセンス発行エラー
        put(LICENSE_ISSUE_ERROR_CODE, LICENSE_ISSUE_ERROR);
    }};

    /** 発行可能>>発行完了 */
    public static final int CN1121_ISSUED_LICENSE = 1;
    /** パラメータエラー */
    public static final int CN1121_PARAM_ERROR = 11;
    /** 機種不整合エラー */
    public static final int CN1121_MODEL_ERROR = 13;
    /** 認証エラー */
    public static final int CN1121_AUTHENTICATION_ERROR = 28;
    /** MD5検証エラー */
    public static final int CN1121_MD5VERIFY_ERROR = 43;
    /** CN1121ライセンス発行エラー */
    public static final int CN1121_LICENSING_ERROR = 61;
    /** システムエラー */
    public static final int CN1121_SYSTEM_ERROR = 99;

    /**
     * String counterparts of the CN1121 codes, each 200 plus the code, e.g. CN1121_MD5VERIFY_ERROR
     * 43 gives "243". They are used only as values in RESULT_CODE_MAP in this class.
     */
    public static final String RESULT_CN1121_ISSUED_LICENSE = "201";
    public static final String RESULT_CN1121_PARAM_ERROR = "211";
    public static final String RESULT_CN1121_MODEL_ERROR = "213";
    public static final String RESULT_CN1121_AUTHENTICATION_ERROR = "228";
    public static final String RESULT_CN1121_MD5VERIFY_ERROR = "243";
    public static final String RESULT_CN1121_LICENSING_ERROR = "261";
    public static final String RESULT_CN1121_SYSTEM_ERROR = "299";

    /**
     * Each string equals the digits of its key in RESULT_CODE_MAP, e.g. API_PARAM_ERROR 997 maps
     * to "997".
     */
    public static final String RESULT_API_PARAM_ERROR = "997";
    public static final String RESULT_API_SERVERDOWN_ERROR = "998";
    public static final String RESULT_API_UNSENTRECEIPT_ERROR = "996";
    /**
     * This is not a key in RESULT_CODE_MAP. ConsumptionBillingModule passes the string form
     * directly when its worker thread fails to start.
     */
    public static final int RESULT_API_UNKNOWN_ERROR_CODE = 999;        //未定義の通信エラーコード用
    public static final String RESULT_API_UNKNOWN_ERROR = "999";        //未定義の通信エラーコード用

    /**
     * Restore search error codes. Each int is paired further down with a string of the same
     * digits, and both are registered in RESULT_CODE_MAP.
     */
    public static final int RECEIPT_RESTORE_ABLE_ERROR_CODE = 500;
    public static final int RECEIPT_RESTORE_WEB_APP_NOT_FOUND_ERROR_CODE = 501;
    public static final int RECEIPT_RESTORE_STORE_ERROR_CODE = 502;
    public static final int RECEIPT_RESTORE_OTHER_ERROR_CODE = 503;
    public static final int RECEIPT_RESTORE_NO_EXISTS_PID_CODE = 504;

    public static final String RECEIPT_RESTORE_ABLE_ERROR = "500";
    public static final String RECEIPT_RESTORE_WEB_APP_NOT_FOUND_ERROR = "501";
    public static final String RECEIPT_RESTORE_STORE_ERROR = "502";
    public static final String RECEIPT_RESTORE_OTHER_ERROR = "503";
    public static final String RECEIPT_RESTORE_NO_EXISTS_PID = "504";

    /**
     * The license issue failure code 600 maps to the string "600" in RESULT_CODE_MAP.
     */
    public static final int LICENSE_ISSUE_ERROR_CODE = 600;
    public static final String LICENSE_ISSUE_ERROR = "600";

    /**
     * 課金処理種別.
     */
    public static enum SeqType {
        /**
         * The SeqType digit is the first character of every sequence number built by getSeqNo: "1"
         * for consumption billing and "2" for purchase notice.
         */
        consumption_billing("1"),           //課金要求
        purchase_notice("2");               //購入通知(レシート更新)
        private final String mNo;
        SeqType(String no) {
            this.mNo = no;
        }
        public String getNo() {
            return this.mNo;
        }
    };

    /**
     * 課金処理.
     *
     */
    public static enum SeqIab {
        /**
         * 課金要求シーケンス：課金要求開始.
         *      ※[課金要求]処理が開始された時、のログ送信.
         */
        A001("000"),
        /** 課金要求シーケンス：Google API Version要求 */
        A002("011"),
        /** 課金要求シーケンス：未送信レシート確認 */
        A003("002"),
        /** 課金要求シーケンス：未送信レシート送信 */
        A004("003"),
        /**
         * 課金要求シーケンス：購入済状態の未送信レシートを保持している.
         *      ※購入済状態の未送信レシートが存在する場合のログ送信.
         */
        A005("004"),
        /**
         * 課金要求シーケンス：既にGoogle Play上有効なライセンスを保持している（＝ライセンス発行済ログ送信）.
         *      ※Google Playから購入情報を取得できた場合のログ送信.
         */
        A006("015"),
        /** 課金要求シーケンス：Google Play接続失敗（＝レシート確認失敗）ログ送信 */
        A007("016"),

        /** 購入処理シーケンス：キャンセル発生ログ送信 */
        B001("100"),
        /** 購入処理シーケンス：レシート送信（APIサーバー）失敗 */
        B002("111"),
        /** 購入処理シーケンス：content更新/ライセンス状態更新失敗 */
        B003("112"),

        /** consume処理シーケンス：開始ログ送信 */
        C001("200"),
        /** consume処理シーケンス：リクエストパラメータ不正 */
        C002("211"),
        /** consume処理シーケンス：レコード取得失敗　*/
        C003("202"),
        /** consume処理シーケンス：電装連ライセンス発行（CN1121）失敗 */
        C004("213"),
        /** consume処理シーケンス：ライセンス状態更新/userLicenses取得失敗 */
        C005("214"),

        /** 有効性確認処理シーケンス：開始ログ送信 */
        D001("300"),
        /** 有効性確認処理シーケンス：リクエストパラメータ不正 */
        D002("311"),
        /** 有効性確認処理シーケンス：レコード取得エラー */
        D003("312"),
        /** 有効性確認処理シーケンス：レコード更新エラー */
        D004("313"),
        /** 有効性確認処理シーケンス：レコード作成エラー */
        D005("314"),
        /** 有効性確認処理シーケンス：ライセンス状態更新エラー*/
        D006("325"),
        /** 有効性確認処理シーケンス：ライセンス発行失敗 */
        D007("316"),

        /** 復元処理シーケンス：開始ログ送信 */
        E001("420"),
        /** 復元処理シーケンス：リクエストパラメータ不正 */
        E002("401"),
        /** 復元処理シーケンス；レコード取得エラー */
        E003("412"),
        /** 復元処理シーケンス；レコード該当(PRODUCTID)アイテムチェックエラー */
        E004("423"),
        /** 復元処理シーケンス；レコード更新エラー */
        E005("414"),
        /** 復元処理シーケンス：ライセンス状態更新エラー */
        E006("425"),
        /** 復元処理シーケンス：ライセンス発行失敗 */
        E007("416"),
        /** 復元処理シーケンス：Play接続失敗 */
        E008("417"),

        /** 起動時チェック処理シーケンス：開始ログ送信 */
        F001("500"),
        /** 起動時チェック処理シーケンス：リクエストパラメータ不正 */
        F002("511"),
        /** 起動時チェック処理シーケンス：レコード取得エラー */
        F003("512"),
        /** 起動時チェック処理シーケンス：レコード更新エラー */
        F004("513"),
        /** 起動時チェック処理シーケンス：ライセンス状態更新エラー */
        F005("524"),
        /** 起動時チェック処理シーケンス：レコード作成エラー */
        F006("515"),
        /** 起動時チェック処理シーケンス：ライセンス発行失敗 */
        F007("526"),

        /** APIサーバー側処理シーケンス：No.1（[getBillingInfo]に対する[Web APIアプリ]からのレスポンス状態） */
        G001("620"),
        /** APIサーバー側処理シーケンス：No.2（[getBillingInfo]に対する[Google Store]からのレスポンス状態）*/
        G002("621"),
        /** APIサーバー側処理シーケンス：Google購入レシート送信処理からのレスポンス状態*/
        G003("612"),
        /** APIサーバー側処理シーケンス：復元処理からのレスポンス状態　*/
        G004("613"),

        /** ライセンス発行処理シーケンス：No.1（ライセンス発行に対する[APIサーバー]処理開始） */
        H001("710"),
        /** ライセンス発行処理シーケンス：No.2（ライセンス発行に対する[APIサーバー]処理継続） */
        H002("711"),
        /** ライセンス発行処理シーケンス：No.3（ライセンス発行後、ライセンス更新時のログ送信）　*/
        H003("712"),
        /** ライセンス発行処理シーケンス：No.4（ライセンス発行に対する[APIサーバー]処理終了） */
        H004("713"),

        /** Web App処理シーケンス：Listener onStart.*/
        I001("800"),
        /** Web App処理シーケンス：Listener onConsumeSuccess. */
        I002("811"),
        /** Web App処理シーケンス：Listener onUserCanceled. */
        I003("812"),
        /** Web App処理シーケンス：Listener onAlreadyOwned. */
        I004("813"),
        /** Web App処理シーケンス：Listener onError. */
        I005("814"),
        /** Web App処理シーケンス：Listener onConsumeSuccess（API側接続失敗）. */
        I006("825"),
        /** Web App処理シーケンス：Listener onError. */
        I007("816"),

        /** Web API処理シーケンス：Listener onConsumeFailure. */
        J001("910"),
        /** Web API処理シーケンス：Listener onConsumeSuccess. */
        J002("911"),


        /** エクセプションハンドリング：例外. */
        Exception("99"),

        /**Web App：Abort*/
        Abort("98"),
        ;

        /**
         * The step code that getSeqNo appends after the SeqType digit. Most codes are three
         * digits, but Exception and Abort are two. The codes do not follow the constant names
         * digit for digit, e.g. A002 is "011" and E001 is "420", so match a logged number by its
         * string and not by its name.
         */
        private final String mNo;
        SeqIab(String no) {
            this.mNo = no;
        }
        public String getNo() {
            return this.mNo;
        }
        /**
         * Builds the sequence number by concatenation: consumption_billing with A001 gives "1000",
         * purchase_notice with D004 gives "2313", and Exception under consumption_billing gives
         * "199". seqType must be non-null because getNo is called on it. Every call also writes
         * the number to the debug log.
         */
        public String getSeqNo(SeqType seqType) {
            String seqNo = (new StringBuilder()).append(seqType.getNo()).append(this.mNo).toString();
            Log.d("billing_1507", "===== 課金シーケンス ===== : " + seqNo);
            return seqNo;
        }
    };

};
