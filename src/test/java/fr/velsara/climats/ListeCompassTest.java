/*
 * Drives the list screen and the AR compass screen, both opened from the map of trail 1, with the
 * content server and the static app state reset before each test. The list test reads the stage
 * tab and the three other tabs and opens sheets by tapping rows. It then checks that a point's
 * locate action closes the list and centres the map on that point with its layer ticked. The
 * compass test sets up a camera and two sensors, then feeds GPS fixes and sensor readings. It
 * checks the order of the points, which are drawn, which answer a tap, and how the camera and GPS
 * binding are released on pause.
 */
package fr.velsara.climats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TabHost;
import android.widget.TextView;

import fr.velsara.climats.compass.CameraPreview;
import fr.velsara.climats.compass.CompassView;
import fr.velsara.climats.compass.PoiAR;
import fr.velsara.climats.map.BetterGPSTracker;
import fr.velsara.climats.map.CustomMap;
import fr.velsara.climats.map.ProximityHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

import us.ba3.me.markers.DynamicMarker;

/** List mode and AR compass, both opened from the map of trail 1. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ListeCompassTest.RealTabHost.class, ListeCompassTest.RealTabSpec.class})
public class ListeCompassTest {

	/** Robolectric's own TabHost shadows fake the tabs (no tab widget children): these let TabHost run. */
	@Implements(TabHost.class) public static class RealTabHost extends ShadowViewGroup {}
	// TabSpec gets an empty shadow with no superclass, so none of its methods are replaced and the
	// real code runs.
	@Implements(TabHost.TabSpec.class) public static class RealTabSpec {}

	// The Robolectric application that setup grants permissions on and that the compass test takes
	// the sensor service from.
	private final Application app = RuntimeEnvironment.getApplication();

	@Before public void start() throws Exception {
		// A fresh app process: no stage entered, no receiver left by an earlier test's screens
		ProximityHandler.currentEtape = -1;
		// Nulling the private static mInstance makes LocalBroadcastManager build a new instance on
		// its next use, which drops the receivers registered on the old one.
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		// Location and camera permissions are held before any screen opens, for the map and
		// compass screens launched by the tests.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA);
		AppHost.startServer(new File("stubs/content"));
	}

	@After public void stop() { AppHost.stopServer(); }

	/** Downloads trail 1, launches its map from the sheet and waits until the map is fully ready. */
	private MapActivity openMap() {
		// firstStart comes before the download, as on a first run; its returned controller is not
		// needed here.
		AppHost.firstStart();
		SentierActivity sheet = AppHost.downloadSentier(1).get();
		// Sound files the app opens from here on last 1000 ms, the same unit as PointSheetsTest's
		// 10000 for a 10 s sound.
		AppHost.sounds(1000);
		return AppHost.launchMap(sheet).get();
	}

	/** The rows of a list (those holding a title view) and their titles. */
	private static List<View> rows(ViewGroup list, int titleId) {
		List<View> rows = new ArrayList<>();
		// Only direct children that contain a titleId view are kept, in the list's child order;
		// children without one are left out.
		for (int i = 0; i < list.getChildCount(); i++) if (list.getChildAt(i).findViewById(titleId) != null) rows.add(list.getChildAt(i));
		return rows;
	}

	// Titles in row order, read from each row's titleId view; called with R.id.description as
	// well, to read the second text line of the rows.
	private static List<String> titles(ViewGroup list, int titleId) {
		List<String> titles = new ArrayList<>();
		for (View row : rows(list, titleId)) titles.add(((TextView) row.findViewById(titleId)).getText().toString());
		return titles;
	}

	@Test public void listModeShowsPointsOpensSheetsAndLocatesOnMap() {
		MapActivity map = openMap();
		map.getActionBar().getCustomView().findViewById(R.id.btnHeaderListe).performClick();
		ListeActivity liste = AppHost.<ListeActivity>open(map).get();
		FragmentTabHost tabs = (FragmentTabHost) liste.findViewById(android.R.id.tabhost);
		AppHost.step();

		// Stages: in order, the first one (no stage entered yet) highlighted
		ViewGroup etapes = (ViewGroup) liste.findViewById(R.id.listePoints);
		assertEquals(Arrays.asList("The Clos de Vougeot", "Vosne-Romanée"), titles(etapes, R.id.titreEtape));
		List<View> etapeRows = rows(etapes, R.id.titreEtape);
		// The first stage is drawn in rouge_climats and the second in gris_fonce_climats, because
		// start reset currentEtape to -1, so no stage has been entered.
		assertEquals(liste.getResources().getColor(R.color.rouge_climats), ((TextView) etapeRows.get(0).findViewById(R.id.titreEtape)).getCurrentTextColor());
		assertEquals(liste.getResources().getColor(R.color.gris_fonce_climats), ((TextView) etapeRows.get(1).findViewById(R.id.titreEtape)).getCurrentTextColor());
		// The first row's distance to the next stage is compared as formatted text, unit included.
		assertEquals("2.3km", ((TextView) etapeRows.get(0).findViewById(R.id.distanceEtapeSuivante)).getText().toString());
		etapeRows.get(1).performClick();
		EtapeActivity etape = AppHost.<EtapeActivity>open(liste).get();
		assertEquals(102, etape.getIntent().getIntExtra("id", 0));
		etape.onBackPressed();
		// The sheet's result is handed back to the list; after a back press the list stays open,
		// unlike after the locate action further down.
		AppHost.finishForResult(liste, etape);
		assertFalse(liste.isFinishing());

		// Other tabs: sorted by category title, then title; a climat shows its description, the others their category
		String[][] expected = {
			{"Clos de Vougeot", "Romanée-Saint-Vivant"}, {"A place to discover: Clos de Vougeot.", "A place to discover: Romanée-Saint-Vivant."},
			{"Château du Clos de Vougeot", "Grands Crus viewpoint"}, {"Heritage", "Viewpoints"},
			{"Vosne inn", "Vougeot wine cellar"}, {"Restaurants", "Wine cellars"}};
		// expected holds two rows per tab. For tab t (1 to 3), index 2t-2 gives the titles and
		// index 2t-1 gives the second lines: tab 1 reads indices 0 and 1, and tab 3 reads indices
		// 4 and 5.
		for (int tab = 1; tab <= 3; tab++) {
			tabs.setCurrentTab(tab);
			AppHost.step();
			ViewGroup list = (ViewGroup) liste.findViewById(R.id.listView);
			assertEquals(Arrays.asList(expected[2 * tab - 2]), titles(list, R.id.titre));
			assertEquals(Arrays.asList(expected[2 * tab - 1]), titles(list, R.id.description));
		}

		// Climats tab: a tap opens the point's sheet, whose "locate" closes the list and shows it on the map
		tabs.setCurrentTab(1);
		AppHost.step();
		// Row 1 of the climats tab is Romanée-Saint-Vivant, whose sheet carries id 132.
		rows((ViewGroup) liste.findViewById(R.id.listView), R.id.titre).get(1).performClick();
		NodeActivity node = AppHost.<NodeActivity>open(liste).get();
		assertEquals(132, node.getIntent().getIntExtra("id", 0));
		// Locating from the sheet finishes it with a result; passing that result back makes the
		// list finish as well, and the list's own result then goes to the map.
		node.clickLocateNode(null);
		AppHost.finishForResult(liste, node);
		assertTrue(liste.isFinishing());
		AppHost.finishForResult(map, liste);

		CustomMap mapView = (CustomMap) map.findViewById(R.id.mapView);
		// The map shows the located point only after some work has run, so the test waits for the
		// info bubble to become visible before reading the position.
		AppHost.runUntil(() -> mapView.getDynamicMarker("info", "info").isVisible);
		assertEquals(47.1595, mapView.getLocation().latitude, 1e-6);
		assertEquals(4.95, mapView.getLocation().longitude, 1e-6);
		assertTrue(((CheckBox) map.findViewById(R.id.checkboxClimats)).isChecked());
		// Locating a climat ticked the climats checkbox, so layer markers_7 now holds point 132's
		// marker.
		assertNotNull(mapView.getDynamicMarker("markers_7", "point_132_7"));
		DynamicMarker info = mapView.getDynamicMarker("info", "info");
		assertEquals(47.1595, info.location.latitude, 1e-6);
	}

	@Test public void compassShowsTrailPoisByDistanceAndOpensTheirSheets() {
		MapActivity map = openMap();
		// The device: a back camera with its focus modes and view angles, an accelerometer and a magnetometer
		Camera device = Camera.open();
		// The parameters are set on a camera opened and released before the compass opens its own.
		// The later focus check expects continuous video to be chosen from the two supported
		// modes.
		Camera.Parameters params = device.getParameters();
		shadowOf(params).setSupportedFocusModes(Camera.Parameters.FOCUS_MODE_AUTO, Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
		params.set("vertical-view-angle", "60");
		params.set("horizontal-view-angle", "45");
		device.release();
		SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		Sensor magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
		shadowOf(sensors).addSensor(accelerometer);
		shadowOf(sensors).addSensor(magnetometer);

		map.findViewById(R.id.btnRA).performClick();
		ActivityController<CompassActivity> controller = AppHost.open(map);
		CompassActivity compass = controller.get();
		// Paused, the camera is given up for other apps; resumed, it is taken again with a new preview
		Camera first = ReflectionHelpers.getField(compass, "camera");
		controller.pause();
		assertTrue(shadowOf(first).isReleased());
		controller.resume();
		AppHost.step();
		// Exactly one child after resume shows that the earlier preview is not left beside the new
		// one.
		assertEquals(1, ((ViewGroup) compass.findViewById(R.id.camera_preview)).getChildCount());

		// Camera preview and compass view attached; the preview starts once the window system makes its surface
		CameraPreview preview = (CameraPreview) ((ViewGroup) compass.findViewById(R.id.camera_preview)).getChildAt(0);
		// Robolectric does not create the surface by itself, so surfaceCreated is called by hand
		// on each registered callback; the preview only starts after that.
		for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) callback.surfaceCreated(preview.getHolder());
		Camera camera = ReflectionHelpers.getField(compass, "camera");
		assertTrue(shadowOf(camera).isPreviewing());
		assertEquals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO, camera.getParameters().getFocusMode());
		CompassView compassView = (CompassView) ((ViewGroup) compass.findViewById(R.id.compass_view)).getChildAt(0);

		// No position known yet: the GPS-off alert
		AlertDialog alert = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertTrue(alert.isShowing());

		// The trail's 9 points, sorted by distance at each fix
		List<PoiAR> pois = ReflectionHelpers.getField(compass, "_globalPOIList");
		// The list is read once and re-sorted in place at each fix, so this same reference shows
		// the new order after every gpsFix.
		assertEquals(9, pois.size());
		long now = System.currentTimeMillis();
		AppHost.gpsFix(47.150, 4.955, 10, now);
		assertEquals(122, pois.get(0).id);
		// The second fix comes 5 s after the first, and the nearest point changes from 122 to 111.
		AppHost.gpsFix(47.176, 4.958, 10, now + 5000);
		assertEquals(111, pois.get(0).id);
		// The whole list must be in non-decreasing distanceToMe, not only its first element.
		for (int i = 1; i < pois.size(); i++) assertTrue(pois.get(i - 1).distanceToMe <= pois.get(i).distanceToMe);

		// Phone upright: three readings of gravity and of the given magnetic field turn the camera
		Consumer<float[]> face = magnetic -> {
			for (int i = 0; i < 3; i++) {
				// Gravity of (0, 9.81, 0) lies along the device's y axis; each call sends three
				// accelerometer and magnetometer pairs, all at high accuracy.
				shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {0, 9.81f, 0}).setAccuracy(SensorManager.SENSOR_STATUS_ACCURACY_HIGH).build());
				shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(magnetometer, magnetic).setAccuracy(SensorManager.SENSOR_STATUS_ACCURACY_HIGH).build());
			}
		};
		// Camera facing south: the points south of the user are drawn; a tap on one opens its sheet
		face.accept(new float[] {0, -40, 20});
		// The screen: frames drawn on a canvas that records the bitmaps drawn (Robolectric's canvas cannot clip them)
		List<Bitmap> drawn = new ArrayList<>();
		// Only the drawBitmap(Bitmap, float, float, Paint) overload is overridden; bitmaps drawn
		// through other overloads are not recorded.
		Canvas screen = new Canvas(Bitmap.createBitmap(compassView.getWidth(), compassView.getHeight(), Bitmap.Config.ARGB_8888)) {
			@Override public void drawBitmap(Bitmap bitmap, float left, float top, Paint paint) { drawn.add(bitmap); }
		};
		// Every frame adds its bitmaps to drawn, so contains passes if the point was drawn in any
		// of the 40 frames.
		for (int frame = 0; frame < 40; frame++) compassView.draw(screen);
		PoiAR nearest = pois.get(0);
		assertTrue(drawn.contains(nearest.finalBitmap));
		// The tap lands on the centre of the point's rectangle, offset by its screen position. For
		// example, realPosScreen (100, 200) and a 40×20 rect starting at 0 give (120, 210).
		int x = nearest.realPosScreen.x + (int) nearest._rectF.centerX(), y = nearest.realPosScreen.y + (int) nearest._rectF.centerY();
		assertTrue(x > 0 && x < screen.getWidth() && y > 0 && y < screen.getHeight());
		// A DOWN followed by an UP at the same spot makes a tap; both events use time 0 and meta
		// state 0.
		compassView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		compassView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
		NodeActivity sheet = AppHost.<NodeActivity>open(compass).get();
		assertEquals("Château du Clos de Vougeot", ((TextView) sheet.findViewById(R.id.titreNoeud)).getText().toString());

		// Camera turned to north: the nearest point, south of the user, no longer answers a tap where it was drawn
		face.accept(new float[] {0, -40, -20});
		drawn.clear();
		for (int frame = 0; frame < 40; frame++) compassView.draw(screen);
		// drawn was cleared, so this only covers the frames drawn with the camera facing north.
		assertFalse(drawn.contains(nearest.finalBitmap));
		compassView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		compassView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
		// No activity was started, so the tap at the old spot hit nothing.
		assertNull(shadowOf(compass).getNextStartedActivity());

		// From a new position, a climat just west of north (bearing 355) is drawn on screen
		AppHost.gpsFix(47.1718, 4.95705, 10, now + 10000);
		drawn.clear();
		for (int frame = 0; frame < 40; frame++) compassView.draw(screen);
		// Point 131 is found by id, because the list order changed with the new fix.
		PoiAR climat = pois.stream().filter(poi -> poi.id == 131).findFirst().get();
		assertTrue(drawn.contains(climat.finalBitmap));
		assertTrue(climat.realPosScreen.x > 0 && climat.realPosScreen.x < screen.getWidth());

		// OK on the GPS-off alert closes the screen
		alert.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		AppHost.step();
		assertTrue(compass.isFinishing());
		// The first compass is closed fully before a second one is opened from the same map.
		controller.pause().stop().destroy();

		// A GPS service that never connects: its binding is still given up on pause
		shadowOf(app).declareComponentUnbindable(new ComponentName(app, BetterGPSTracker.class));
		map.findViewById(R.id.btnRA).performClick();
		controller = AppHost.open(map);
		ServiceConnection gps = ReflectionHelpers.getField(controller.get(), "gpsTrackerConnection");
		controller.pause();
		// The connection read from the gpsTrackerConnection field must not stay among the bound
		// connections after pause.
		assertFalse(shadowOf(app).getBoundServiceConnections().contains(gps));
	}
}
