/*
 * Client-side entry point for the sign-in flow. startLogin stores the listener, registers a
 * non-exported receiver for CAST_RECEIVER_KEY and starts SAGoogleLoginActivity with the client id
 * and scope. The receiver turns a broadcast with result true into a SAGoogleSignInAuthInfo holding
 * the auth token and passes it to the listener; other broadcasts are ignored. dispose clears the
 * listener and unregisters the receiver, so it must follow a startLogin, because
 * unregisterReceiver throws for a receiver that was never registered.
 */
package com.android.lib.sagsi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import androidx.core.content.ContextCompat;

import java.util.EventListener;

public class SAGoogleSignIn {

    static final String LOG_TAG = "sa-google-sign-in_lib";

    /**
     * Action shared with SAGoogleLoginActivity. The extra keys below must match the ones that
     * activity reads and writes.
     */
    static final String CAST_RECEIVER_KEY = "com.android.google.signin.GoogleSignInAuth";
    static final String INTENT_KEY_TOKEN = "tokenType";
    static final String INTENT_RESULT = "result";
    static final String INTENT_AUTH_TOKEN = "authToken";
    static final String INTENT_KEY_SCOPE = "scope";
    static final String INTENT_KEY_CLIENT_ID = "clientId";

    public interface CallbackListener extends EventListener {
        void getGoogleSignInAuthInfo(SAGoogleSignInAuthInfo saGoogleSignInAuthInfo);
    }

    // interface CallbackListener
    private CallbackListener mCallbackListener = null;
    private SAGoogleSignInAuthInfo saGoogleSignInAuthInfo;
    private Context mContext;


    private BroadcastReceiver receiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(CAST_RECEIVER_KEY)) {
                if (mCallbackListener != null) {
                    //キーとそれに対する値を取り出し、取得
                    if(intent.getBooleanExtra(INTENT_RESULT, false)) {

                        saGoogleSignInAuthInfo = new SAGoogleSignInAuthInfo();

                        saGoogleSignInAuthInfo.setResult(intent.getBooleanExtra(INTENT_RESULT, false));
                        saGoogleSignInAuthInfo.setAuthToken(intent.getStringExtra(INTENT_AUTH_TOKEN));

                        mCallbackListener.getGoogleSignInAuthInfo(saGoogleSignInAuthInfo);

                    }
                }
            }
        }
    };


    public SAGoogleSignIn(Context context) {
        mContext = context;
    }

    public void dispose() {
        mCallbackListener = null;
        mContext.unregisterReceiver(receiver);
    }


    public void startLogin(String serverClientId, String scope , CallbackListener saGoogleSignInCallbackListener) {

        Log.d(LOG_TAG , "SAGoogleSignIn -> startLogin");
        // Only the first call after construction or dispose stores the listener and registers the
        // receiver. Later calls keep the first listener and ignore the one passed in.
        if (mCallbackListener == null) {
            mCallbackListener = saGoogleSignInCallbackListener;
            ContextCompat.registerReceiver(mContext, receiver, new IntentFilter(CAST_RECEIVER_KEY),
                    ContextCompat.RECEIVER_NOT_EXPORTED);
        }

        Intent intent = new Intent(mContext, SAGoogleLoginActivity.class);
        // NEW_TASK lets a context that is not an Activity start the activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(INTENT_KEY_CLIENT_ID, serverClientId);
        intent.putExtra(INTENT_KEY_SCOPE, scope);
        mContext.startActivity(intent);
    }

    public SAGoogleSignInAuthInfo getSAGoogleSignInAuthInfo() {
        // Before any successful login, this returns an empty info object rather than null.
        if (null == saGoogleSignInAuthInfo) {
            saGoogleSignInAuthInfo = new SAGoogleSignInAuthInfo();
        }
        return saGoogleSignInAuthInfo;
    }
}
