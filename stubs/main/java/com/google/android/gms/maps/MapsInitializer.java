// Stand-in for Google Maps' MapsInitializer (play-services-maps is served by no registry).
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {
	// Nothing to load: the stand-in has no renderer and no map data.
	public static void initialize(Context context) {
	}
}
