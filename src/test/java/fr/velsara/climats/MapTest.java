package fr.velsara.climats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.CheckBox;

import fr.velsara.climats.map.CustomMap;
import fr.velsara.climats.models.ModeleSentiers;
import fr.velsara.climats.utils.MapUtils;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import us.ba3.me.Location;
import us.ba3.me.Location3D;

/** The map of trail 1, opened from its sheet's Launch button. */
@RunWith(RobolectricTestRunner.class)
public class MapTest {
	private SentierActivity sheet;

	@Before public void start() throws Exception {
		AppHost.startServer(new File("stubs/content"));
		AppHost.firstStart();
		sheet = AppHost.downloadSentier(1).get();
	}

	@After public void stop() { AppHost.stopServer(); }

	/** Launch from the sheet, with the host's GPS service, until the map is fully ready. */
	private ActivityController<MapActivity> launch() {
		AppHost.gpsTracker();
		AppHost.sounds(3000);
		sheet.clickLaunch(null);
		final ActivityController<MapActivity> map = AppHost.open(sheet);
		AppHost.runUntil(() -> map.get().findViewById(R.id.mapLoading).getVisibility() == View.GONE);
		return map;
	}

	private static CustomMap mapView(MapActivity map) {
		return (CustomMap) map.findViewById(R.id.mapView);
	}

	@Test public void opensMapFromLaunch() {
		ActivityController<MapActivity> controller = launch();
		MapActivity map = controller.get();
		CustomMap view = mapView(map);
		int maxAltitude = MapUtils.getAltitudeForZoom(13);
		assertEquals(maxAltitude, view.getMaxAltitude());
		ModeleSentiers mS = new ModeleSentiers(map);
		mS.openDB();
		assertEquals(maxAltitude, mS.getSentier(1).getEnsuredMaxAltitude());
		mS.closeDB();
		assertTrue(view.getMapInfo("mbTiles").sqliteFileName.endsWith("/sentier_1.mbtiles"));
		assertEquals(2, view.getLines("polyline").size());
		assertEquals(7, view.getLines("polyline").get(0).length);
		assertEquals(47.1745, view.getLines("polyline").get(0)[0].latitude, 1e-4);
		assertNotNull(view.getDynamicMarker("markers_3", "point_101_3"));
		assertNotNull(view.getDynamicMarker("markers_3", "point_102_3"));
		assertNull(view.getMapInfo("markers_4"));
		assertNotNull(view.getDynamicMarker("markers", "point_141_6"));

		// The points of interest layer switched on in the selector, and the map moved, then closed
		map.clickSelectCouches(null);
		((CheckBox) map.findViewById(R.id.checkboxPois)).performClick();
		assertNotNull(view.getDynamicMarker("markers_4", "point_112_4"));
		view.setLocationWithinBounds(new Location(47.16, 4.95));
		controller.pause().stop().destroy();

		// The next opening keeps both, and the stored max altitude
		map = launch().get();
		view = mapView(map);
		assertTrue(((CheckBox) map.findViewById(R.id.checkboxPois)).isChecked());
		assertNotNull(view.getMapInfo("markers_4"));
		Location3D at = view.getLocation3D();
		assertEquals(47.16, at.latitude, 1e-4);
		assertEquals(4.95, at.longitude, 1e-4);
		assertEquals(maxAltitude, view.getMaxAltitude());
	}
}
