// Stand-in for Google Play services sign-in (play-services-auth/-base), not the real library:
// an OAuth scope.
package com.google.android.gms.common.api;

public final class Scope {

    private final String scopeUri;

    public Scope(String scopeUri) {
        this.scopeUri = scopeUri;
    }
}
