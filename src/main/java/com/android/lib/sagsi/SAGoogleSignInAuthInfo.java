package com.android.lib.sagsi;

/*
 * Result of a Google sign-in, handed to SAGoogleSignIn.CallbackListener.
 * authToken holds the server auth code.
 */
public class SAGoogleSignInAuthInfo {

    private boolean result;
    private String authToken;

    public boolean isResult() {
        return result;
    }

    public void setResult(boolean result) {
        this.result = result;
    }

    public String getAuthToken() {
        return authToken;
    }

    public void setAuthToken(String authToken) {
        this.authToken = authToken;
    }
}
