package fr.velsara.climats;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import fr.velsara.climats.compass.CameraPreview;
import fr.velsara.climats.compass.Compass;
import fr.velsara.climats.compass.CompassTools;
import fr.velsara.climats.compass.CompassView;
import fr.velsara.climats.compass.LatLng;
import fr.velsara.climats.compass.PhonePosition;
import fr.velsara.climats.compass.PoiAR;
import fr.velsara.climats.map.BetterGPSTracker;
import fr.velsara.climats.models.ModeleSentiers;
import fr.velsara.climats.models.data.AbstractPoint;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Camera preview with a compass overlay. Accelerometer and magnetometer events update the heading,
 * and GPS updates re-sort POIs by distance.
 */
public class CompassActivity extends Activity implements 
												BetterGPSTracker.LocationUpdateListener, 
												SensorEventListener {
	//we get the views
	private CompassView compassView;
	
	//this class manages all aspects of the compass part of the augmented reality
	private Compass compassInstance;
	private PhonePosition phonePosition;
	private PhonePosition actualPhonePosition;
	private SensorManager mSensorManager;
	private String TAG = "AugmentedReality"; //Debug
	/**
	 * Starting at creation time means no accuracy toast can appear in the first 30 seconds.
	 */
	private double lastTimeAlertAccuracy = System.currentTimeMillis();
	private Camera camera;
	private Camera.Parameters cameraParams;
	private CameraPreview cameraPreview;
	private BetterGPSTracker gpsTracker;
	
	private CompassView.CompassThread compassThread;

	private boolean TEST_AT_VELSARA = true;
	private ArrayList<PoiAR> _globalPOIList;
	
	private int idSentier;
	/**
	 * Integer average of POI altitudes, used when GPS reports an altitude of 0.
	 */
	private int pointsAverageAltitude = 0;

	@Override protected void onCreate(Bundle savedInstances) {
		super.onCreate(savedInstances);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		setContentView(R.layout.activity_compass);
		
		// initCamera may call finish(), but onCreate still runs to the end.
		initCamera();
		initCompass();
		
		// -1 when the intent carries no idSentier. It is passed to the query unchanged.
		idSentier = getIntent().getIntExtra("idSentier", -1);
		
		//On génère la liste des POI
		ModeleSentiers modele = new ModeleSentiers(this);
		modele.openDB();
		List<AbstractPoint> pointsOfInterest = modele.getAllPointsOfInterest(idSentier);
		modele.closeDB();
		
		_globalPOIList = buildPOIs(pointsOfInterest);
	}
	
	@Override public void onResume(){
		super.onResume();
		// The camera is released on pause, so that other apps can open it: it is taken again here.
		if(camera == null) initCamera();
		//active the whole sensors for compass
		activeSensorsForCompass();
		//and start the location service
		activeLocalisationService();

		// A fresh thread each resume, since onPause stops the previous one.
		compassThread = compassView.new CompassThread(this, new Handler());
	}
	
	@Override public void onPause(){
		super.onPause();
		compassThread.stopThread();
		//we stop the gps service
		desactiveLocalisationService();
		desactiveSensorsForCompass();
		releaseCamera();
	}
	
	@Override public void onDestroy(){
		super.onDestroy();
		releaseCamera();
		releaseCompass();
	}
	
	private void initCamera(){
		camera = CameraPreview.getCameraInstance();
		if(camera == null){
			Toast.makeText(this, "Erreur : l'application n'a pas pu accéder à votre caméra.", Toast.LENGTH_SHORT).show();
			finish();
		}else{
			cameraParams = camera.getParameters();
			// Continuous video focus only where supported; otherwise the camera's default mode
			// stays.
			if(cameraParams.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)){
				cameraParams.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
			}
			cameraPreview = new CameraPreview(this, camera, previewCallback, cameraParams);
			((ViewGroup)findViewById(R.id.camera_preview)).addView(cameraPreview);
		}
	}
	
	Camera.PreviewCallback previewCallback = new Camera.PreviewCallback(){
		@Override public void onPreviewFrame(byte[] buffer, Camera camera){}
	};
	
	private void releaseCamera(){
		if(camera != null){
			// The preview goes with its camera: the next initCamera adds a new one.
			((ViewGroup)findViewById(R.id.camera_preview)).removeView(cameraPreview);
			camera.release();
			camera = null;
			cameraParams = null;
			cameraPreview = null;
		}
	}
	
	private void initCompass(){
		//instantiation classes
		phonePosition = new PhonePosition();
		actualPhonePosition = new PhonePosition();
		compassInstance = new Compass();
		compassView = new CompassView(this);
		mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		//ajout de la vue 2D de la boussole en fond
		((ViewGroup)findViewById(R.id.compass_view)).addView(compassView);
	}
	
	private void releaseCompass(){
		compassInstance = null;
		compassView = null;
		phonePosition = null;
		actualPhonePosition = null;
		mSensorManager = null;
	}

	/**
	 * Register compass sensors listener for accelerometer and magnetometer
	 */
	private void activeSensorsForCompass(){
		if(TEST_AT_VELSARA) Log.i(TAG, "Sensors State : Activate");
		mSensorManager.registerListener(CompassActivity.this, 
				mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), 
				SensorManager.SENSOR_DELAY_GAME);
		mSensorManager.registerListener(CompassActivity.this, 
				mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), 
				SensorManager.SENSOR_DELAY_GAME);
	}
	/**
	 * Unregister the 2 sensors listeners
	 */
	private void desactiveSensorsForCompass(){
		Log.i(TAG, "Sensors State : Desactivate");
		mSensorManager.unregisterListener(this);
	}
	
	/**
	 * Creates a list of PoiAR to provide POIs to the compass
	 * @return a list of points of interest in the Augmented Reality Compass format
	 */
	private ArrayList<PoiAR> buildPOIs(List<AbstractPoint> pointsOfInterest) {
		ArrayList<PoiAR> points = new ArrayList<PoiAR>();
		// Reset before summing. Example: altitudes 200, 250, 301 give 751 / 3 = 250 (integer
		// division).
		pointsAverageAltitude = 0;
		for(AbstractPoint pt: pointsOfInterest) {
			points.add(new PoiAR(pt.getId(), pt.getAltitude(), pt.getLatitude(), pt.getLongitude(), pt.getTitre()));
			pointsAverageAltitude += pt.getAltitude();
		}
		// An empty list keeps 0 and avoids dividing by zero.
		if(!points.isEmpty()){
			pointsAverageAltitude = pointsAverageAltitude / points.size();
		}
		return points;
	}
	/**
	 * On sensor changed event, we update the compass position and the compass view if needed
	 */
	public void onSensorChanged(SensorEvent evt) {
		/**
		 * publish the compass event (for update PhonePosition compass values)
		 */
		this.compassInstance.setNewPosition(evt);
		this.phonePosition.setHeading(this.compassInstance.getUserHeading());
		this.phonePosition.setInclination(this.compassInstance.getUserInclination());
		
		/*
		 * On teste si la précision du capteur a changé et on en informe
		 * l'utilisateur
		 */
		if (evt.accuracy <= SensorManager.SENSOR_STATUS_ACCURACY_LOW && System.currentTimeMillis() - this.lastTimeAlertAccuracy > 30000) {
			switch (evt.sensor.getType()) {
				case Sensor.TYPE_MAGNETIC_FIELD:
					Toast toast = Toast.makeText(this, getString(R.string.sensors_need_recalibration), Toast.LENGTH_LONG);
					toast.show();
					break;
				default:
					break;
			}
			this.lastTimeAlertAccuracy = System.currentTimeMillis();
		}
	}
	
	/**
	 * Triggers when the sensors changes their accuracy..
	 */
	public void onAccuracyChanged(Sensor sensor, int accuracy) { }

	public void onAttach(Context context) { }
	
	/**
	 * A null location means GPS was switched off. The dialog's button closes the activity.
	 */
	@Override public void onLocationUpdate(Location l) {
		Log.i("Main", "l="+l+", actualPhonePos="+actualPhonePosition);
		if(l == null){
			//on a coupé le GPS !
			new AlertDialog.Builder(this)
				.setTitle(R.string.gps_deactivated_alert_title)
				.setMessage(R.string.gps_deactivated_alert_ra)
				.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener(){
					@Override public void onClick(DialogInterface dialog, int which) {
						CompassActivity.this.finish();
					}
				})
				.show();
		}else{
			//Mise à jour de nos POI par rapport à notre localisation :
			this.actualPhonePosition.setLatLng(new LatLng(l.getLatitude(),l.getLongitude()));
			this.actualPhonePosition.setAltitude(l.getAltitude());
			// An altitude of exactly 0.0 is treated as unknown and replaced by the POI average.
			if (this.actualPhonePosition.getAltitude() == 0.0){
				this.actualPhonePosition.setAltitude(pointsAverageAltitude);
			}
			
			//si on a bougé, on calcule les distances
			if(CompassTools.distancePy(this.phonePosition.getLatLng(), this.actualPhonePosition.getLatLng()) > 0.01){
				this.phonePosition.setLatLng(this.actualPhonePosition.getLatLng());
				this.phonePosition.setAltitude(this.actualPhonePosition.getAltitude());
				// Actualize the distanceToMe of all POIs
				for(int i=0; i<=_globalPOIList.size()-1; i++){
					_globalPOIList.get(i).distanceToMe = CompassTools.distancePy(this.phonePosition.getLatLng(), _globalPOIList.get(i).getLatLng());
				}
				//puis on réordonne
				Collections.sort(_globalPOIList, PoiAR.POI_ComparatorDistance);
				//We update the POIS view :
				compassView.updateValuesPOI(this.phonePosition, _globalPOIList);
			}
		}
	}

	/**
	 * This function will bind this activity with the gps level service
	 * it will then call the locationUpdate listener where we should be able to get our position
	 */
	private ServiceConnection gpsTrackerConnection = new ServiceConnection() {
		// Also pushes the current location at once rather than waiting for the next fix. If that
		// location is null, the GPS-off dialog appears.
		@Override public void onServiceConnected(ComponentName className, IBinder service) {
			BetterGPSTracker.GPSTrackerBinder myServiceBinder = (BetterGPSTracker.GPSTrackerBinder) service;
			gpsTracker = myServiceBinder.getService();
			//we can now work with the gpsTracker
			gpsTracker.setLocationUpdateListener(CompassActivity.this);
			//and we activate the tracking system
			gpsTracker.activate();
			//we get our current position
			CompassActivity.this.onLocationUpdate(gpsTracker.getCurrentLocation());
			if(TEST_AT_VELSARA) Log.i("Main", "service is connected...");
		}
		@Override public void onServiceDisconnected(ComponentName className) {
			if(TEST_AT_VELSARA) Log.i("Main", "service is disconnected...");
		}
	};

	/**
	 * Activate the GPS tracking system and register to activity
	 * the locationUpdate listener CompassActivity.onLocationUpdate()
	 */
	private void activeLocalisationService(){
		Intent intent = new Intent(this, BetterGPSTracker.class);
		bindService(intent, gpsTrackerConnection, Context.BIND_AUTO_CREATE);
	}
	
	private void desactiveLocalisationService(){
		if(gpsTracker != null){
			gpsTracker.removeLocationUpdateListener();
		}
		// Also when the service has not connected yet: the pending binding is dropped.
		this.unbindService(gpsTrackerConnection);
	}

	public Camera.Parameters getCameraParams(){
		return cameraParams;
	}
	
	public PhonePosition getPhonePosition() {
		return this.phonePosition;
	}
}
