// Stand-in for Google Play services sign-in (play-services-auth/-base), not the real library:
// hears the result of a PendingResult.
package com.google.android.gms.common.api;

public interface ResultCallback<R> {

    void onResult(R result);
}
