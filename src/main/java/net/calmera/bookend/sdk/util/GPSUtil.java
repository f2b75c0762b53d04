/*
 * Reads location data from the system: the allowed-providers setting string, and the last known
 * fix of each enabled provider. The fix returned is the first non-null one in provider list order.
 */
package net.calmera.bookend.sdk.util;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;

import java.util.List;

import net.calmera.bookendlib.Logput;

public class GPSUtil {

	public static String getLocationProvidersAllowed(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
	}

	/**
	 * 有効なプロバイダから最後に取得された位置情報のうち、最初に見つかったものを返す.
	 *
	 * @param context
	 * @return
	 */
	public static Location getLastGPSInfo(Context context) {

		Location ret = null;
		LocationManager lmgr = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
		// Only enabled providers are asked. When none is enabled, or none holds a fix, null is
		// returned.
		List<String> providers = lmgr.getProviders(true);
		for (int i=0; i<providers.size(); i++) {
			Location loc = lmgr.getLastKnownLocation(providers.get(i));
			Logput.v("Location Provider=" + providers.get(i) + ": " + loc);
			// Later providers are still queried and logged, but the first non-null fix is kept
			// whatever its age or accuracy.
			if (ret == null) ret = loc;
		}
		return ret;
	}
	
}
