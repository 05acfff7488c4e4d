/*
 * Debug logging gated by the app-manager version string: checkDebug reports whether the version
 * from Stub.AppMgrContextStub.getAppMgrVersionInfo contains McmConst.DEBUG_KEYWORD, and log checks
 * this on every call before writing a Log.d line tagged with the caller's class name.
 */
package com.android.lib.mcm.util;

import android.content.Context;
import android.util.Log;

import com.sellevia.android.appmgr.stub.Stub;

public class DebugUtil {
    // appmgr のversionにeが含まれる時にlogを出す
    public static boolean checkDebug(Context context) {
        String version = Stub.AppMgrContextStub.getAppMgrVersionInfo(context);
        boolean ret = false;

        if(version.indexOf(McmConst.DEBUG_KEYWORD) != -1) {
            // logを出す
            ret = true;
        }

        return ret;
    }


    public static void log(Context context, String... logs) {
        // log dump
        if(checkDebug(context)) {
            try {
                StackTraceElement[] stackTraces = Thread.currentThread().getStackTrace();

                // Index 3 is taken as the caller of log, above the frames for getStackTrace itself
                // and for log.
                String classNm = stackTraces[3].getClassName();
                String methodNm = stackTraces[3].getMethodName();
                int lineNm = stackTraces[3].getLineNumber();

                StringBuffer logTxt = new StringBuffer();
                logTxt.append(methodNm).append(":[").append(lineNm).append("]:");

                for(String s :logs) {
                    logTxt.append(",").append(s);
                }

                Log.d(classNm , logTxt.toString());
            } catch (Exception e) {
                // 何もしない
            }
        }
    }
}
