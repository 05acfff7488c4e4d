// Stand-in for Google Play services sign-in (play-services-auth/-base), not the real library:
// the result of a failed connection.
package com.google.android.gms.common;

public class ConnectionResult {
}
