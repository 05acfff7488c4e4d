/*
 * Runs one Google sign-in and hands the server auth code back by broadcast. SAGoogleSignIn starts
 * it with client-id and scope extras. onCreate builds the sign-in options and an auto-managed
 * GoogleApiClient, onStart connects it, onConnected signs out and then has callGoogle launch the
 * sign-in screen, and onActivityResult reads the result. Success sends a package-scoped
 * CAST_RECEIVER_KEY broadcast with result true and the code, while every failure path goes through
 * activityFinish, whose broadcast has no extras. The static flags mConnectFlag and mActivityResult
 * order these steps and are shared by every instance.
 */
package com.android.lib.sagsi;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;

import java.util.regex.Pattern;

/*
 * This class is helper class for the login function of google
*/
public class SAGoogleLoginActivity extends AppCompatActivity implements

        GoogleApiClient.OnConnectionFailedListener,
        GoogleApiClient.ConnectionCallbacks
{

    private GoogleApiClient mGoogleApiClient;
    private static final int RC_SIGN_IN = 9001;
    /**
     * Lets onActivityResult handle only one sign-in result: it is cleared on the first result and
     * set again when a new sign-in launch follows a sign-out.
     */
    private static boolean mActivityResult = true;
    /**
     * True from onCreate until callGoogle launches the sign-in intent. While it is true, onStart
     * connects and onConnected starts sign-in; after that, onConnected only signs out.
     */
    private static boolean mConnectFlag = false;

    // デフォルトのスコープはカレンダー
    private static final String SCOPE_CAL = "https://www.googleapis.com/auth/calendar";

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        Log.d(SAGoogleSignIn.LOG_TAG , "SAGoogleLoginActivity -> onCreate");
        mConnectFlag = true;
        Intent intent = getIntent();

        // ServerClientIDを受け取る
        String mServerClientID = intent.getStringExtra(SAGoogleSignIn.INTENT_KEY_CLIENT_ID);
        // A null or empty id ends the activity before any client exists, and the caller's listener
        // is not called because that broadcast carries no result.
        if(TextUtils.isEmpty(mServerClientID)){
            // ServerClientIDがnullの場合、objectを閉じる
            Log.e(SAGoogleSignIn.LOG_TAG , this.getClass().getSimpleName() + ", clientId is null");
            activityFinish();
            return;
        }


        // ユーザ認証オプションを設定
        GoogleSignInOptions.Builder gsoBuilder = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN);
        // The true argument asks for a code that the server can also exchange for a refresh token.
        gsoBuilder.requestServerAuthCode(mServerClientID, true);

        // soop情報を設定
        String mScope = intent.getStringExtra(SAGoogleSignIn.INTENT_KEY_SCOPE);
        if(TextUtils.isEmpty(mScope)){
            // カレンダーのスコープを指定
            gsoBuilder.requestScopes(new Scope(SCOPE_CAL));

        }else {
            // 複数スコープの場合は、カンマ区切りで文字列を渡す
            String splitChar = Pattern.quote(",");
            // Pattern.quote makes the comma literal. Entries are not trimmed, and split drops
            // trailing empty strings, so "a," gives one scope.
            String[] scopeAry = mScope.split(splitChar);

            if(scopeAry.length == 1) {
                // スコープを指定
                gsoBuilder.requestScopes(new Scope(scopeAry[0]));
            }else{
                // For "a,b,c", scopeAry is [a,b,c]. Because requestScopes takes one Scope followed
                // by varargs, a goes as the first argument and scopeArys gets [b,c].
                Scope [] scopeArys = new Scope[scopeAry.length - 1];
                // 複数の場合、scopeAryの最初の1個目を既存メソッドに投げる
                for(int i = 0 ; i < scopeAry.length - 1 ; i++){
                    scopeArys[i] = new Scope(scopeAry[i + 1]);
                }

                gsoBuilder.requestScopes(new Scope(scopeAry[0]), scopeArys);
            }
        }

        // GoogleApiClient作成
        createGoogleApiClient(gsoBuilder.build());

    }


    /**
     * GoogleApiClientを取得する。
     * @param gso GoogleSignInOptions
     */
    private void createGoogleApiClient(GoogleSignInOptions gso) {

        Log.d(SAGoogleSignIn.LOG_TAG , "SAGoogleLoginActivity -> createGoogleApiClient");
        // enableAutoManage ties the client to this activity's lifecycle and sends unresolved
        // connection failures to onConnectionFailed. The activity also receives the connection
        // callbacks.
        mGoogleApiClient = new GoogleApiClient.Builder(SAGoogleLoginActivity.this)
                .enableAutoManage(SAGoogleLoginActivity.this, SAGoogleLoginActivity.this)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .addConnectionCallbacks(SAGoogleLoginActivity.this)
                .addOnConnectionFailedListener(SAGoogleLoginActivity.this)
                .build();
    }

    @Override
    protected void onStart(){

        super.onStart();
        Log.d(SAGoogleSignIn.LOG_TAG , "SAGoogleLoginActivity -> onStart");

        // Connects only while a sign-in is still to be launched.
        if(mConnectFlag){
            //接続を開始する
            mGoogleApiClient.connect();
        }

    }


    private void callGoogle() {

        Log.d(SAGoogleSignIn.LOG_TAG , "SAGoogleLoginActivity -> callGoogle");
        if(mConnectFlag){
            Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
            startActivityForResult(signInIntent, RC_SIGN_IN);
            // Cleared after launching, so a later onConnected only signs out and does not launch
            // sign-in again.
            mConnectFlag = false;
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        Log.d(SAGoogleSignIn.LOG_TAG , "SAGoogleLoginActivity -> onActivityResult");

        // 非同期処理が2度通った場合に考慮
        if(requestCode == RC_SIGN_IN && mActivityResult) {

            // Resultを返す フラグをfalseにする
            mActivityResult = false;

            // Reached only for RC_SIGN_IN while mActivityResult was set. The flag has just been
            // cleared, so a repeated result takes the failure path.
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);

            if (result.isSuccess()) {

                GoogleSignInAccount acct = result.getSignInAccount();

                if (acct != null) {

                    String authCode = acct.getServerAuthCode();

                    if (!TextUtils.isEmpty(authCode)) {

                        // Google認証が成功した時、認証を送り返し

                        Intent sendIntent = new Intent(SAGoogleSignIn.CAST_RECEIVER_KEY);
                        // setPackage keeps the broadcast inside this app, where SAGoogleSignIn's
                        // non-exported receiver listens.
                        sendIntent.setPackage(getPackageName());
                        sendIntent.putExtra(SAGoogleSignIn.INTENT_RESULT, true);
                        sendIntent.putExtra(SAGoogleSignIn.INTENT_AUTH_TOKEN, authCode);
                        sendBroadcast(sendIntent);

                        // 切断を行う
                        mGoogleApiClient.disconnect();
                        // finish is called directly rather than activityFinish, so no second,
                        // empty broadcast follows the success broadcast.
                        finish();

                        // 正常処理で終わり
                        return;

                    } else {

                        // Authcodeがnull
                        activityFinish();
                    }

                } else {
                    // null
                    Log.d(SAGoogleSignIn.LOG_TAG, "GoogleSignInAccount -> null");
                }

            } else {
                Log.d(SAGoogleSignIn.LOG_TAG, "requestCode -> failed");
            }

        } else {
            Log.d(SAGoogleSignIn.LOG_TAG, "onActivityResult -> failed");
        }


        // 受け渡しに必要なデータが足りない場合もしくは 認証が失敗したら 抜ける
        activityFinish();

    }


    // キー入力は処理しない
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.d(SAGoogleSignIn.LOG_TAG , "SAGoogleLoginActivity -> onKeyDown");

        // Returns false without calling super.onKeyDown, so the base Activity key handling is not
        // run from here.
        return false;
    }

    public void onConnectionFailed(ConnectionResult connectionResult) {

        // Connectの接続に失敗
        Log.d(SAGoogleSignIn.LOG_TAG, "onConnectionFailed" + connectionResult.toString());
        activityFinish();

    }

    /**
     * Signing out first clears any previously chosen account, so the sign-in screen asks for an
     * account again. The callback's callGoogle then launches that screen, and the callback resets
     * mActivityResult for the coming result.
     */
    public void onConnected(Bundle bundle) {

        Log.d(SAGoogleSignIn.LOG_TAG, "SAGoogleLoginActivity -> onConnected");
        // Connect時に呼ばれる

        if(mConnectFlag){

            // 一旦サインアウトを行う
            Auth.GoogleSignInApi.signOut(mGoogleApiClient).setResultCallback(new ResultCallback<Status>() {
                @Override
                public void onResult(Status status) {
                    // グーグル認証画面を出す
                    callGoogle();

                    //通信フラグをtrueに戻す
                    mActivityResult = true;
                }
            });

        }else{

            // サインアウトのみを行う
            Auth.GoogleSignInApi.signOut(mGoogleApiClient).setResultCallback(new ResultCallback<Status>() {
                // With mConnectFlag already cleared, a reconnect only signs out and launches
                // nothing.
                @Override
                public void onResult(Status status) {
                    // 何もしない
                }
            });

        }

    }

    public void onConnectionSuspended(int i) {

        Log.d(SAGoogleSignIn.LOG_TAG , "onConnectionSuspended");
        // A suspended connection ends the login in the same way as a failure.
        activityFinish();
    }

    private void activityFinish(){

        Log.d(SAGoogleSignIn.LOG_TAG , "SAGoogleLoginActivity -> activityFinish");
        // This broadcast has no result extra, which SAGoogleSignIn's receiver reads as false, so
        // the caller's listener is not called.
        sendBroadcast(new Intent(SAGoogleSignIn.CAST_RECEIVER_KEY).setPackage(getPackageName()));
        finish();
    }
}
