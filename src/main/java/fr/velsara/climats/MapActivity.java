/*
 * Shows one trail on an interactive tiled map and keeps it in sync with the user's position and
 * chosen layers. onCreate runs loadData, which reads the trail, its points (sorted north to
 * south), marker file names and the saved camera position, and then init, which builds the map
 * layers, the layer panel, the debug views and the proximity handler in a fixed order. When the
 * map engine reports it is fully ready, onMapFullyReady binds and starts the location service. The
 * service connection and a local broadcast receiver then feed updateUserLocation, which moves the
 * user marker, the halo and the accuracy circle. Taps on markers show an info bubble through
 * handleTapOnMarker and record the marker name as "point_<id>_<type>" in lastOpenedMarker, which
 * the bubble-tap and layer-hide handlers split on "_" again. onDestroy saves the camera position
 * per trail id in the "app" preferences, where loadData looks for it next time.
 */
package fr.velsara.climats;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import fr.velsara.climats.animation.ActivitySwitcher;
import fr.velsara.climats.map.BetterGPSTracker;
import fr.velsara.climats.map.CustomMap;
import fr.velsara.climats.map.ProximityHandler;
import fr.velsara.climats.models.ModeleConfig;
import fr.velsara.climats.models.ModeleSentiers;
import fr.velsara.climats.models.data.AbstractPoint;
import fr.velsara.climats.models.data.ContentNode;
import fr.velsara.climats.models.data.PointDirection;
import fr.velsara.climats.models.data.PointInteret;
import fr.velsara.climats.models.data.PointService;
import fr.velsara.climats.models.data.Sentier;
import fr.velsara.climats.params.CustomApplication;
import fr.velsara.climats.utils.BitmapUtils;
import fr.velsara.climats.utils.ColorUtils;
import fr.velsara.climats.utils.DeviceUtils;
import fr.velsara.climats.utils.MapUtils;
import fr.velsara.climats.utils.StorageUtils;
import fr.velsara.climats.utils.ViewUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import us.ba3.me.HaloPulse;
import us.ba3.me.ImageDataType;
import us.ba3.me.Location;
import us.ba3.me.Location3D;
import us.ba3.me.MapLoadingStrategy;
import us.ba3.me.MapView;
import us.ba3.me.ReadyListener;
import us.ba3.me.VectorMapInfo;
import us.ba3.me.markers.DynamicMarker;
import us.ba3.me.markers.DynamicMarkerMapDelegate;
import us.ba3.me.markers.DynamicMarkerMapInfo;
import us.ba3.me.styles.LineStyle;
import us.ba3.me.styles.PolygonStyle;

public class MapActivity extends BaseActivity
	implements DynamicMarkerMapDelegate,
			   CustomMap.MapListener, CompoundButton.OnCheckedChangeListener {


	/**
	 * Polyline text format read by initPolylines: separate lines are joined by this token, points
	 * inside a line by a space, and each point is written as "longitude,latitude".
	 */
	private static final String POLYLINES_SEPARATOR = "#separator#";
	private static final String POLYLINES_POINTS_SEPARATOR = " ";
	private static final String POLYLINES_COORDS_SEPARATOR = ",";

	/**
	 * Draw order of the map layers, from back to front: base tiles, climat tile overlay, trail
	 * trace, accuracy circle, halo, user marker, then marker layers. addMarkerMap stacks each new
	 * layer at Z_MARKERS plus a counter, so the info bubble at 9999 stays on top as long as fewer
	 * than 9991 layers have been added.
	 */
	private static final int Z_MB_TILES = 2;
	private static final int Z_MB_TILES_OVERLAY = 3;
	private static final int Z_TRACE = 4;
	private static final int Z_USER_ACCURACY = 5;
	private static final int Z_USER_HALO = 6;
	private static final int Z_USER_MARKER = 7;
	private static final int Z_MARKERS = 8;
	private static final int Z_MARKER_INFO = 9999;

	/**
	 * Compared with the zoom derived from the current altitude in
	 * checkMarkersClimatsShouldBeVisible. Below 16 the layer's alpha is set to 0, and from 16 up
	 * it is set to 1.
	 */
	private static final int MIN_ZOOM_MARKERS_CLIMATS_VISIBLE = 16;

	/**
	 * Registered in onResume. The receiver has no branch of its own for this action, so such a
	 * broadcast only refreshes the provider radios.
	 */
	public static final String LOG_EVENT = "logEvent";

	/**
	 * Static handoff read when another activity returns here. onActivityResult starts
	 * handlePointToLocate when it is set, and that method sets it back to null once the map is
	 * centred and the bubble is requested.
	 */
	public static AbstractPoint pointToLocate = null;

	/** Fichier marqueur associé à chaque type de point */
	private HashMap<String, String> typesPointMarkers;
	/**
	 * Decoded marker images keyed by the same strings getMarkerBitmap builds: a service or POI
	 * type, or "climats", "etapes" or "default". Filled lazily, one decode per key.
	 */
	private HashMap<String, Bitmap> typesPointMarkersBitmaps;

	/**
	 * Stays true until the end of the first onResume. handleAnimationIn reads it to choose between
	 * waiting for the first layout pass and animating at once.
	 */
	private boolean firstResume = true;

	/**
	 * Set by onServiceConnected and null before it runs. Every use outside the connection callback
	 * is guarded by gpsBound or by a null check.
	 */
	private BetterGPSTracker gpsTracker;
	private boolean gpsBound = false;
	/**
	 * Mirrors the resumed state: true between onResume and onPause. A bind that completes while
	 * paused then leaves the tracker inactive.
	 */
	private boolean gpsShouldBeActive = false;

	// Paramètres et variables de la carte
	private Sentier sentier;
	/**
	 * Static and mutated in place: loadData overwrites all three fields with the saved or default
	 * trail position before initMap hands the object to setStartLocation. The altitude of 1500 is
	 * only an initial value.
	 */
	private static final Location3D startLocation3D = new Location3D(0.0, 0.0, 1500);
	/**
	 * Initial location shared by the user marker, the halo and the info marker.
	 * currentUserLocation is seeded with the same coordinates, so userIsOnMap tests (0,0) until
	 * the first fix arrives.
	 */
	private static final Location startLocation  = new Location(0.0, 0.0); // Fausse position pour ne pas avoir à gérer un état où l'on n'a pas de position
	private CustomMap mapView;
	/**
	 * Replaced by a new Location on each fix in updateUserLocation. Read by
	 * centerMapOnUserLocation and userIsOnMap.
	 */
	private Location currentUserLocation;
	/**
	 * Every point of the trail, sorted by descending latitude in loadData. The marker builders
	 * filter it by node type, and findPointById scans it linearly.
	 */
	private List<AbstractPoint> pointsOfInterest;

	private int idSentier;

	// Statuts dynamiques
	private boolean debug = true;
	/**
	 * Set only by clickLocateUser when the user is inside the trail bounds. Any touch or click on
	 * the map clears it.
	 */
	private boolean followingUser = false; // pour les phases de géoloc dynamique
	/**
	 * Set in onMapFullyReady. Until then, the list button and clickRA ignore taps and the list
	 * button shows no pressed colour.
	 */
	private boolean mapIsFullyReady = false;
	/**
	 * Copy of the climat checkbox state, updated in initSelecteurCouches and onCheckedChanged. It
	 * gates the alpha check on altitude changes.
	 */
	private boolean coucheClimatsVisible = false;
	/**
	 * Tracks the four button descriptions shown by showInfoBulles. The first touch, locate,
	 * layer-panel or RA action hides them once.
	 */
	private boolean infoBullesVisibles = false;

	// Views & Controls
	private TextView gpsText;
	private TextView locationText;
	private TextView logText;
	/**
	 * Id given to the debug layout, which is built in code, so that clickDebug can find it with
	 * findViewById.
	 */
	private static final int DEBUG_VIEW_ID = 666;
	private LinearLayout selecteurCouches;
	private CheckBox checkboxEtapes;
	private CheckBox checkboxPois;
	private CheckBox checkboxServices;
	private CheckBox checkboxClimats;
	private CheckBox checkboxSonsChroniques;
	private CheckBox checkboxSonsDirections;
	/**
	 * Kept across taps so clickLocateUser can skip re-showing while the previous warning is still
	 * displayed.
	 */
	private Toast outOfMapWarning;
	
	/**
	 * Radius in metres of the accuracy circle, taken from each location_update broadcast. It is 0
	 * until the first one, so a circle drawn from the fix in onServiceConnected uses radius 0.
	 */
	private float currentGPSAccuracy = 0;
	private PolygonStyle accuracyStyle = new PolygonStyle();

	/**
	 * Name of the marker whose bubble was last requested, in the form "point_<id>_<type>". It is
	 * never cleared, so after the bubble is hidden it still names that marker.
	 */
	private String lastOpenedMarker = null;
	/**
	 * Half the pixel height of the marker_etape image, set in initMarkers. addMarkerMap only fills
	 * it while it is still 0.
	 */
	private int markerHeight = 0;

	/**
	 * Static so other classes can read them. They are set from preferences in initSelecteurCouches
	 * and then from the sound checkboxes in onCheckedChanged.
	 */
	public static boolean playSonsChroniques;
	public static boolean playSonsDirections;
	/**
	 * Used only when the matching preference key has never been written.
	 */
	private static final boolean DEFAULT_SONS_CHRONIQUES_CHECKED = true;
	private static final boolean DEFAULT_SONS_DIRECTIONS_CHECKED = true;
	private static final boolean DEFAULT_COUCHE_ETAPES_CHECKED = true;
	private static final boolean DEFAULT_COUCHE_POIS_CHECKED = false;
	private static final boolean DEFAULT_COUCHE_SERVICES_CHECKED = false;
	private static final boolean DEFAULT_COUCHE_CLIMATS_CHECKED = false;

	/**
	 * Built last in init from stages, stage points and direction points. It becomes the tracker's
	 * location listener and shows direction alerts for tapped direction markers.
	 */
	private ProximityHandler proximityHandler = null;

	/**
	 * Never reset, so a layer that is switched off and on again goes above the others. For example
	 * étapes gets zOrder 9, POIs 10, and étapes again 11.
	 */
	private int iMarkerLayer = 0; // Pour empiler les couches de marqueurs dans l'ordre de leur ajout



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout must be inflated before init, because every setup step looks up its views by
        // id.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_map);

    	// Force les boutons de son du téléphone à contrôler le volume média
    	setVolumeControlStream(AudioManager.STREAM_MUSIC);

    	// Must run before init: init and its helpers read sentier, pointsOfInterest,
    	// startLocation3D and the marker maps that this call fills.
    	loadData();

    	// Without a trail, loadData has finished the activity.
    	if (sentier != null) init();
    }



	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);

		// Both buttons are looked up in the action bar's custom view. The help button is hidden
		// here and the list button is shown and wired.
		getActionBar().getCustomView().findViewById(R.id.btnAide).setVisibility(View.GONE);
		View btnHeaderListe = getActionBar().getCustomView().findViewById(R.id.btnHeaderListe);
		btnHeaderListe.setVisibility(View.VISIBLE);
		btnHeaderListe.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The list view is only opened once the map is fully ready.
				if (mapIsFullyReady) {
					gotoListMode();
				}
			}
		});
		// Gives pressed feedback by colouring the button on DOWN and clearing it on UP. Returning
		// false lets the click listener still receive the gesture.
		btnHeaderListe.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (mapIsFullyReady) {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						v.setBackgroundColor(getResources().getColor(R.color.rouge_climats));
					} else if (event.getAction() == MotionEvent.ACTION_UP) {
						v.setBackgroundResource(0);
					}
				}

				return false;
			}
		});

		return true;
	}


	@Override
    public void onResume(){
		// On enregistre le BroadcastReceiver pour la nouvelle géolocalisation
		IntentFilter intentFilter = new IntentFilter();
		// Actions the receiver handles. The receiver also checks "provider_enabled" and
		// "provider_disabled", but those are not in this filter, so that branch is not reached
		// through this registration.
		intentFilter.addAction("location_update");
		intentFilter.addAction("gps_status_update");
		intentFilter.addAction(ProximityHandler.PROXIMITY_LOG);
		intentFilter.addAction(LOG_EVENT);
		LocalBroadcastManager.getInstance(this).registerReceiver(gpsTrackerReceiver, intentFilter);

		// Set before the bound check so that, if binding finishes later, onServiceConnected
		// activates the tracker itself.
		this.gpsShouldBeActive = true;
		// Only true when returning to an already bound activity. On the first resume, binding has
		// not started yet, because it begins in onMapFullyReady.
		if (gpsBound) {
			gpsTracker.activate();
			gpsTracker.requestNewLocationUpdates();
			// The listener is attached again here because onDestroy and deactivation detach or
			// pause it.
			gpsTracker.setLocationUpdateListener(proximityHandler);
			updateProviderRadios();
		}



		// From now on handleAnimationIn animates immediately instead of waiting for the first
		// layout.
		this.firstResume = false;

		super.onResume();
    }


    @Override
    public void onPause(){
    	// Location and log broadcasts stop updating the views while paused. The tracker itself is
    	// only deactivated in onDestroy.
    	LocalBroadcastManager.getInstance(this).unregisterReceiver(gpsTrackerReceiver);

    	this.gpsShouldBeActive = false;

    	super.onPause();
    }



    @Override
    public void onDestroy() {
    	// Without a trail, init() never ran: nothing to release or save.
    	if (sentier == null) {
    		super.onDestroy();
    		return;
    	}
    	// Unbinds only if the connection was made, then stops the service. It was both bound and
    	// started in initGPSTracker, so both steps are needed to end it.
    	if (gpsBound) {
    		this.gpsTracker.deactivate();
    		this.gpsTracker.setLocationUpdateListener(null);
        	unbindService(gpsTrackerConnection);
    	}
    	stopService(new Intent(this, BetterGPSTracker.class));

    	// Detaching the listeners keeps checkbox callbacks from writing preferences or changing
    	// layers during teardown.
    	this.checkboxEtapes.setOnCheckedChangeListener(null);
		this.checkboxPois.setOnCheckedChangeListener(null);
		this.checkboxServices.setOnCheckedChangeListener(null);
		this.checkboxClimats.setOnCheckedChangeListener(null);
		this.checkboxSonsChroniques.setOnCheckedChangeListener(null);
		this.checkboxSonsDirections.setOnCheckedChangeListener(null);

		// The handler was created in initProximityHandler and was also the tracker's listener,
		// which is cleared above.
		proximityHandler.destroy();

    	// Sauvegarde de la dernière position de la carte
		Location3D currentLocation = mapView.getLocation3D();
		SharedPreferences mPrefs = getSharedPreferences("app",MODE_PRIVATE);
		SharedPreferences.Editor prefsEditor = mPrefs.edit();
		prefsEditor.putFloat(sentier.getId() + "_mapStartLatitude", (float) currentLocation.latitude);
		prefsEditor.putFloat(sentier.getId() + "_mapStartLongitude", (float) currentLocation.longitude);
		prefsEditor.putFloat(sentier.getId() + "_mapStartAltitude", (float) currentLocation.altitude);
		// commit writes synchronously, so the values are on disk before the activity goes away.
		prefsEditor.commit();

    	super.onDestroy();
    }



    // ------------------------ PASSAGE EN MODE LISTE --------------------- //


    private void gotoListMode() {
    	// Mémorise l'activité appelée
    	getIntent().putExtra("caller", "liste");

    	// The result arrives in onActivityResult, which ignores the request code and only checks
    	// pointToLocate.
    	Intent intent = new Intent(this, ListeActivity.class);
		intent.putExtra("idSentier", idSentier);
		// CLEAR_TOP reuses an existing ListeActivity on the stack, and NO_ANIMATION suppresses the
		// default transition in favour of the one set just below.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivityForResult(intent, LIST_ACTIVITY_KEY);

		overridePendingTransition(R.animator.from_middle, R.animator.to_middle);
    }


    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// Runs for any returning child, including the detail screens started with request code 0,
    	// so a point chosen anywhere leads to centring the map on it.
    	if (pointToLocate != null) {
    		handlePointToLocate();
    	}
    }


    private final static int LIST_ACTIVITY_KEY = 123;


    /**
     * Hides the map, then plays the slide-in animation over a snapshot of the container. The map
     * is shown again when the animation ends.
     */
    private void handleAnimationIn() {
    	final ViewGroup container = (ViewGroup) findViewById(R.id.container);
    	final ViewGroup subContainer = (ViewGroup) findViewById(R.id.subcontainer);

    	// On cache temporairement la carte pour optimiser le rendu
    	mapView.setVisibility(View.INVISIBLE);

    	// On the first resume the container has no size yet, so the snapshot waits for the layout
    	// listener to report its final width and height.
    	if (firstResume) {
    		// On attend que TOUTES les vues soient construites, et on renvoie alors leur dimensions finales
		    ViewUtils.ViewReadyListener viewReadyListener = new ViewUtils.ViewReadyListener() {
				@Override
				public void viewReady(View view, int width, int height) {
					launchAnimationIn(container, subContainer, width, height);
				}
			};
			ViewUtils.setupViewReadyListener(container, viewReadyListener);

    	} else {
    		// On later resumes the size is already known. The system transition is cancelled so it
    		// does not play on top of the custom one.
    		overridePendingTransition(0, 0);
    		launchAnimationIn(container, subContainer, container.getWidth(), container.getHeight());
		}
    }


	/**
	 * Renders the whole container into an ARGB bitmap and uses it as the container background
	 * while the live subcontainer is hidden, then animates. The bitmap is recycled only after the
	 * background has been cleared in the finish callback, so the drawable never draws a recycled
	 * bitmap.
	 */
	private void launchAnimationIn(final ViewGroup container, final ViewGroup subContainer, int width, int height) {

		// On créé un bitmap au même format que la maquette de container
		final Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(b);

		// On redessine le container dans le canvas -> rendu du bitmap
		container.draw(c);
		BitmapDrawable bd = new BitmapDrawable(getResources(), b);

		// On masque la seconde couche
		subContainer.setVisibility(View.INVISIBLE);

		// On applique le drawable
		ViewUtils.setBackground(container, bd);

		// On lance l'animation
		ActivitySwitcher.AnimationFinishedListener listener = new ActivitySwitcher.AnimationFinishedListener() {
			@Override
			public void onAnimationFinished() {
				ViewUtils.setBackground(container, null);
				mapView.setVisibility(View.VISIBLE);
				subContainer.setVisibility(View.VISIBLE);
				b.recycle();
			}
		};
		ActivitySwitcher.animationIn_rightLeft(container, getWindowManager(), listener);
	}


    /**
     * Works on a background thread: it pans the map within bounds, makes sure the point's layer is
     * on, and opens its bubble. The pauses of 300 ms and 200 ms separate these steps; nothing
     * checks for readiness. pointToLocate is read several times from this thread before it is set
     * to null.
     */
    private void handlePointToLocate() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {Thread.sleep(300);} catch(Exception e) {}
				mapView.setLocationWithinBounds(new Location(pointToLocate.getLatitude(), pointToLocate.getLongitude()));
				try {Thread.sleep(200);} catch(Exception e) {}
				ensurePointIsVisible(pointToLocate);
				// Builds the marker name in the same format as initMarkers and addMarkerMap, so
				// the split in handleTapOnMarker finds the id at index 1.
				handleTapOnMarker("point_" + pointToLocate.getId() + "_" + pointToLocate.getNodeType());
				pointToLocate = null;
			}
		}).start();
	}

	private void ensurePointIsVisible(AbstractPoint point) {
		// Each of these node types has its layer checkbox. If the point's layer is off, it is
		// switched on so the bubble has a visible marker.
		if (point.getNodeType() == ContentNode.NODE_POINT_ETAPE && !checkboxEtapes.isChecked()) {
			// Posted to the UI thread because this method runs on the worker thread of
			// handlePointToLocate, and checkbox and layer changes must happen on the UI thread.
			runOnUiThread(new Runnable() { @Override public void run() {
				checkboxEtapes.setChecked(true);
				addMarkerMap(ContentNode.NODE_POINT_ETAPE);
			}});
		} else 	if (point.getNodeType() == ContentNode.NODE_CLIMAT && !checkboxClimats.isChecked()) {
			runOnUiThread(new Runnable() { @Override public void run() {
				checkboxClimats.setChecked(true);
				addMarkerMap(ContentNode.NODE_CLIMAT);
			}});
		} else if (point.getNodeType() == ContentNode.NODE_POINT_INTERET && !checkboxPois.isChecked()) {
			runOnUiThread(new Runnable() { @Override public void run() {
				checkboxPois.setChecked(true);
				addMarkerMap(ContentNode.NODE_POINT_INTERET);
			}});
		} else if (point.getNodeType() == ContentNode.NODE_POINT_SERVICE && !checkboxServices.isChecked()) {
			runOnUiThread(new Runnable() { @Override public void run() {
				checkboxServices.setChecked(true);
				addMarkerMap(ContentNode.NODE_POINT_SERVICE);
			}});
		}
	}



	// ------------------------ INITIALISATIONS --------------------- //


	/** Chargement des données */
 	private void loadData() {
		// Opens the trail database, reads the trail and its points, and closes it on both
		// branches.
		ModeleSentiers mS = new ModeleSentiers(this);
		mS.openDB();

		// -1 is used when the caller passed no trail id.
		idSentier = getIntent().getIntExtra("idSentier", -1);

		sentier = mS.getSentier(idSentier);

		// No trail: a toast is shown and the activity finishes. onCreate then skips init, and
		// onDestroy returns early.
		if (sentier == null) {
			Toast.makeText(getApplicationContext(), "Aucun sentier trouvé pour l'id " + idSentier + "...", Toast.LENGTH_SHORT).show();
			mS.closeDB();
			finish();

		} else {
			pointsOfInterest = mS.getAllPointsOfInterest(idSentier);
			// Northernmost first. Marker layers add points in this order.
			Collections.sort(pointsOfInterest, sortByLatitudeDesc);
			mS.closeDB();

			SharedPreferences mPrefs = getSharedPreferences("app",MODE_PRIVATE);
			// A saved camera position for this trail wins. Otherwise the trail's start point is
			// used, with the altitude matching its default zoom.
			startLocation3D.latitude = mPrefs.getFloat(sentier.getId() + "_mapStartLatitude", (float) sentier.getStartLatitude());
			startLocation3D.longitude = mPrefs.getFloat(sentier.getId() + "_mapStartLongitude", (float) sentier.getStartLongitude());
			startLocation3D.altitude = mPrefs.getFloat(sentier.getId() + "_mapStartAltitude", MapUtils.getAltitudeForZoom(sentier.getDefaultZoom()));
			Log.i("Main", "startLocation " + startLocation3D.latitude + ", " + startLocation3D.longitude + ", " + startLocation3D.altitude);
			// Dedans on posera à défaut la location de la fausse marque de départ
			currentUserLocation = new Location(startLocation.latitude, startLocation.longitude);

			// Loads the map from point type to marker file name. The bitmap cache is sized to
			// match and stays empty until getMarkerBitmap fills it.
			ModeleConfig mC = new ModeleConfig(this);
			mC.openDB();
			typesPointMarkers = mC.getTypesPointMarkers();
			typesPointMarkersBitmaps = new HashMap<>(typesPointMarkers.size());
			mC.closeDB();
		}
	}



    /** Initialisation de l'interface */
	private void init() {
		// The order matters. initMap creates mapView, which every later step uses.
		// initSelecteurCouches already calls addMarkerMap, so it must come after initMap.
		// initOtherViews creates the debug layout that clickDebug looks up.
		setupGfx();
		initMap();
		initSelecteurCouches();
		initPolylines();
		initMarkers();
		initMarkerOverlay();
		initOtherViews();
		initProximityHandler();

		// Forced to true so the toggle in clickDebug ends at false and hides the radios and the
		// debug layout.
		debug = true;
		clickDebug(null);
	}


	/** Mises en place des différentes couches de la map */
	private void setupGfx() {
		ColorUtils.tint((ImageView) findViewById(R.id.logo), this, R.color.rouge_climats);
		findViewById(R.id.barreBas).bringToFront();

		// Responsive : précalcul de la largeur des contrôles en bas
		int w28Percent = (int)(DeviceUtils.getScreenDimensions(this)[0] * 0.28f);
		ImageView btnRA = (ImageView) findViewById(R.id.btnRA);
		btnRA.getLayoutParams().width = w28Percent;
		ImageView btnCouches = (ImageView) findViewById(R.id.btnSelectCouches);
		btnCouches.getLayoutParams().width = w28Percent;
	}


	/** Mise en place de la carte et de toutes les couches associées */
	private void initMap() {
		// initialisation de la map
		mapView = (CustomMap) findViewById(R.id.mapView);				// hook custom
		mapView.setMapListener(this);
		// The near-zero minimum zoom leaves the zoom-out limit to the max altitude set in the
		// ready listener.
		mapView.setMinimumZoom(0.000001);
		mapView.setStartLocation(startLocation3D);

		mapView.addReadyListener(new ReadyListener() {
			// Appelé par la carte lorsque le moteur est prêt
			@Override public void engineReady(MapView map) {
				// Camera movement is limited to the trail's bounding box.
				mapView.setBounds(sentier.getBoundWest(), sentier.getBoundEast(), sentier.getBoundNorth(), sentier.getBoundSouth());

				// The second call replaces the first. It uses the stored ensured altitude when it
				// is non-zero, and otherwise the altitude of the trail's minimum zoom.
				// onMapFullyReady stores that value when it is still 0.
				mapView.setMaxAltitude(MapUtils.getAltitudeForZoom(sentier.getMinZoom()));
				mapView.setMaxAltitude(sentier.getEnsuredMaxAltitude() != 0 ? sentier.getEnsuredMaxAltitude() : MapUtils.getAltitudeForZoom(sentier.getMinZoom()));
			}
		});

		// load the maps
		String mbtilesPath = getFilesDir() + "/" + sentier.getMbTiles();
		// The base tiles are read as PNG from the trail's MBTiles file in internal storage. The
		// same string is passed as both the layer name and the map name, at the lowest z order.
		mapView.addMBTilesMap("mbTiles", mbtilesPath, "mbTiles", ImageDataType.kImageDataTypePNG, false, Z_MB_TILES, MapLoadingStrategy.kLowestDetailFirst);
	}


	/** Initialisation des polylignes pour les tracés hors-sentier */
	private void initPolylines() {
		// A trail without polylines gets no polyline layer at all.
		String raw = sentier.getPolylines();
		if (raw == null) return;

		// Création de la couche
		VectorMapInfo vectorMapInfo = new VectorMapInfo();
		vectorMapInfo.name = "polyline";
		vectorMapInfo.zOrder = Z_TRACE;
		// Drawn at 75% opacity above the tiles, under the user layers.
		vectorMapInfo.alpha = 0.75f;
		mapView.addMapUsingMapInfo(vectorMapInfo);

		// Style du tracé
		LineStyle lineStyle = new LineStyle();
		// ARGB colours: a 2 px outline around a 6 px stroke.
		lineStyle.outlineColor = 0xFF00FF00;	// vert
		lineStyle.outlineWidth = 2;
		lineStyle.strokeColor = 0xFFFFFF00;		// jaune
		lineStyle.strokeWidth = 6;

		// Parsing des points
		String[] splitted = raw.split(POLYLINES_SEPARATOR);
		String[] strPoints, strCoords;
		int size, iPoint;
		// Each separated segment becomes one or more vector lines.
		for (int i = 0 ; i < splitted.length ; i++) {
			strPoints = splitted[i].split(POLYLINES_POINTS_SEPARATOR);

			// Ce qui inclut la gestion du cas où un tracé est plus grand que 100 points
			iPoint = 0;
			do {
				// Points are sent in chunks of at most 100. For example, 250 points give chunks of
				// 100, 100 and 50, with iPoint at 0, 100, 200 and finally 250, which ends the
				// loop.
				size = Math.min(strPoints.length-iPoint, 100);
				Location[] polyline = new Location[size];
				for (int j = 0 ; j < polyline.length ; j++, iPoint++) {
					// Each point needs two comma-separated numbers. A missing value or text that
					// is not a number makes the index access or Float.valueOf throw.
					strCoords = strPoints[iPoint].split(POLYLINES_COORDS_SEPARATOR);
					// Index 1 is used as latitude and index 0 as longitude, which matches the
					// "longitude,latitude" order of the stored text.
					polyline[j] = new Location(Float.valueOf(strCoords[1]), Float.valueOf(strCoords[0]));
				}
				mapView.addLineToVectorMap("polyline", polyline, lineStyle);

			} while (iPoint < strPoints.length);
		}
	}


	/** Initialisation des markers (dynamic markers) etc */
	private void initMarkers() {
		// Création de la couche pour la géoloc de l'utilisateur
		DynamicMarkerMapInfo mapInfo = new DynamicMarkerMapInfo();
		mapInfo.name = "userMarkerMap";
		mapInfo.zOrder = Z_USER_MARKER;
		// The activity is the delegate for every marker layer, so tapOnMarker receives taps from
		// all of them.
		mapInfo.delegate = this;
		mapView.addMapUsingMapInfo(mapInfo);

		// Initialisation du marker utilisateur
		Bitmap bmpUserMarker = BitmapFactory.decodeResource(getResources(), R.drawable.marker_user);
		DynamicMarker userMarker = new DynamicMarker();
		userMarker.name = "user";
		userMarker.setImage(bmpUserMarker, true);
		// Anchored at the image centre, so the marker's centre sits on the position.
		userMarker.anchorPoint = new PointF(bmpUserMarker.getWidth()/2, bmpUserMarker.getHeight()/2);
		// Placed at the fake starting location. updateUserLocation moves it with each fix.
		userMarker.location = startLocation;
		mapView.addDynamicMarkerToMap("userMarkerMap", userMarker);


		// Initialisation du halo pour l'utilisateur
		HaloPulse beacon = new HaloPulse();
		beacon.name = "beacon";
		beacon.location = startLocation;
		// The ring grows from 5 to 75, takes 2.5 s, repeats with no delay and fades after 1 s. Its
		// white stroke has a 4 px blue outline.
		beacon.minRadius = 5;
		beacon.maxRadius = 75;
		beacon.animationDuration = 2.5f;
		beacon.repeatDelay = 0;
		beacon.fade = true;
		beacon.fadeDelay = 1;
		beacon.zOrder = Z_USER_HALO;
		beacon.lineStyle.strokeColor = 0xFFFFFFFF;
		beacon.lineStyle.outlineColor = 0xFF2FABE2;
		beacon.lineStyle.outlineWidth = 4;
		mapView.addHaloPulse(beacon);


		// Style de la plage de précision du GPS
		accuracyStyle.fillColor = Color.argb(102, 126, 178, 255); // alpha, r, v, b
		accuracyStyle.outlineWidth = 0;
		accuracyStyle.strokeWidth = 0;


		// Création de la couche pour les autres points d'intéret etc
		DynamicMarkerMapInfo mapInfo1 = new DynamicMarkerMapInfo();
		mapInfo1.name = "markers";
		mapInfo1.zOrder = Z_MARKERS;
		// Hit testing is enabled so direction markers produce tapOnMarker calls. Their map name
		// "markers" matches the contains check there.
		mapInfo1.hitTestingEnabled = true;
		mapInfo1.delegate = this;
		mapView.addMapUsingMapInfo(mapInfo1);

		int numPointsOfInterest = pointsOfInterest.size();
		Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.marker_etape);
		// Half the height of the stage marker image. It is set here even when there are no points.
		markerHeight = bitmap.getHeight()/2;
		DynamicMarker marker;
		for (int i = 0 ; i < numPointsOfInterest ; i++) {
			AbstractPoint point = pointsOfInterest.get(i);

			// Seuls les points de direction sont placés dans cette couche
			if (point.getNodeType() != ContentNode.NODE_POINT_DIRECTION) continue;

			// The direction image is decoded once for each direction point.
			bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.marker_point_direction);

			marker = new DynamicMarker();
			// Same naming scheme that handleTapOnMarker and hideMarkerMap parse.
			marker.name = "point_" + point.getId() +  "_" + point.getNodeType();
			marker.location = new Location(point.getLatitude(), point.getLongitude());
			marker.setImage(bitmap, true);
		    // Anchored at bottom centre: the pin's tip sits on the point. The shift by one halves
		    // the width.
		    marker.anchorPoint = new PointF(bitmap.getWidth()>>1, bitmap.getHeight()); // ancré en bas au centre

		    mapView.addDynamicMarkerToMap("markers", marker);
		}

	}


	/** Mise en place du marker info (bulle affichée au clic sur un point) */
	private void initMarkerOverlay() {
		// Création de la couche pour les infos
		DynamicMarkerMapInfo mapInfo = new DynamicMarkerMapInfo();
		mapInfo.name = "info";
		mapInfo.zOrder = Z_MARKER_INFO;
		// Only one info marker ever exists. Its image, anchor and location are replaced each time
		// a bubble is shown.
		mapInfo.hitTestingEnabled = true; // permet de détecter tapOnMarker sur la bulle
		mapInfo.delegate = this;
		mapView.addMapUsingMapInfo(mapInfo);

		DynamicMarker infoMarker = new DynamicMarker();
		infoMarker.name = "info";
		infoMarker.setImage(BitmapUtils.EMPTY_BITMAP, false); // le faux bitmap
		infoMarker.location = startLocation; // position provisoire, mise à jour à chaque affichage
		mapView.addDynamicMarkerToMap("info", infoMarker);
		// Starts hidden. handleTapOnMarker shows it, and handleTapOnNoMarker hides it again.
		mapView.hideDynamicMarker("info", "info");
	}


    /** Préparation des autres vues sur la carte pouvant être cachées pour l'utilisateur */
    private void initOtherViews() {
        // Location
        locationText = new TextView(this);
        locationText.setTextColor(Color.WHITE);
        locationText.setPadding(5, 5, 5, 5);
        // Semi-transparent backgrounds keep the debug lines readable over the map.
        locationText.setBackgroundColor(0x550FF000);
        locationText.setTextSize(10f);
        locationText.setText("searching position...");

        // GPS
        gpsText = new TextView(this);
        gpsText.setTextColor(Color.RED);
        gpsText.setPadding(5, 5, 5, 5);
        gpsText.setBackgroundColor(0x55FFFFFF);
        gpsText.setTextSize(10f);
        gpsText.setText("no gps status...");

        // Log
        logText = new TextView(this);
        logText.setTextColor(Color.WHITE);
        logText.setPadding(5, 5, 5, 5);
        logText.setBackgroundColor(0x550000FF);
        logText.setTextSize(10f);
        logText.setText("log...");
        logText.setMovementMethod(new ScrollingMovementMethod());                      // pr TV scrollable
        // The log view scrolls and is capped at half the screen height.
        logText.setMaxHeight((int)(DeviceUtils.getScreenDimensions(this)[1] * 0.5)); // pr TV scrollable

        // On ajoute le layout debug
        LinearLayout debugLayout = new LinearLayout(this);
        // Added to the container with a fixed id. It is hidden or shown by clickDebug, never
        // removed.
        debugLayout.setId(DEBUG_VIEW_ID);
        debugLayout.setOrientation(LinearLayout.VERTICAL);
        debugLayout.addView(locationText);
        debugLayout.addView(gpsText);
        debugLayout.addView(logText);
		((ViewGroup) findViewById(R.id.container)).addView(debugLayout);
    }



    /** Initialisation et lancement du GPS Tracker */
    private void initGPSTracker() {
    	// Binding gives direct access to the tracker object through the binder. Starting keeps the
    	// service alive independently of the binding until onDestroy stops it. Called once, from
    	// onMapFullyReady.
    	Intent gpsIntent = new Intent(this, BetterGPSTracker.class);
    	bindService(gpsIntent, gpsTrackerConnection, Context.BIND_AUTO_CREATE);
    	startService(gpsIntent);
    }


    private void initSelecteurCouches() {
    	this.selecteurCouches = (LinearLayout) findViewById(R.id.selecteurCouches);
    	// The panel starts closed. clickSelectCouches opens it.
    	selecteurCouches.setVisibility(View.GONE);
    	this.checkboxEtapes = (CheckBox) findViewById(R.id.checkboxEtapes);
    	this.checkboxPois = (CheckBox) findViewById(R.id.checkboxPois);
    	this.checkboxServices = (CheckBox) findViewById(R.id.checkboxServices);
    	this.checkboxClimats = (CheckBox) findViewById(R.id.checkboxClimats);
    	this.checkboxSonsChroniques = (CheckBox) findViewById(R.id.checkboxSonsChroniques);
    	this.checkboxSonsDirections = (CheckBox) findViewById(R.id.checkboxSonsDirections);

    	// The checkboxes are set from preferences while no listener is attached, because listeners
    	// are attached only when the panel opens. onCheckedChanged therefore does not fire here,
    	// and the layers are created directly below.
    	SharedPreferences mPrefs = getSharedPreferences("app", MODE_PRIVATE);
		boolean coucheEtapesChecked = mPrefs.getBoolean("coucheEtapes", DEFAULT_COUCHE_ETAPES_CHECKED);
		boolean couchePoisChecked = mPrefs.getBoolean("couchePois", DEFAULT_COUCHE_POIS_CHECKED);
		boolean coucheServicesChecked = mPrefs.getBoolean("coucheServices", DEFAULT_COUCHE_SERVICES_CHECKED);
		boolean coucheClimatsChecked = mPrefs.getBoolean("coucheClimats", DEFAULT_COUCHE_CLIMATS_CHECKED);
		boolean sonsChroniquesChecked = mPrefs.getBoolean("sonsChroniques", DEFAULT_SONS_CHRONIQUES_CHECKED);
		boolean sonsDirectionsChecked = mPrefs.getBoolean("sonsDirections", DEFAULT_SONS_DIRECTIONS_CHECKED);
		checkboxEtapes.setChecked(coucheEtapesChecked);
		checkboxPois.setChecked(couchePoisChecked);
		checkboxServices.setChecked(coucheServicesChecked);
		checkboxClimats.setChecked(coucheClimatsChecked);
		checkboxSonsChroniques.setChecked(sonsChroniquesChecked);
		checkboxSonsDirections.setChecked(sonsDirectionsChecked);
		// The sound flags are static so readers outside this activity see the restored choice.
		playSonsChroniques = sonsChroniquesChecked;
		playSonsDirections = sonsDirectionsChecked;

		// Copied before the layers are added, because addMarkerMap for climats runs the visibility
		// check, which depends on this flag.
		coucheClimatsVisible = coucheClimatsChecked;

		if (coucheEtapesChecked) {
			addMarkerMap(ContentNode.NODE_POINT_ETAPE);
		}
		if (couchePoisChecked) {
			addMarkerMap(ContentNode.NODE_POINT_INTERET);
		}
		if (coucheServicesChecked) {
			addMarkerMap(ContentNode.NODE_POINT_SERVICE);
		}
		if (coucheClimatsChecked) {
			addMarkerMap(ContentNode.NODE_CLIMAT);
		}
    }


	private void initProximityHandler() {
		// Only stages, stage points and direction points are watched for proximity. Other types
		// are ignored by the switch.
		List<AbstractPoint> proximityPoints = new ArrayList<AbstractPoint>();
		int numPOI = pointsOfInterest.size();
		AbstractPoint pt;
		for (int i = 0 ; i < numPOI ; i++) {
			pt = pointsOfInterest.get(i);

			// The cases fall through on purpose: stages, stage points and direction points go to the
			// proximity handler.
			switch (pt.getNodeType()) {
				case ContentNode.NODE_ETAPE:
				case ContentNode.NODE_POINT_ETAPE:
				case ContentNode.NODE_POINT_DIRECTION:
					proximityPoints.add(pt);
			}
		}

		this.proximityHandler = new ProximityHandler(proximityPoints);
	}



	// ------------------------ MISES A JOURS --------------------- //


	private void updateProviderRadios() {
    	// The tracker is null until the service connects. The broadcast receiver calls this
    	// unconditionally, so the guard matters.
    	if (gpsTracker == null)
    		return;

    	boolean gpsEnabled = gpsTracker.isGPSEnabled();
    	boolean networkEnabled = gpsTracker.isNetworkEnabled();

		RadioButton btnGPS = (RadioButton) findViewById(R.id.btnGPS);
		RadioButton btnNetwork = (RadioButton) findViewById(R.id.btnNetwork);
		// Checked means the provider is enabled. The drawable shows separately whether the
		// provider is currently available.
		btnGPS.setChecked(gpsEnabled);
		btnNetwork.setChecked(networkEnabled);
		btnGPS.setButtonDrawable(gpsTracker.isGPSAvailable() ? R.drawable.radio_button_available : R.drawable.radio_button_unavailable);
		btnNetwork.setButtonDrawable(gpsTracker.isNetworkAvailable() ? R.drawable.radio_button_available : R.drawable.radio_button_unavailable);

		// Replaces the satellite count with a reason when GPS is disabled or has no fix available.
		if (!gpsTracker.isGPSAvailable() || !gpsEnabled) {
			gpsText.setText("GPS status : " + (gpsEnabled ? "pas de liaison satellite" : "désactivé"));
		}
    }


    private void updateUserLocation(android.location.Location location) {
    	// A null fix leaves the marker, halo and circle where they are.
    	if (location != null) {
    		this.currentUserLocation = new Location(location.getLatitude(), location.getLongitude());
        	// Marker and halo glide to the new position over 0.5 s.
        	mapView.setDynamicMarkerLocation("userMarkerMap", "user", currentUserLocation, 0.5);	// 0.5s smooth moving
        	mapView.setHaloPulseLocation("beacon", currentUserLocation, 0.5);

        	// Mise à jour du cercle représentant la précision du GPS
        	mapView.removeMap("accuracy", true);

        	// The circle is a polygon of 32 vertices plus a closing vertex. For i = 8, a = 8/32 ·
        	// 2π = π/2, so the vertex lies at a quarter turn from the first one,
        	// currentGPSAccuracy metres from the user.
        	final int segments = 32;
        	final int segmentsPlusOne = segments+1;
        	Location[] coords = new Location[segmentsPlusOne];
        	double a;
        	for (int i = 0 ; i < segments ; i++) {
        		a = ((float)i/segments) * 2f * Math.PI;
        		coords[i] = MapUtils.getDestinationGivenDistanceAndBearing(currentUserLocation, currentGPSAccuracy, a);
        	}
        	// Repeats the first vertex so the ring is closed.
        	coords[segments] = new Location(coords[0].latitude, coords[0].longitude);

    		VectorMapInfo vectorMapInfo = new VectorMapInfo();
    		vectorMapInfo.name = "accuracy";
    		vectorMapInfo.zOrder = Z_USER_ACCURACY;
    		vectorMapInfo.alpha = 1f;
    		mapView.addMapUsingMapInfo(vectorMapInfo);
        	mapView.addPolygonToVectorMap("accuracy", coords, accuracyStyle);

        	// While following, each fix recentres the map within bounds.
        	if (followingUser)
        		centerMapOnUserLocation();
        }
    }


    private void centerMapOnUserLocation() {
    	mapView.setLocationWithinBounds(currentUserLocation);
    }


    /**
     * Strict comparisons: a position exactly on a bound counts as off the map. The fake start
     * (0,0) counts as on the map only if the trail's box contains it.
     */
    private boolean userIsOnMap() {
    	return (currentUserLocation != null && currentUserLocation.longitude > sentier.getBoundWest() && currentUserLocation.longitude < sentier.getBoundEast() &&
		currentUserLocation.latitude > sentier.getBoundSouth() && currentUserLocation.latitude < sentier.getBoundNorth());
    }



    // ------------------------ CALLBACKS GPS TRACKER --------------------- //


    private ServiceConnection gpsTrackerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // We've bound to GPSTracker service, cast the IBinder and get GPSTracker instance
        	BetterGPSTracker.GPSTrackerBinder binder = (BetterGPSTracker.GPSTrackerBinder) service;
            // The binder returns the running service instance, which all later calls use directly.
            MapActivity.this.gpsTracker = binder.getService();
            gpsBound = true;

            // If the activity is already paused, binding completes but the tracker stays inactive
            // until the next onResume.
            if (gpsShouldBeActive) {
            	MapActivity.this.gpsTracker.activate();
            	MapActivity.this.gpsTracker.setLocationUpdateListener(proximityHandler);
            	// The tracker may already hold a fix from background tracking. It is drawn at once
            	// instead of waiting for the next broadcast.
            	updateUserLocation(MapActivity.this.gpsTracker.getCurrentLocation()); // position déjà récupérée en fond
            }

            // Runs whether or not the tracker was activated.
            updateProviderRadios();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
        	// Only the flag is reset. gpsTracker keeps its last instance.
        	gpsBound = false;
        }
    };


    private BroadcastReceiver gpsTrackerReceiver = new BroadcastReceiver() {
    	@Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Bundle extras = intent.getExtras();
            // Before the service connects, only the radios refresh, and that method returns at
            // once with no tracker.
            if (gpsTracker != null) {
                // The location comes from the tracker, not from the intent. The location_update
                // branch relies on it being non-null.
                android.location.Location location = gpsTracker.getCurrentLocation();

                if (action.equals("location_update")) {
                    String str = "Location update\n";
                    str += "- provider = " + location.getProvider() + "\n";
                    str += "- précision = " + location.getAccuracy() + "\n";
                    // The walking flag is read from the broadcast extras and only shown as text.
                    boolean walking = extras.getBoolean("walking");
                    str += "- à pied ? " + (walking ? "oui" : "non");
                    locationText.setText(str);
					// A new random translucent background on each update shows at a glance that a
					// new fix arrived.
					locationText.setBackgroundColor(Color.argb(85, (int) Math.round(Math.random() * 255), (int) Math.round(Math.random() * 255), (int) Math.round(Math.random() * 255)));
                    // Stored before updateUserLocation so the rebuilt circle uses this fix's
                    // accuracy.
                    currentGPSAccuracy = location.getAccuracy();
                    updateUserLocation(location);

                } else if (action.equals("provider_enabled") || action.equals("provider_disabled")) {

                } else if (action.equals("gps_status_update")) {
                	// Both counts come from the broadcast extras. The text shows satellites in fix
                	// over satellites seen.
                	int numSatellites = extras.getInt("numSatellites");
                	int numSatellitesInFix = extras.getInt("numSatellitesInFix");
                	gpsText.setText("GPS status : " + numSatellitesInFix + "/" + numSatellites + " satellites");
					intent.putExtra("log", "GPS status :\n- numSatellites = " + numSatellites + "\n- numSatelllitesInFix = " + numSatellitesInFix);
                } else if (action.equals(ProximityHandler.PROXIMITY_LOG)) {
                	// Shows the proximity handler's latest message, replacing the previous one.
                	logText.setText(extras.getString("log"));
                }
            }

            // Runs for every action received, including LOG_EVENT.
            updateProviderRadios();
    	}
    };



    // ------------------------ INTERACTIONS USER --------------------- //


    @Override
    public void onMapFullyReady() {
    	// Location tracking starts only once the map has finished loading, so no fix arrives
    	// before the map can draw it.
    	initGPSTracker();
    	mapIsFullyReady = true;
		// When no max altitude is stored yet, the map's current one is saved to the database for
		// the ready listener to use next time. The in-memory trail object keeps 0.
		if (sentier.getEnsuredMaxAltitude() == 0) {
			ModeleSentiers mS = new ModeleSentiers(this);
			mS.openDB();
			mS.setSentierEnsuredMaxAltitude(sentier.getId(), mapView.getMaxAltitude());
			mS.closeDB();
		} else {
			try {
				// When a value is already stored, the calling thread only waits 1 s before the
				// initial graphics are set up.
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		// Posted to the UI thread, so the view changes in setupMapInitialGfx are safe whatever
		// thread delivers this callback.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				setupMapInitialGfx();
			}
		});
    }


	private void setupMapInitialGfx() {
		// Removes the loading overlay and reveals the controls, then fades in the button
		// descriptions.
		findViewById(R.id.mapLoading).setVisibility(View.GONE);

		findViewById(R.id.subcontainer).setVisibility(View.VISIBLE);

		showInfoBulles();
    }


	/** Affiche les descriptifs des boutons */
	private void showInfoBulles() {
		// A single animation instance is shared by all four descriptions.
		Animation fadeInAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_in);
		findViewById(R.id.infoBulleBtnListe).startAnimation(fadeInAnimation);
		findViewById(R.id.infoBulleBtnRA).startAnimation(fadeInAnimation);
		findViewById(R.id.infoBulleBtnCouches).startAnimation(fadeInAnimation);
		findViewById(R.id.infoBulleBtnGeoloc).startAnimation(fadeInAnimation);

		infoBullesVisibles = true;
	}


	/** Cache les descriptifs des boutons */
	private void hideInfoBulles() {
		Animation fadeOutAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_out);
		// The end listener sets all four descriptions to GONE. Without this, they would reappear
		// after the fade, because the fade does not keep its final state.
		fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override public void onAnimationStart(Animation animation) {}
			@Override public void onAnimationRepeat(Animation animation) {}
			@Override
			public void onAnimationEnd(Animation animation) {
				findViewById(R.id.infoBulleBtnListe).setVisibility(View.GONE);
				findViewById(R.id.infoBulleBtnRA).setVisibility(View.GONE);
				findViewById(R.id.infoBulleBtnCouches).setVisibility(View.GONE);
				findViewById(R.id.infoBulleBtnGeoloc).setVisibility(View.GONE);
			}
		});
		findViewById(R.id.infoBulleBtnListe).startAnimation(fadeOutAnimation);
		findViewById(R.id.infoBulleBtnRA).startAnimation(fadeOutAnimation);
		findViewById(R.id.infoBulleBtnCouches).startAnimation(fadeOutAnimation);
		findViewById(R.id.infoBulleBtnGeoloc).startAnimation(fadeOutAnimation);

		// Cleared immediately, before the fade ends, so repeated touches do not start it again.
		infoBullesVisibles = false;
	}


	@Override
    public void onClickMap() {
    	// A tap on empty map stops following the user and hides any open bubble.
    	followingUser = false;

		handleTapOnNoMarker();
    }


	@Override
	public void onTouchMap() {
		// Any touch stops following, so manual panning is not undone by the next fix.
		followingUser = false;
		
		if (infoBullesVisibles) {
			hideInfoBulles();
		}
	}


	@Override
	public void onAltitudeChange() {
		// Zoom changes only matter for the climat markers, and only while that layer is on.
		if (coucheClimatsVisible) {
			checkMarkersClimatsShouldBeVisible();
		}
	}


	public void clickLocateUser(View view) {
		// Off the map, the warning toast is created once and reused. If it is still on screen, the
		// tap does nothing, so repeated taps neither stack toasts nor send repeated events.
		if (!userIsOnMap()) {
			if (outOfMapWarning == null) {
				outOfMapWarning = Toast.makeText(this, R.string.warning_out_of_map_zone, Toast.LENGTH_LONG);
			} else if (outOfMapWarning.getView() != null && outOfMapWarning.getView().isShown()) {
				return;
			}
			outOfMapWarning.show();
			((CustomApplication)getApplication()).sendGAEvent("Carte", "Localisation utilisateur", "Clic bouton 'me localiser'");
		} else {
			// On the map, following is enabled and the map centres at once. Later fixes keep it
			// centred through updateUserLocation.
			followingUser = true;
			centerMapOnUserLocation();

			if (infoBullesVisibles) {
				hideInfoBulles();
			}
		}
    }


	public void clickSelectCouches(View view) {

		// Opening the panel attaches this activity as listener on all six checkboxes. Closing
		// detaches them, so programmatic setChecked calls made while the panel is closed do not
		// reach onCheckedChanged.
		if (selecteurCouches.getVisibility() == View.GONE) {
			selecteurCouches.setVisibility(View.VISIBLE);
	    	checkboxEtapes.setOnCheckedChangeListener(this);
			checkboxPois.setOnCheckedChangeListener(this);
			checkboxServices.setOnCheckedChangeListener(this);
			checkboxClimats.setOnCheckedChangeListener(this);
			checkboxSonsChroniques.setOnCheckedChangeListener(this);
			checkboxSonsDirections.setOnCheckedChangeListener(this);

			((CustomApplication)getApplication()).sendGAEvent("Carte", "Sélecteur couches", "Affichage du panneau");

		} else {
			clickCloseCouches(null);
		}

		// Any use of the panel button dismisses the descriptions.
		if (infoBullesVisibles) {
			hideInfoBulles();
		}
    }


	public void clickCloseCouches(View view) {
		// Detaches every checkbox listener when the panel closes, matching what clickSelectCouches
		// attached.
		selecteurCouches.setVisibility(View.GONE);
    	this.checkboxEtapes.setOnCheckedChangeListener(null);
		this.checkboxPois.setOnCheckedChangeListener(null);
		this.checkboxServices.setOnCheckedChangeListener(null);
		this.checkboxClimats.setOnCheckedChangeListener(null);
		this.checkboxSonsChroniques.setOnCheckedChangeListener(null);
		this.checkboxSonsDirections.setOnCheckedChangeListener(null);
	}


    public void clickRA(View view) {
    	// The compass screen opens only once the map is ready. It receives the same trail id.
    	if (mapIsFullyReady) {
	    	Intent intent = new Intent(this, CompassActivity.class);
	    	intent.putExtra("idSentier", idSentier);
	    	startActivity(intent);
			if (infoBullesVisibles) {
				hideInfoBulles();
			}
    	}
    }


	@Override
	public void tapOnMarker(String mapName, String markerName, PointF screenPoint, PointF markerPoint) {
		// contains matches both the direction layer "markers" and every "markers_<type>" layer. A
		// tap on the bubble layer "info" opens the detail screen instead.
		if (mapName.contains("markers")) {
			handleTapOnMarker(markerName);
		} else if (mapName.equals("info")) {
			handleTapOnMarkerInfo();
		}
	}


	private void handleTapOnMarker(String markerName) {
		final String INFO_MARKER_NAME = "info";

		// Récupération de l'ID du point
		final String[] markerInfos = markerName.split("_");
		// The split of a name such as "point_12_3" gives ["point","12","3"], so the id is 12.
		// Index 2 is the type.
		final int id = Integer.valueOf(markerInfos[1]);

		// Cache de la bulle
    	mapView.hideDynamicMarker(INFO_MARKER_NAME, INFO_MARKER_NAME);

		// Affichage de la bulle au bon point
		new Thread(new Runnable() {
			@Override public void run() {
				// The lookup, the text measuring and the bitmap drawing happen on a worker thread.
				final AbstractPoint point = findPointById(id);

				boolean isPointDirection = point.getNodeType() == ContentNode.NODE_POINT_DIRECTION;
				final Location dotLocation = new Location(point.getLatitude(), point.getLongitude());
				PointF dotPosition = mapView.convertCoordinate(new Location(point.getLatitude(), point.getLongitude()));

				// The bubble's text line is at most a third of the screen width. The margins are
				// converted from dp, and a direction marker uses smaller margins than the other
				// markers.
				final int maxWidth = DeviceUtils.getScreenDimensions(MapActivity.this)[0] / 3;
				int anchorMarginRight = isPointDirection ? DeviceUtils.convertDpsToPixels(MapActivity.this, 10) : DeviceUtils.convertDpsToPixels(MapActivity.this, 20);
				int anchorMarginUp = isPointDirection ? DeviceUtils.convertDpsToPixels(MapActivity.this, 7) : DeviceUtils.convertDpsToPixels(MapActivity.this, 15); // pour pointe bulle

				// Example: screen 1080 px, maxWidth 360, margin 60 px. A point at x = 300 gives
				// 300 − 360 − 30 = −90 ≤ 0, so the bubble is flipped and opens to the right of the
				// point.
				boolean flipped = dotPosition.x - maxWidth - anchorMarginRight/2 <= 0; // bulle à droite du point seulement s'il n'y a pas la place à gauche

				Bitmap markerInfoBitmap = createMarkerInfoBitmap(point, maxWidth, flipped);
				final int markerInfoHeight = markerInfoBitmap.getHeight();
				mapView.setDynamicMarkerImage(INFO_MARKER_NAME, INFO_MARKER_NAME, markerInfoBitmap);

				if (!flipped) {
					// Not flipped: the anchor lies past the bubble's right edge by the margin, so
					// the bubble sits left of the point. Its vertical centre is raised by
					// anchorMarginUp so the tip meets the marker.
					mapView.setDynamicMarkerAnchorPoint(INFO_MARKER_NAME, INFO_MARKER_NAME, new PointF(markerInfoBitmap.getWidth() + anchorMarginRight, markerInfoHeight/2 + anchorMarginUp));
				} else {
					// Flipped: a negative x anchor starts the bubble the margin's width to the
					// right of the point.
					mapView.setDynamicMarkerAnchorPoint(INFO_MARKER_NAME, INFO_MARKER_NAME, new PointF(-anchorMarginRight, markerInfoHeight/2 + anchorMarginUp));
				}
				// A duration of 0 moves the bubble to the point at once, with no animation.
				mapView.setDynamicMarkerLocation(INFO_MARKER_NAME, INFO_MARKER_NAME, dotLocation, 0.0);
				mapView.showDynamicMarker(INFO_MARKER_NAME, INFO_MARKER_NAME);

				if (isPointDirection) {
					runOnUiThread(new Runnable() {
						@Override public void run() {
							// A tapped direction point also triggers its direction alert. The
							// alert is posted to the UI thread from the worker.
							proximityHandler.launchDirectionAlert(point);
						}
					});
				}
			}
		}).start();

		// Assigned on the calling thread right after the worker starts, so it is set before the
		// bubble can become visible and be tapped.
		lastOpenedMarker = markerName;
	}


	/**
	 * Requires lastOpenedMarker to be set. The info bubble becomes visible only after
	 * handleTapOnMarker has assigned it. A direction point opens nothing, a stage point opens
	 * EtapeActivity, and every other type opens NodeActivity.
	 */
	private void handleTapOnMarkerInfo() {
		final String[] markerInfos = lastOpenedMarker.split("_");
		final int id = Integer.valueOf(markerInfos[1]);
		final int type = Integer.valueOf(markerInfos[2]);
		if (type != ContentNode.NODE_POINT_DIRECTION) {
			Class cls;
			switch (type) {
				case ContentNode.NODE_POINT_ETAPE: cls = EtapeActivity.class; break;
				default: cls = NodeActivity.class; break;
			}

			Intent intent = new Intent(this, cls);
			intent.putExtra("id", id);
			// Request code 0 is ignored by onActivityResult, which only checks pointToLocate when
			// the child returns.
			startActivityForResult(intent, 0);
		}

	}


	private void handleTapOnNoMarker() {
		final String INFO_MARKER_NAME = "info";

		// Nothing is hidden before any marker has been tapped. lastOpenedMarker keeps its value
		// after hiding.
		if (lastOpenedMarker != null) {
			mapView.hideDynamicMarker(INFO_MARKER_NAME, INFO_MARKER_NAME);
		}
	}


	/**
	 * Builds the bubble off screen: a TextView inside a RelativeLayout with the bubble background,
	 * measured, laid out and drawn into a new ARGB bitmap.
	 */
	private Bitmap createMarkerInfoBitmap(AbstractPoint point, int maxWidth, boolean flipped) {
		// 1) Conf et calcul des contraintes de la textview de la bulle
		TextView tv = new TextView(this);
		tv.setGravity(Gravity.CENTER_VERTICAL);
		tv.setTextSize(13);
		tv.setTextColor(getResources().getColor(R.color.gris_fonce_climats));

		// Résolution de la largeur finale du texte
		Paint paint = tv.getPaint();
		String firstLineText;
		float textWidth = 0;
		if (!(point instanceof PointDirection)) {
			// A direction point shows its description. Every other point shows its title.
			firstLineText = point.getTitre();
		} else {
			firstLineText = point.getDescription();
		}
		// Drops the last word until the first line fits maxWidth or no space is left. For example,
		// with a title 500 px wide and maxWidth 360, words are removed until the remaining text
		// measures 360 px or less. textWidth ends at that width. A single word wider than maxWidth
		// leaves the loop at its full width.
		while ((textWidth = paint.measureText(firstLineText)) > maxWidth) {
			int nextSpace = firstLineText.lastIndexOf(" ");
			if (nextSpace == -1)
				break;

			firstLineText = firstLineText.substring(0, nextSpace);
		}

		// The view width is fixed to the measured width, and the full text is then set, so longer
		// text wraps onto extra lines at that width.
		tv.setLayoutParams(new RelativeLayout.LayoutParams((int)textWidth, RelativeLayout.LayoutParams.WRAP_CONTENT));
		if (!(point instanceof PointDirection)) {
			tv.setText(point.getTitre());
		} else {
			tv.setText(point.getDescription());
		}

		// 2) Application dans un layout et ajout du background
		RelativeLayout container = new RelativeLayout(this);
		container.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
		container.setGravity(Gravity.CENTER_VERTICAL);
		container.addView(tv);

		// The flipped background has its tip on the other side, matching the anchor chosen in
		// handleTapOnMarker.
		ViewUtils.setBackground(container, getResources().getDrawable(!flipped ? R.drawable.infobox_marker : R.drawable.infobox_marker_flipped));

		// 3) Résolution finale du container de la bulle (hauteur liée au nb de lignes du texte), redessiné en bitmap
		int widthSpec = View.MeasureSpec.makeMeasureSpec(RelativeLayout.LayoutParams.WRAP_CONTENT, View.MeasureSpec.UNSPECIFIED);
		int heightSpec = View.MeasureSpec.makeMeasureSpec(RelativeLayout.LayoutParams.WRAP_CONTENT, View.MeasureSpec.UNSPECIFIED);
		container.measure(widthSpec, heightSpec);
		container.layout(0, 0, container.getMeasuredWidth(), container.getMeasuredHeight());

		// The bitmap has exactly the measured size. Its height grows with the number of wrapped
		// lines.
		Bitmap bmp = Bitmap.createBitmap(container.getMeasuredWidth(), container.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmp);
		canvas.save();
		container.draw(canvas);
		canvas.restore();

		return bmp;
	}


	/**
	 * Returns the first point with that id, whatever its type, or null when none matches.
	 */
	private AbstractPoint findPointById(int id) {
		int numPoints = pointsOfInterest.size();
		AbstractPoint pt;
		for (int i = 0 ; i < numPoints ; i++) {
			pt = pointsOfInterest.get(i);
			if (pt.getId() == id) {
				return pt;
			}
		}

		return null;
	}


	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Each layer checkbox saves its state at once with commit and selects the node type whose
		// layer is added or removed below.
		SharedPreferences mPrefs = getSharedPreferences("app", MODE_PRIVATE);
		SharedPreferences.Editor prefsEditor = mPrefs.edit();

		int markerType = -1;
		String labelCouche = null;

		if (buttonView == checkboxEtapes) {
			labelCouche = "étapes";
			markerType = ContentNode.NODE_POINT_ETAPE;
			prefsEditor.putBoolean("coucheEtapes", isChecked).commit();

		} else if (buttonView == checkboxPois) {
			labelCouche = "points intérêts";
			markerType = ContentNode.NODE_POINT_INTERET;
			prefsEditor.putBoolean("couchePois", isChecked).commit();

		} else if (buttonView == checkboxServices) {
			labelCouche = "services";
			markerType = ContentNode.NODE_POINT_SERVICE;
			prefsEditor.putBoolean("coucheServices", isChecked).commit();

		} else if (buttonView == checkboxClimats) {
			labelCouche = "climats";
			markerType = ContentNode.NODE_CLIMAT;
			prefsEditor.putBoolean("coucheClimats", isChecked).commit();
			// Kept in step so onAltitudeChange and checkMarkersClimatsShouldBeVisible know whether
			// to apply the zoom rule.
			this.coucheClimatsVisible = isChecked;

		} else if (buttonView == checkboxSonsChroniques) {
			// The sound boxes only update their static flags. They return before the layer
			// handling, and no preference is written in this method.
			playSonsChroniques = isChecked;
			return;

		} else if (buttonView == checkboxSonsDirections) {
			playSonsDirections = isChecked;
			return;
		}

		((CustomApplication)getApplication()).sendGAEvent("Carte", "Sélecteur couches",
				(isChecked ? "Activation de la couche" : "Désactivation de la couche") + " '" + labelCouche + "'");

		// Checking builds a fresh layer with all points of that type. Unchecking removes the layer
		// by the same name.
		if (isChecked) {
			addMarkerMap(markerType);
		} else {
			hideMarkerMap(markerType);
		}
	}


	/**
	 * Creates a layer named "markers_<type>" with one marker for each point of that type. Each
	 * call creates a new layer and raises iMarkerLayer.
	 */
	private void addMarkerMap(int type) {
		// Création de la couche du type demandé
		String mapName = "markers_" + type;
		DynamicMarkerMapInfo mapInfo = new DynamicMarkerMapInfo();
		mapInfo.name = mapName;
		// Pre-increment: the first layer added gets 9, the next 10, and so on.
		mapInfo.zOrder = ++iMarkerLayer + Z_MARKERS;
		mapInfo.hitTestingEnabled = true;
		mapInfo.delegate = this;
		mapView.addMapUsingMapInfo(mapInfo);


		// Ajout des points d'intéret du type
		int numPointsOfInterest = pointsOfInterest.size();
		DynamicMarker marker;
		for (int i = 0 ; i < numPointsOfInterest ; i++) {
			AbstractPoint point = pointsOfInterest.get(i);
			if (point.getNodeType() != type) continue;

			// Comes from the per-key cache, so points of the same type share one decoded image.
			Bitmap bitmap = getMarkerBitmap(point, type);
			// Set only if initMarkers has not run yet. initSelecteurCouches runs before it, so
			// this can fill the value first.
			if (markerHeight == 0) {
				markerHeight = bitmap.getHeight()/2;
			}

			marker = new DynamicMarker();
			// Same naming scheme as initMarkers, so tap handling and layer hiding parse it the
			// same way.
			marker.name = "point_" + point.getId() + "_" + point.getNodeType();
			marker.location = new Location(point.getLatitude(), point.getLongitude());
			marker.setImage(bitmap, true);
			marker.anchorPoint = new PointF(bitmap.getWidth()>>1, bitmap.getHeight()); // ancré en bas au centre

			mapView.addDynamicMarkerToMap(mapName, marker);
		}


		// Ajout de la carte d'accompagnement climats
		if (type == ContentNode.NODE_CLIMAT) {
			// Switching the climat layer on also loads its tile overlay between the base tiles and
			// the trace. The zoom rule is applied once at once.
			String mbtilesPath = getFilesDir() + "/" + sentier.getMbTilesClimats();
			mapView.addMBTilesMap("mbTilesClimats", mbtilesPath, "mbTilesClimats", ImageDataType.kImageDataTypePNG, false, Z_MB_TILES_OVERLAY, MapLoadingStrategy.kLowestDetailFirst);

			checkMarkersClimatsShouldBeVisible();
		}
	}


	private void hideMarkerMap(int type) {
		// Masquage des marqueurs
		mapView.removeMap("markers_" + type, true);

		// Masquage de la carte climats
		if (type == ContentNode.NODE_CLIMAT) {
			// The climat overlay tiles go together with the climat markers.
			mapView.removeMap("mbTilesClimats", true);
		}

		// Si le point ouvert appartenait à la couche, on le ferme
		if (lastOpenedMarker != null && ("" + type).equals(lastOpenedMarker.split("_")[2])) {
			handleTapOnNoMarker();
		}
	}


	/**
	 * Resolves the marker image key from the layer type. Services and points of interest use their
	 * own type, so points of those two types must be PointService and PointInteret. Bitmaps are
	 * cached per key.
	 */
	private Bitmap getMarkerBitmap(AbstractPoint point, int type) {
		String typePoint;

		switch (type) {
			case ContentNode.NODE_CLIMAT: 	typePoint = "climats"; break;
			case ContentNode.NODE_POINT_ETAPE: 	typePoint = "etapes"; break;
			case ContentNode.NODE_POINT_SERVICE:		typePoint = ((PointService)point).getType(); break;
			case ContentNode.NODE_POINT_INTERET:		typePoint = ((PointInteret)point).getType(); break;

			default:
				typePoint = "default";
		}

		// A missing key is decoded once and cached. A failed decode stores null, so the next
		// lookup decodes again.
		Bitmap bmp = typesPointMarkersBitmaps.get(typePoint);
		if (bmp == null) {
			// Bitmap pas encore chargé pour ce type
			if (typePoint.equals("default")) {
				// The default key uses the built-in stage image. The other keys load a file from
				// app storage named by the marker map read in loadData.
				bmp = BitmapFactory.decodeResource(getResources(), R.drawable.marker_etape);

			} else {
				bmp = BitmapFactory.decodeFile(StorageUtils.getFilePath(this, typesPointMarkers.get(typePoint)));
			}

			this.typesPointMarkersBitmaps.put(typePoint, bmp);
		}

		return bmp;
	}


	private void checkMarkersClimatsShouldBeVisible() {
		if (coucheClimatsVisible) {
			// Applies the zoom rule to the layer named "markers_7". For example, at zoom 15 its
			// alpha becomes 0, and at zoom 16 or more it becomes 1.
			if (MapUtils.getZoomForAltitude(mapView.getAltitude()) < MIN_ZOOM_MARKERS_CLIMATS_VISIBLE) {
				mapView.setMapAlpha("markers_7", 0);
			} else {
				mapView.setMapAlpha("markers_7", 1);
			}
		}
	}


	private Comparator<AbstractPoint> sortByLatitudeDesc = new Comparator<AbstractPoint>() {
		@Override
		public int compare(AbstractPoint x, AbstractPoint y) {
			// Orders by descending latitude: a point at 47.3 comes before one at 47.1, and equal
			// latitudes compare as 0 and keep their order in the stable sort.
			return x.getLatitude() < y.getLatitude() ? 1 : (x.getLatitude() > y.getLatitude() ? -1 : 0);
		}
	};



	// ------------------------ DEBUG --------------------- //


	public void clickDebug(View view) {
		// Shows or hides the provider radios and the debug text block together.
		debug = !debug;
		if (debug) {
			findViewById(R.id.blocRadios).setVisibility(View.VISIBLE);
			findViewById(DEBUG_VIEW_ID).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.blocRadios).setVisibility(View.GONE);
			findViewById(DEBUG_VIEW_ID).setVisibility(View.GONE);
		}
	}


	public float distanceBetween(Location a, Location b) {
		float [] results = new float[3];
		// Android's distance computation puts the distance in metres in results[0]. The array has
		// room for the two bearings as well.
		android.location.Location.distanceBetween(a.latitude, a.longitude, b.latitude, b.longitude, results);
		return results[0];
	}


	public double getDistanceBetweenPoints(PointF a, PointF b) {
		float dx = a.x - b.x;
		float dy = a.y - b.y;
		// Straight-line distance in screen pixels. For example, (0,0) and (3,4) give 5.
		return Math.sqrt(dx*dx + dy*dy);
	}

}
