package com.android.lib.mcm;

import com.sellevia.android.appmgr.R;

/**
 * Ids of the library's resources, which ship with the app (res/layout/googleplaymain.xml,
 * res/values/billing_strings.xml).
 */
public final class MCResource {

    private MCResource() {
    }

    public static final class layout {
        public static final int googleplaymain = R.layout.googleplaymain;
    }

    public static final class string {
        public static final int billing_dialog_msg_retry = R.string.billing_dialog_msg_retry;
        public static final int billing_dialog_msg_process = R.string.billing_dialog_msg_process;
        public static final int billing_dialog_msg_success = R.string.billing_dialog_msg_success;
        public static final int billing_dialog_msg_failure = R.string.billing_dialog_msg_failure;
        public static final int billing_dialog_btn_ok = R.string.billing_dialog_btn_ok;
        public static final int billing_dialog_btn_close = R.string.billing_dialog_btn_close;
        public static final int billing_dialog_btn_retry = R.string.billing_dialog_btn_retry;
    }
}
