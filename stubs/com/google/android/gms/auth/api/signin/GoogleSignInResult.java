// Stand-in for Google Play services sign-in (play-services-auth/-base), not the real library:
// succeeds only with an account.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInResult {

    private final GoogleSignInAccount account;

    GoogleSignInResult(GoogleSignInAccount account) {
        this.account = account;
    }

    public boolean isSuccess() {
        return account != null;
    }

    public GoogleSignInAccount getSignInAccount() {
        return account;
    }
}
