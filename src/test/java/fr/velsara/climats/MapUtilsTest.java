/*
 * Checks that getZoomForAltitude gives back every zoom from 10 to 20, puts a midway altitude at
 * the outer level and maps triple the zoom-10 altitude to 10.
 */
package fr.velsara.climats;

import static org.junit.Assert.assertEquals;

import fr.velsara.climats.utils.MapUtils;

import org.junit.Test;

public class MapUtilsTest {

	@Test public void zoomForAltitudeInvertsAltitudeForZoom() {
		for (int zoom = 10; zoom <= 20; zoom++) assertEquals(zoom, MapUtils.getZoomForAltitude(MapUtils.getAltitudeForZoom(zoom)));
		// Between two levels, the nearer one further out.
		assertEquals(12, MapUtils.getZoomForAltitude((MapUtils.getAltitudeForZoom(12) + MapUtils.getAltitudeForZoom(11)) / 2));
		assertEquals(10, MapUtils.getZoomForAltitude(MapUtils.getAltitudeForZoom(10) * 3));
	}
}
