/*
 * Application subclass that, when the process starts, swaps the system default typefaces for
 * bundled fonts through FontsOverride. Its static methods read the chosen language from the "app"
 * preferences file and fall back to the device language. It also lazily creates one Google
 * Analytics tracker per TrackerName, caches it, and sends event hits through the app tracker.
 * restartApplication schedules MainActivity with AlarmManager and then ends the process.
 */
package fr.velsara.climats.params;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.IntentCompat;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import fr.velsara.climats.MainActivity;
import fr.velsara.climats.R;
import fr.velsara.climats.utils.FontsOverride;

import java.util.HashMap;
import java.util.Locale;

public class CustomApplication extends Application {

	/**
	 * Kept only in memory, so it is false again each time the process starts.
	 */
	private boolean appUpdated = false;
	// The following line should be changed to include the correct property id.
	private static final String PROPERTY_ID = "UA-00000000-0";

	public static final String APP_LANG_KEY = "lang";
	public static final String DOWNLOADED_SENTIERS_PREFS_KEY = "sentiersDownloaded";
	public static final String LAST_UPDATE_PREFS_KEY = "lastUpdate";
	public static final String MAP_START_LATITUDE_PREFS_KEY = "_mapStartLatitude";
	public static final String MAP_START_LONGITUDE_PREFS_KEY = "_mapStartLongitude";
	public static final String MAP_START_ALTITUDE_PREFS_KEY = "_mapStartAltitude";
	public static final String SONS_CHRONIQUES_PREFS_KEY = "sonsChroniques";
	public static final String SONS_DIRECTIONS_PREFS_KEY = "sonsDirections";
	public static final String COUCHE_POIS_PREFS_KEY = "couchePois";
	public static final String COUCHE_SERVICES_PREFS_KEY = "coucheServices";
	public static final String COUCHE_CLIMATS_PREFS_KEY = "coucheClimats";
	public static final String COUCHE_ETAPES_PREFS_KEY = "coucheEtapes";

	public static int GENERAL_TRACKER = 0;

	/*** LANG FUNCTIONS ***/
	public static Locale getLocale(Context context) {
    	// Built from the language code alone, so the Locale has no country part.
    	return  new Locale(getCurrentLanguage(context));      
    }

	public static String getCurrentLanguage(Context context) {
    	SharedPreferences mPrefs = context.getSharedPreferences("app", Context.MODE_PRIVATE);
		// With no stored choice this returns the device's default language code, for example "fr".
		return mPrefs.getString(APP_LANG_KEY, Locale.getDefault().getLanguage());
    }
    

	/*** APP INFOS ***/
    public boolean getAppUpdated() {
    	return appUpdated;
    }
    public void setAppUpdated(boolean appUpdated) {
    	this.appUpdated = appUpdated;
    }


    /*** ON CREATE ***/

    @Override
    public void onCreate() {
        // Font override
        FontsOverride.setDefaultFont(this, "DEFAULT", "fonts/StRydeRegular.otf");
        FontsOverride.setDefaultFont(this, "DEFAULT_BOLD", "fonts/StRyde-Bold.otf");
        FontsOverride.setDefaultFont(this, "MONOSPACE", "fonts/StRyde-Italic.otf");
        FontsOverride.setDefaultFont(this, "SANS_SERIF", "fonts/StRydeRegular.otf");
        FontsOverride.setDefaultFont(this, "SERIF", "fonts/StRyde-Bold.otf");
    }


    /*** Utils ***/
    public void restartApplication() {
        Intent mStartActivity = new Intent(this, MainActivity.class);
        // Wraps MainActivity in an intent that clears the existing task and starts it as the new
        // root.
        Intent restartIntent = IntentCompat.makeRestartActivityTask(mStartActivity.getComponent());
        
        int mPendingIntentId = 123456;
        // FLAG_CANCEL_CURRENT drops any earlier pending intent with the same id, so only the
        // newest restart is queued.
        PendingIntent mPendingIntent = PendingIntent.getActivity(this, mPendingIntentId,    
                           restartIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // The alarm must be set before System.exit, because the exit kills this process. The
        // system alarm service then launches the activity about 100 ms later by wall clock.
        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent);
        System.exit(0);
    }



    
    /*** TRACKING GOOGLE ANALYTICS ***/
    public enum TrackerName {
        APP_TRACKER, // Tracker used only in this app.
        GLOBAL_TRACKER, // Tracker used by all the apps from a company. eg: roll-up tracking.        
    }

    private HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();

    /**
     * Synchronized so two threads cannot both miss the cache and build separate trackers for the
     * same key. Later calls return the cached instance.
     */
    synchronized public Tracker getGATracker(TrackerName trackerId) {
        if (!mTrackers.containsKey(trackerId)) {

            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            // APP_TRACKER is configured from the XML resource, and the other tracker from the
            // property id string.
            Tracker t = (trackerId == TrackerName.APP_TRACKER) 
            	? analytics.newTracker(R.xml.app_tracker)
            	: analytics.newTracker(PROPERTY_ID);

            mTrackers.put(trackerId, t);
        }
        return mTrackers.get(trackerId);
    }

    /**
     * Every event goes through APP_TRACKER, which getGATracker creates on first use.
     */
    public synchronized void sendGAEvent(String category, String action, String label) {
        Tracker t = getGATracker(TrackerName.APP_TRACKER);

        t.send(new HitBuilders.EventBuilder()
                .setCategory(category)
                .setAction(action)
                .setLabel(label)
                .build());
    }
}
