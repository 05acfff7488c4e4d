// Stand-in for Google Play services sign-in (play-services-auth/-base), not the real library:
// no account is signed in, so every sign-in ends without one, unless a test gives it one
// through setAccount.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public class GoogleSignInApi {

    private GoogleSignInAccount account;

    /** For tests only: the account the next sign-in screen returns (null: none). */
    public void setAccount(GoogleSignInAccount account) {
        this.account = account;
    }

    public Intent getSignInIntent(GoogleApiClient client) {
        return new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN");
    }

    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        return new GoogleSignInResult(account);
    }

    public PendingResult<Status> signOut(GoogleApiClient client) {
        return new PendingResult<>(new Status());
    }
}
