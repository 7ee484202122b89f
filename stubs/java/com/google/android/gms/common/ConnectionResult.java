// Stand-in for Play services' ConnectionResult: a failed connection's result (never produced here).
package com.google.android.gms.common;

public final class ConnectionResult {
}
