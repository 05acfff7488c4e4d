// Stand-in for Google Play services sign-in (play-services-auth/-base), not the real library:
// the result is there at once and goes to the callback when it is set.
package com.google.android.gms.common.api;

public class PendingResult<R> {

    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    public void setResultCallback(ResultCallback<R> callback) {
        callback.onResult(result);
    }
}
