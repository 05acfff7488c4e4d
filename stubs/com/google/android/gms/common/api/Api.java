// Stand-in for Google Play services sign-in (play-services-auth/-base), not the real library:
// an API a GoogleApiClient is built with.
package com.google.android.gms.common.api;

public final class Api<O> {
}
