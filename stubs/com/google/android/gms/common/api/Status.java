// Stand-in for Google Play services sign-in (play-services-auth/-base), not the real library:
// the status of a finished call.
package com.google.android.gms.common.api;

public final class Status {
}
