// Stand-in for Play Services' ConnectionResult (no registry serves Play Services for this build).
package com.google.android.gms.common;

public final class ConnectionResult {
	public static final int SUCCESS = 0;
}
