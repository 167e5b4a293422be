/*
 * Exercises the map of trail 1 opened from its downloaded sheet: layers, markers, restored state,
 * marker taps, user tracking and proximity alerts. Before each test, start runs the content
 * server, the first run and the trail download. launch opens the map and records its controller in
 * opened, so that stop can close it. A test that closes a map itself either clears opened or
 * reopens with launch, so no controller is destroyed twice.
 */
package fr.velsara.climats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.PointF;
import android.os.Looper;
import android.widget.CheckBox;

import fr.velsara.climats.map.CustomMap;
import fr.velsara.climats.map.ProximityHandler;
import fr.velsara.climats.models.ModeleSentiers;
import fr.velsara.climats.utils.MapUtils;

import java.io.File;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import us.ba3.me.Location;
import us.ba3.me.Location3D;
import us.ba3.me.markers.DynamicMarker;

/** The map of trail 1, opened from its sheet's Launch button. */
@RunWith(RobolectricTestRunner.class)
public class MapTest {
	private SentierActivity sheet;
	/**
	 * The last map launched, or null; stop only closes what is left here.
	 */
	private ActivityController<MapActivity> opened;

	@Before public void start() throws Exception {
		AppHost.startServer(new File("stubs/content"));
		AppHost.firstStart();
		sheet = AppHost.downloadSentier(1).get();
	}

	/** Closes the map last opened: its receivers stay in the process-wide LocalBroadcastManager otherwise. */
	@After public void stop() {
		if (opened != null) opened.pause().stop().destroy();
		AppHost.stopServer();
	}

	/** Launch from the sheet, with the host's GPS service, until the map is fully ready. */
	private ActivityController<MapActivity> launch() {
		AppHost.sounds(3000);
		return opened = AppHost.launchMap(sheet);
	}

	private static CustomMap mapView(MapActivity map) {
		return (CustomMap) map.findViewById(R.id.mapView);
	}

	@Test public void opensMapFromLaunch() {
		ActivityController<MapActivity> controller = launch();
		MapActivity map = controller.get();
		CustomMap view = mapView(map);
		// Zoom 13 turned into an altitude must be both the view's max altitude and the value
		// stored for trail 1 in the database.
		int maxAltitude = MapUtils.getAltitudeForZoom(13);
		assertEquals(maxAltitude, view.getMaxAltitude());
		ModeleSentiers mS = new ModeleSentiers(map);
		// The database is read through a ModeleSentiers of the test's own, opened before and
		// closed after the read.
		mS.openDB();
		assertEquals(maxAltitude, mS.getSentier(1).getEnsuredMaxAltitude());
		mS.closeDB();
		assertTrue(view.getMapInfo("mbTiles").sqliteFileName.endsWith("/sentier_1.mbtiles"));
		// The polyline layer holds two lines; the first has 7 points and starts at latitude
		// 47.1745.
		assertEquals(2, view.getLines("polyline").size());
		assertEquals(7, view.getLines("polyline").get(0).length);
		assertEquals(47.1745, view.getLines("polyline").get(0)[0].latitude, 1e-4);
		assertNotNull(view.getDynamicMarker("markers_3", "point_101_3"));
		assertNotNull(view.getDynamicMarker("markers_3", "point_102_3"));
		// markers_4 does not exist until the points-of-interest checkbox is ticked below.
		assertNull(view.getMapInfo("markers_4"));
		// point_141_6 sits in the plain markers layer, not in a markers_6 layer.
		assertNotNull(view.getDynamicMarker("markers", "point_141_6"));

		// The points of interest layer switched on in the selector, and the map moved, then closed
		map.clickSelectCouches(null);
		((CheckBox) map.findViewById(R.id.checkboxPois)).performClick();
		assertNotNull(view.getDynamicMarker("markers_4", "point_112_4"));
		// The map is moved to (47.16, 4.95); this position and the ticked box are what the next
		// launch must restore.
		view.setLocationWithinBounds(new Location(47.16, 4.95));
		// opened is cleared before the controller is destroyed by hand, so stop does not destroy
		// it again.
		opened = null;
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

		// Started for a trail it doesn't know, the map closes at once
		ActivityController<MapActivity> unknown = Robolectric.buildActivity(MapActivity.class, new Intent(map, MapActivity.class).putExtra("idSentier", 99)).create();
		assertTrue(unknown.get().isFinishing());
		unknown.destroy();
	}

	/** A tap the engine reports on a marker opens its bubble; a tap on the bubble opens the sheet. */
	@Test public void tapsMarkers() {
		MapActivity map = launch().get();
		CustomMap view = mapView(map);
		DynamicMarker info = view.getDynamicMarker("info", "info");
		assertFalse(info.isVisible);

		// The tap is reported as the map engine would report it, with empty PointF values for the
		// screen points.
		map.tapOnMarker("markers_3", "point_101_3", new PointF(), new PointF());
		AppHost.runUntil(() -> info.isVisible);
		assertEquals(47.1745, info.location.latitude, 1e-9);
		assertEquals(4.9585, info.location.longitude, 1e-9);
		assertTrue(info.image.getWidth() > 1);
		map.tapOnMarker("info", "info", new PointF(), new PointF());
		// getNextStartedActivity takes the intent off the queue, so each check only sees the start
		// that followed its own tap.
		Intent sheet = shadowOf(map).getNextStartedActivity();
		assertEquals(EtapeActivity.class.getName(), sheet.getComponent().getClassName());
		assertEquals(101, sheet.getIntExtra("id", 0));

		map.clickSelectCouches(null);
		((CheckBox) map.findViewById(R.id.checkboxServices)).performClick();
		// markers_5 only exists once the services checkbox has been ticked.
		map.tapOnMarker("markers_5", "point_121_5", new PointF(), new PointF());
		AppHost.runUntil(() -> info.isVisible);
		assertEquals(47.174, info.location.latitude, 1e-9);
		map.tapOnMarker("info", "info", new PointF(), new PointF());
		sheet = shadowOf(map).getNextStartedActivity();
		assertEquals(NodeActivity.class.getName(), sheet.getComponent().getClassName());
		assertEquals(121, sheet.getIntExtra("id", 0));

		// A direction point: its sound plays to the end and its text is shown; its bubble opens nothing
		map.tapOnMarker("markers", "point_141_6", new PointF(), new PointF());
		// The test waits until the direction sound starts. Launch set sounds to 3000 ms, so idling
		// for 4 s takes the sound past its end.
		AppHost.runUntil(() -> ProximityHandler.playingSonDirection);
		assertTrue(info.isVisible);
		assertEquals(47.167, info.location.latitude, 1e-9);
		assertEquals("Turn right towards Vosne-Roman\u00e9e.", ShadowToast.getTextOfLatestToast());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		assertFalse(ProximityHandler.playingSonDirection);
		map.tapOnMarker("info", "info", new PointF(), new PointF());
		assertNull(shadowOf(map).getNextStartedActivity());
	}

	/** The climats layer, ticked in an earlier opening, brings its tiles, shows its markers from zoom 16; a layer switched off closes its bubble. */
	@Test public void climatsLayer() {
		MapActivity map = launch().get();
		map.clickSelectCouches(null);
		((CheckBox) map.findViewById(R.id.checkboxClimats)).performClick();
		// The map is closed after the box is ticked, so the next launch shows the climats layer as
		// restored state.
		opened.pause().stop().destroy();
		map = launch().get();
		CustomMap view = mapView(map);
		map.clickSelectCouches(null);
		assertTrue(view.getMapInfo("mbTilesClimats").sqliteFileName.endsWith("/sentier_1_climats.mbtiles"));
		// At the restored altitude the climats markers have alpha 0; moving to zoom 16's altitude
		// raises it to 1.
		assertEquals(0, view.getMapInfo("markers_7").alpha, 0);
		// The polyline has a higher zOrder than the climats tiles, so it is drawn above them.
		assertTrue(view.getMapInfo("polyline").zOrder > view.getMapInfo("mbTilesClimats").zOrder);
		Location3D at = view.getLocation3D();
		view.setLocation3D(new Location3D(at.latitude, at.longitude, MapUtils.getAltitudeForZoom(16)), 0);
		assertEquals(1, view.getMapInfo("markers_7").alpha, 0);

		map.tapOnMarker("markers_7", "point_131_7", new PointF(), new PointF());
		DynamicMarker info = view.getDynamicMarker("info", "info");
		AppHost.runUntil(() -> info.isVisible);
		((CheckBox) map.findViewById(R.id.checkboxClimats)).performClick();
		// Unticking removes both climats layers and hides the bubble that was showing a climat.
		assertNull(view.getMapInfo("markers_7"));
		assertNull(view.getMapInfo("mbTilesClimats"));
		assertFalse(info.isVisible);
	}

	/** A GPS fix taken {@code age} ms ago. */
	private static void fix(double latitude, double longitude, float accuracy, long age) {
		// age is subtracted from the current time, so age 0 gives a fresh fix and 90000 a fix 90 s
		// old.
		AppHost.gpsFix(latitude, longitude, accuracy, System.currentTimeMillis() - age);
	}

	/** A fix moves the user marker and accuracy circle; "locate me" centres on it, or warns off the map. */
	@Test public void followsUser() {
		MapActivity map = launch().get();
		CustomMap view = mapView(map);
		fix(47.18, 4.94, 20, 0);
		DynamicMarker user = view.getDynamicMarker("userMarkerMap", "user");
		assertEquals(47.18, user.location.latitude, 1e-9);
		assertEquals(4.94, user.location.longitude, 1e-9);
		assertEquals(4.94, view.getHaloPulse("beacon").location.longitude, 1e-9);
		Location[] circle = view.getPolygons("accuracy").get(0);
		// The accuracy circle has 33 vertices; vertex 5 lies 20 m from the fix, within 0.5 m,
		// which matches the accuracy passed.
		assertEquals(33, circle.length);
		assertEquals(20, map.distanceBetween(new Location(47.18, 4.94), circle[5]), 0.5);

		map.clickLocateUser(null);
		assertEquals(47.18, view.getLocation3D().latitude, 1e-9);
		assertEquals(4.94, view.getLocation3D().longitude, 1e-9);
		assertNull(ShadowToast.getLatestToast());

		// Off the map: the followed user is kept at the map's edge, and "locate me" only warns
		fix(47.25, 4.99, 10, 0);
		// At 47.25 the user marker follows the fix exactly, while the view stops at latitude
		// 47.195 and a single accuracy polygon is kept.
		assertEquals(47.25, user.location.latitude, 1e-9);
		assertEquals(1, view.getPolygons("accuracy").size());
		assertEquals(47.195, view.getLocation3D().latitude, 1e-9);
		// The map is moved back inside first, so the check shows that the tap leaves the view at
		// 47.17.
		view.setLocationWithinBounds(new Location(47.17, 4.95));
		map.clickLocateUser(null);
		assertEquals(map.getString(R.string.warning_out_of_map_zone), ShadowToast.getTextOfLatestToast());
		assertEquals(47.17, view.getLocation3D().latitude, 1e-9);
		// A second tap warns again
		map.clickLocateUser(null);
		// The earlier assertNull showed that no toast had been shown in this test before, so a
		// count of 2 means each tap showed its own warning.
		assertEquals(2, ShadowToast.shownToastCount());
	}

	/** Entering a stage's radius opens its sheet once per entry; a direction point speaks; stale fixes do nothing. */
	@Test public void alertsNearPoints() {
		MapActivity map = launch().get();
		// A fix 90 s old still moves the user marker but starts no sheet.
		fix(47.1748, 4.9585, 10, 90000);
		assertEquals(47.1748, mapView(map).getDynamicMarker("userMarkerMap", "user").location.latitude, 1e-9);
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

		// A fresh fix beside stage 101 opens its sheet with autoPlay true.
		fix(47.1747, 4.9585, 10, 0);
		Intent sheet = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(EtapeActivity.class.getName(), sheet.getComponent().getClassName());
		assertEquals(101, sheet.getIntExtra("id", 0));
		assertTrue(sheet.getBooleanExtra("autoPlay", false));
		// A second fix still inside the same radius opens nothing, because the sheet opens only
		// once per entry.
		fix(47.1746, 4.9586, 10, 0);
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

		// A fix near direction point 141 plays its sound and shows its text.
		fix(47.1671, 4.9555, 10, 0);
		assertTrue(ProximityHandler.playingSonDirection);
		assertEquals("Turn right towards Vosne-Roman\u00e9e.", ShadowToast.getTextOfLatestToast());

		// Stage sounds switched off in the selector: the next stage's sheet opens without playing
		map.clickSelectCouches(null);
		((CheckBox) map.findViewById(R.id.checkboxSonsChroniques)).performClick();
		fix(47.1608, 4.9539, 10, 0);
		sheet = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(102, sheet.getIntExtra("id", 0));
		// The default of true in getBooleanExtra makes this check fail if the extra is missing
		// altogether.
		assertFalse(sheet.getBooleanExtra("autoPlay", true));
	}
}
