package fr.velsara.climats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.support.v4.app.FragmentTabHost;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TabHost;
import android.widget.TextView;

import fr.velsara.climats.map.BetterGPSTracker;
import fr.velsara.climats.map.CustomMap;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowViewGroup;

import us.ba3.me.markers.DynamicMarker;

/** List mode and AR compass, both opened from the map of trail 1. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ListeCompassTest.RealTabHost.class, ListeCompassTest.RealTabSpec.class})
public class ListeCompassTest {

	/** Robolectric's own TabHost shadows fake the tabs (no tab widget children): these let TabHost run. */
	@Implements(TabHost.class) public static class RealTabHost extends ShadowViewGroup {}
	@Implements(TabHost.TabSpec.class) public static class RealTabSpec {}

	private final Application app = RuntimeEnvironment.getApplication();

	@Before public void start() throws Exception {
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA);
		AppHost.startServer(new File("stubs/content"));
	}

	@After public void stop() { AppHost.stopServer(); }

	/** Downloads trail 1, launches its map from the sheet and waits until the map is fully ready. */
	private MapActivity openMap() {
		AppHost.firstStart();
		SentierActivity sheet = AppHost.downloadSentier(1).get();
		// The host's part: the location service the app binds, and sounds the media framework can play
		BetterGPSTracker gps = Robolectric.buildService(BetterGPSTracker.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BetterGPSTracker.class), gps.onBind(null));
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		sheet.clickLaunch(null);
		MapActivity map = AppHost.<MapActivity>open(sheet).get();
		AppHost.runUntil(() -> map.findViewById(R.id.mapLoading).getVisibility() == View.GONE);
		return map;
	}

	/** The rows of a list (those holding a title view) and their titles. */
	private static List<View> rows(ViewGroup list, int titleId) {
		List<View> rows = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) if (list.getChildAt(i).findViewById(titleId) != null) rows.add(list.getChildAt(i));
		return rows;
	}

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
		assertEquals(liste.getResources().getColor(R.color.rouge_climats), ((TextView) etapeRows.get(0).findViewById(R.id.titreEtape)).getCurrentTextColor());
		assertEquals(liste.getResources().getColor(R.color.gris_fonce_climats), ((TextView) etapeRows.get(1).findViewById(R.id.titreEtape)).getCurrentTextColor());
		etapeRows.get(1).performClick();
		EtapeActivity etape = AppHost.<EtapeActivity>open(liste).get();
		assertEquals(102, etape.getIntent().getIntExtra("id", 0));
		etape.onBackPressed();
		AppHost.finishForResult(liste, etape);
		assertFalse(liste.isFinishing());

		// Other tabs: sorted by category title, then title
		String[][] expected = {
			{"Clos de Vougeot", "Romanée-Saint-Vivant"},
			{"Château du Clos de Vougeot", "Grands Crus viewpoint"},
			{"Vosne inn", "Vougeot wine cellar"}};
		for (int tab = 1; tab <= 3; tab++) {
			tabs.setCurrentTab(tab);
			AppHost.step();
			assertEquals(Arrays.asList(expected[tab - 1]), titles((ViewGroup) liste.findViewById(R.id.listView), R.id.titre));
		}

		// Climats tab: a tap opens the point's sheet, whose "locate" closes the list and shows it on the map
		tabs.setCurrentTab(1);
		AppHost.step();
		rows((ViewGroup) liste.findViewById(R.id.listView), R.id.titre).get(1).performClick();
		NodeActivity node = AppHost.<NodeActivity>open(liste).get();
		assertEquals(132, node.getIntent().getIntExtra("id", 0));
		node.clickLocateNode(null);
		AppHost.finishForResult(liste, node);
		assertTrue(liste.isFinishing());
		AppHost.finishForResult(map, liste);

		CustomMap mapView = (CustomMap) map.findViewById(R.id.mapView);
		AppHost.runUntil(() -> mapView.getDynamicMarker("info", "info").isVisible);
		assertEquals(47.1595, mapView.getLocation().latitude, 1e-6);
		assertEquals(4.95, mapView.getLocation().longitude, 1e-6);
		assertTrue(((CheckBox) map.findViewById(R.id.checkboxClimats)).isChecked());
		assertNotNull(mapView.getDynamicMarker("markers_7", "point_132_7"));
		DynamicMarker info = mapView.getDynamicMarker("info", "info");
		assertEquals(47.1595, info.location.latitude, 1e-6);
	}
}
