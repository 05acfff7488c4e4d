package com.sellevia.smartaccess.inappbilling.bean;

import android.content.Context;
import android.os.Build;

import com.sellevia.android.appmgr.stub.Stub;

/**
 * ログパラメータ: the ids of one log request (CN-1403) with the device and app it comes from.
 */
public class LogParamBean {
    private final String pid;
    private final String itemId;
    private final String seqNoEx;
    private final String billingId;
    private final String seqId;
    private final String code;
    private final String appVersion;

    public LogParamBean(Context context, String pid, String itemId, String seqNoEx, String billingId,
            String seqId, String code) {
        this.pid = pid;
        this.itemId = itemId;
        this.seqNoEx = seqNoEx;
        this.billingId = billingId;
        this.seqId = seqId;
        this.code = code;
        this.appVersion = Stub.AppMgrContextStub.getAppMgrVersionInfo(context);
    }

    public String getLogParamString() {
        return "pid=" + pid + ", item_id=" + itemId + ", seq_no=" + seqNoEx + ", billing_id=" + billingId
                + ", seq_id=" + seqId + ", code=" + code + ", model=" + Build.MODEL
                + ", os=" + Build.VERSION.RELEASE + ", app=" + appVersion;
    }
}
