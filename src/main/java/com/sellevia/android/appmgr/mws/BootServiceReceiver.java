/*
 * Starts the MicroServer service once the device finishes booting, but only when no permission is
 * denied and the saved "appchk" preference is set.
 */
package com.sellevia.android.appmgr.mws;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Toast;

import com.sellevia.android.appmgr.MSModuleHelperManager;
import com.sellevia.android.appmgr.permission.PermissionManager;
import com.dalvavan.microserver.MSConfig;
import com.dalvavan.microserver.MSServiceHelper;

import java.util.ArrayList;

public class BootServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
            ArrayList<String> permList = PermissionManager.getDeniedPermissions(context);
            // Continues only when the denied list is empty, so a single denied permission silently
            // skips startup.
            if (0 >= permList.size()) {
                SharedPreferences appsetting = context.getSharedPreferences("appRule", Activity.MODE_PRIVATE);
                // A missing "appchk" entry reads as false, so the service stays off until that
                // flag has been stored as true.
                boolean appchk = appsetting.getBoolean("appchk", false);
                if (appchk) {
                    // The helper and config built here are passed together to startMws, which gets
                    // the application context rather than the receiver's.
                    MSServiceHelper helper = MSModuleHelperManager.getMSServiceHelper(context.getApplicationContext());
                    MSConfig config = MSModuleHelperManager.createMSConfig();
                    MSModuleHelperManager.startMws(context.getApplicationContext(), helper, config);
                    Toast.makeText(context, "MicroServer service started.", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }
}
