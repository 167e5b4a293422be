package fr.velsara.climats.utils;

import us.ba3.me.Location;

public class MapUtils {

	// Geographic utility (earth radius in METERS)
	private static final double EARTH_RADIUS = 6371000.01;
	private static final double DEG2RAD = Math.PI / 180;
	private static final double RAD2DEG = 180 / Math.PI;

	// Altitude matching zoom level 10
	private static final int ALTITUDE_ZOOM_LEVEL_10 = 114520;


	/**
	 * Spherical destination formula: start in degrees, distance in meters, azimuth in radians (not
	 * converted). Returns degrees.
	 */
	public static us.ba3.me.Location getDestinationGivenDistanceAndBearing(us.ba3.me.Location start, double distance, double azimuth) {
		double latA = start.latitude * DEG2RAD;
		double lonA = start.longitude * DEG2RAD;
		
		// sin and cos of latitude of point A
		double sLatA = Math.sin(latA);
		double cLatA = Math.cos(latA);

		// angular distance
		double s = distance / EARTH_RADIUS;

		// sin and cos of angular distance
		double sAds = Math.sin(s);
		double cAds = Math.cos(s);
		
		// sin and cos of azimuth
		double sAz = Math.sin(azimuth);
		double cAz = Math.cos(azimuth);
		
		// sin and cos of latitude of point B
		double latB = Math.asin((sLatA * cAds) + (cLatA * sAds * cAz));
		double sLatB = Math.sin(latB);
		double cLatB = Math.cos(latB);
		
		// longitude of point B
		double lonB = lonA + Math.atan2(sAz * sAds * cLatA, cAds - (sLatA * sLatB));
		
		// done
		return new us.ba3.me.Location(latB * RAD2DEG, lonB * RAD2DEG);
	}



	/*** DEFAULT FUNCTIONS ***/
	public static boolean locationsAreEquals(us.ba3.me.Location locA, us.ba3.me.Location locB) {
		Boolean result;

		// Two nulls count as equal; one null never equals a location.
		if (locA == null || locB == null) {
			result = locA == locB;
		} else
			result = locA.latitude == locB.latitude
				&& locA.longitude == locB.longitude;

		return result;
	}




	/*** ZOOM FUNCTIONS ***/
	public static int getAltitudeForZoom(int level) {
		// Each level above 10 halves the altitude; levels 10 and below all return the base. Level
		// 12 gives 114520, 57260, 28630.
		int altitude = ALTITUDE_ZOOM_LEVEL_10;

		for (int i = level - 10; i > 0; i--) {
			altitude = (int) (altitude * 0.5);
		}

		return altitude;
	}

	/**
	 * Inverse of getAltitudeForZoom: 28630 gives 12, anything at or above the base gives 10. Zero
	 * returns early because doubling it never reaches the base.
	 */
	public static int getZoomForAltitude(double altitude) {
		if (altitude == 0) return 0;

		// Compared with the rounded altitudes of getAltitudeForZoom, so that each level gives itself back.
		int zoom = 10;

		while (getAltitudeForZoom(zoom) > altitude) {
			zoom ++;
		}

		return zoom;
	}
	
}
