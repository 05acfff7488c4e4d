/*
 * Keeps billing log fields in static fields: sequence type, type, user, pid, item and product ids.
 * It mirrors them into a multi-process SharedPreferences file and turns each billing step into a
 * queued license-detail log post. initLogger or setLogInfo must run first; it wipes the file,
 * including the billing id and sequence counter, and saves the new fields. Each post reloads those
 * fields from the file, derives a result code, reuses or creates the billing id, and takes the
 * next sequence id. It then hands everything to ServerLoggerManager, which sends posts one at a
 * time.
 */
package com.sellevia.smartaccess.inappbilling.chef_station;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.text.TextUtils;
import android.util.Log;

import com.sellevia.smartaccess.inappbilling.Const;
import com.sellevia.smartaccess.inappbilling.Const.SeqIab;
import com.sellevia.smartaccess.inappbilling.Const.SeqType;
import com.sellevia.smartaccess.inappbilling.util.IabResult;
import com.sellevia.smartaccess.inappbilling.util.LogUtil;

import java.text.SimpleDateFormat;
import java.util.Date;

import jp.chef_station.chef_station.fw.server.AbstractHttpAccessTask.ServerRequestTaskCallback;
import jp.chef_station.chef_station.server.bean.responce.AbstractResponseBean;
import jp.chef_station.chef_station.server.bean.responce.LicenseDetailResponseBean;

public class ServerLogger {
    /**
     * Preference file shared by every method here. All access uses MODE_MULTI_PROCESS, so a
     * process re-reads values another process has written.
     */
    static final String FILE_NAME = "serverlogger_current_info";
    
    static final String KEY_SEQTYPE = "KEY_SEQTYPE";
    static final String KEY_TYPE = "KEY_TYPE";
    static final String KEY_USERID = "KEY_USERID";
    static final String KEY_PID = "KEY_PID";
    static final String KEY_ITEMID = "KEY_ITEMID";
    static final String KEY_PRODUCTID = "KEY_PRODUCTID";
    static final String KEY_BILLING_ID = "KEY_BILLING_ID";
    static final String KEY_SEQ_ID = "KEY_SEQ_ID";
    
    /**
     * Working copies of the log fields. Posts overwrite them from the preference file first, so
     * the file decides what is sent.
     */
    private static SeqType sSeqType = SeqType.consumption_billing;
    private static String sType = "";
    private static String sUserId = "";
    private static String sPid = "";
    private static String sItemId = "";
    private static String sProductId = "";
    

    /**
     * Fallback used when a caller passes a null callback. It only writes debug logs and ignores
     * the response.
     */
    private static ServerRequestTaskCallback<LicenseDetailResponseBean> getDefaultCallback() {
        return new ServerRequestTaskCallback<LicenseDetailResponseBean>() {
            @Override
            public void onPreExecute() {
                Log.d("billing_1511", "server logger default callback : onPreExecute");
            }
            @Override
            public void onPostExecute(LicenseDetailResponseBean result) {
                Log.d("billing_1511", "server logger default callback : onPostExecute");
            }
        };
    }

    /**
     * Starts a sequence with empty type, user, pid, item and product ids. Like the longer
     * overload, it resets the stored billing id and sequence counter.
     */
    public static void initLogger(Context context, SeqType seqType) {
        initLogger(context, seqType, "", "", "", "", "");
    }
    public static void initLogger(Context context, SeqType seqType, String type, String userId, String pid, String itemId, String productId) {
        setLogInfo(context, seqType, type, userId, pid, itemId, productId);
    }
    
    /**
     * The file is cleared before saving, and only the six log fields are written back. Both the
     * billing id and sequence keys are therefore removed, so the next post creates a fresh billing
     * id and the sequence id restarts at 1.
     */
    private static void setLogInfo(Context context, SeqType seqType, String type, String userId, String pid, String itemId, String productId) {
        SharedPreferences sp = context.getSharedPreferences(FILE_NAME, Context.MODE_MULTI_PROCESS);
        Editor editor = sp.edit().clear();
        preferenceCommit(editor);

        sSeqType = seqType;
        sType = type;
        sUserId = userId;
        sPid = pid;
        sItemId = itemId;
        sProductId = productId;
        saveLogInfoValue(context);
    }

    /**
     * Replaces the log fields but keeps the in-memory sequence type. It still clears the file, so
     * the billing id and sequence counter also restart.
     */
    public static void setLogInfo(Context context, String type, String userId, String pid, String itemId, String productId) {
        setLogInfo(context, sSeqType, type, userId, pid, itemId, productId);
    }
    
    /**
     * Logs one billing step from whatever outcome the caller has. parseCode chooses the code in
     * this order: IabResult, then server response, then exception.
     */
    public static void postLicenseDetailRequest(Context context, SeqIab iab, AbstractResponseBean responseBean,
            IabResult result, Exception e, ServerRequestTaskCallback<LicenseDetailResponseBean> callback) {
        loadLogInfoValue(context);
        postLicenseDetailRequest(context, sType, sUserId, sPid, sItemId, sProductId, iab, responseBean, result, e, null, callback);
    }

    public static void postLicenseDetailRequest(Context context, SeqIab iab, String status, ServerRequestTaskCallback<LicenseDetailResponseBean> callback) {
        loadLogInfoValue(context);
        // An empty status becomes the key 0 entry of Const.RESULT_CODE_MAP.
        if (TextUtils.isEmpty(status)) {
            status = Const.RESULT_CODE_MAP.get(0);
        }
        postLicenseDetailRequest(context, sType, sUserId, sPid, sItemId, sProductId, iab, null, null, null, status, callback);
    }

    private static void postLicenseDetailRequest(Context context, String type, String userId, String pid, String itemId, String productId,
            SeqIab iab, AbstractResponseBean responseBean,
            IabResult result, Exception e, String status, ServerRequestTaskCallback<LicenseDetailResponseBean> callback) {
        LogUtil.logDebug("billing_1511", "call postLicenseDetailRequest");
        
        // The sequence number depends on both the step and the sequence type just loaded from the
        // file.
        String seqNo = iab.getSeqNo(sSeqType);
        String code = parseCode(responseBean, result, e, status);
        // getBillingId runs before execSeqId, and each post consumes one sequence id when it is
        // queued, not when it is sent. A null callback is swapped for the default, so the manager
        // always has a callback to forward to.
        ServerLoggerManager.postLicenseDetailRequest(context, type, userId, pid, itemId, productId, seqNo, getBillingId(context), execSeqId(context), code, (callback != null) ? callback : getDefaultCallback());

        LogUtil.logDebug("billing_1511_log", iab.toString() + ":" + seqNo);
        // For the Exception step, a new Throwable is logged with the code so the debug log shows
        // the calling stack.
        if (iab.equals(SeqIab.Exception)) {
            LogUtil.logDebug("billing_1511_log", code, new Throwable());
        }
    }

    /**
     * Returns the stored billing id. After a reset it instead creates a 14-digit local timestamp
     * in yyyyMMddHHmmss form. The id is written back, so later posts share it until setLogInfo
     * clears the file.
     */
    private static String getBillingId(Context context) {
        SharedPreferences sp = context.getSharedPreferences(FILE_NAME, Context.MODE_MULTI_PROCESS);
        String billingId = sp.getString(KEY_BILLING_ID, "");
        if (TextUtils.isEmpty(billingId)) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
            String now = sdf.format(new Date(System.currentTimeMillis()));
            billingId = now;
        }

        Editor editor = sp.edit();
        editor.putString(KEY_BILLING_ID, billingId);
        preferenceCommit(editor);
        
        return billingId;
    }

    /**
     * Returns the current sequence id and stores the next one. With no stored value it returns "1"
     * and saves "2"; the next call returns "2" and saves "3". The stored value must parse as an
     * int.
     */
    private static String execSeqId(Context context) {
        LogUtil.logDebug("billing_1511", "call execSeqId");
        SharedPreferences sp = context.getSharedPreferences(FILE_NAME, Context.MODE_MULTI_PROCESS);
        String seqId = sp.getString(KEY_SEQ_ID, "1");
        int newSeq = Integer.parseInt(seqId) + 1;

        Editor editor = sp.edit();
        editor.putString(KEY_SEQ_ID, String.valueOf(newSeq));
        preferenceCommit(editor);

        return seqId;
    }
    
    private static void saveLogInfoValue(Context context) {
        LogUtil.logDebug("billing_1511", "call saveLogInfoValue");
        SharedPreferences sp = context.getSharedPreferences(FILE_NAME, Context.MODE_MULTI_PROCESS);
        Editor editor = sp.edit();
        // SeqType is stored by ordinal, so reordering its constants changes which type a saved
        // value maps back to.
        editor.putInt(KEY_SEQTYPE, sSeqType.ordinal());
        editor.putString(KEY_TYPE, sType);
        editor.putString(KEY_USERID, sUserId);
        editor.putString(KEY_PID, sPid);
        editor.putString(KEY_ITEMID, sItemId);
        editor.putString(KEY_PRODUCTID, sProductId);
        preferenceCommit(editor);
    }
    private static void loadLogInfoValue(Context context) {
        LogUtil.logDebug("billing_1511", "call loadLogInfoValue");
        SharedPreferences sp = context.getSharedPreferences(FILE_NAME, Context.MODE_MULTI_PROCESS);
        // A missing key gives ordinal 0, the first SeqType constant. An ordinal past the enum's
        // end throws ArrayIndexOutOfBoundsException.
        sSeqType = SeqType.values()[sp.getInt(KEY_SEQTYPE, 0)];
        sType = sp.getString(KEY_TYPE, "");
        sUserId = sp.getString(KEY_USERID, "");
        sPid = sp.getString(KEY_PID, "");
        sItemId = sp.getString(KEY_ITEMID, "");
        // Unlike the other fields, a missing product id keeps the value already in memory instead
        // of becoming empty.
        sProductId = sp.getString(KEY_PRODUCTID, sProductId);
    }
    
    /**
     * commit writes synchronously and reports success. A failure is only logged, and callers
     * continue with the in-memory values.
     */
    private static void preferenceCommit(Editor editor) {
        if (editor.commit()) {
            LogUtil.logDebug("billing_1511", "Successful: commit");
        } else {
            LogUtil.logError("billing_1511", "Failed: commit");
        }
    }

    /**
     * Takes the first available source in this order: IabResult response code, server status, then
     * the exception as simple class name and message (for example "IOException:timeout"). After
     * that it tries status, and finally the key 0 entry of Const.RESULT_CODE_MAP.
     */
    private static String parseCode(AbstractResponseBean responseBean, IabResult result, Exception e, String status) {
        String code = "";
        if (result != null) {
            code = String.valueOf(result.getResponse());
        } else {
            if (responseBean != null) {
                code = String.valueOf(responseBean.getServerStatus());
            } else {
                if (e != null) {
                    code = e.getClass().getSimpleName() + ":" + e.getMessage();
                } else {
                    if (!TextUtils.isEmpty(status)) {
                        code = status;
                    } else {
                        code = Const.RESULT_CODE_MAP.get(0);
                    }
                }
            }
        }
        return code;
    }
}
