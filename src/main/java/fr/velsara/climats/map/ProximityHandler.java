/*
 * Watches GPS fixes against the stage and direction points of a trail and raises an alert each
 * time the user crosses into a point's radius. The handler is built with the points, must get
 * onAttach with a context before location updates arrive, and is released with destroy.
 * onLocationUpdate drops stale fixes, handlePointsOfInterest measures distances and keeps
 * per-point inside/outside state, and launchProximityAlert throttles repeats per point id before
 * opening the stage screen or playing a direction sound with a toast. Two static fields share the
 * current stage and whether a direction sound is playing beyond this handler.
 */
package fr.velsara.climats.map;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.support.v4.content.LocalBroadcastManager;

import fr.velsara.climats.EtapeActivity;
import fr.velsara.climats.MapActivity;
import fr.velsara.climats.R;
import fr.velsara.climats.SoundPlayer;
import fr.velsara.climats.models.data.AbstractPoint;
import fr.velsara.climats.models.data.ContentNode;
import fr.velsara.climats.utils.StorageUtils;
import fr.velsara.climats.utils.ViewUtils;

import java.util.HashMap;
import java.util.List;

public class ProximityHandler implements BetterGPSTracker.LocationUpdateListener {

    /**
     * Fixes older than one minute are ignored: a fix timed 45 s ago is handled, one timed 61 s ago
     * is dropped.
     */
    private static final long MAX_LOCATION_AGE = 60000;
    /**
     * A point re-entered within 5 s of its last alert is still marked inside but raises no new
     * alert until the user leaves and enters again.
     */
    private static final long MIN_DELAY_BETWEEN_ALERTS_FOR_SAME_POINT = 5000;

    /**
     * Id of the last stage whose alert fired, -1 until one does; being static, it outlives this
     * handler.
     */
    public static int currentEtape = -1;
    /**
     * True from the start of a direction sound until it completes or destroy stops it; the
     * constructor resets it.
     */
    public static boolean playingSonDirection = false;

    public static String PROXIMITY_LOG = "proximityLog";

    /**
     * Fixed at construction, so the point list must not change size afterwards.
     */
    private int numPoints;
    private List<AbstractPoint> pointsOfInterest;
    private Context context;

    /**
     * Last alert time in ms per point id, seeded with 0 so each point's first alert always passes
     * the delay check; points sharing an id share one entry.
     */
    private HashMap<Integer, Long> alertsLastTimes;

    private SoundPlayer soundPlayerDing;
    private SoundPlayer soundPlayerDirection;
    private SoundPlayer.SoundPlayerListener sonDirectionListener = new SoundPlayer.SoundPlayerListener() {

        @Override
        public void onPlayStart() {
        }

        @Override
        public void onProgress(int progress, int duration) {
        }

        // Frees the finished player and clears the field so the next direction alert builds a new
        // one.
        @Override
        public void onComplete(SoundPlayer mp) {
            playingSonDirection = false;
            mp.destroy();
            soundPlayerDirection = null;
        }
    };

    public ProximityHandler(List<AbstractPoint> pointsOfInterest) {
        this.pointsOfInterest = pointsOfInterest;
        this.numPoints = pointsOfInterest.size();
        alertsLastTimes = new HashMap<Integer, Long>(pointsOfInterest.size());

        for (int i = 0; i < numPoints; i++) {
            alertsLastTimes.put(pointsOfInterest.get(i).getId(), 0L);
        }

        this.soundPlayerDing = new SoundPlayer(R.raw.ding);
        playingSonDirection = false;
    }

    @Override
    public void onAttach(Context context) {
        // Required before any update, since broadcasts, activity starts and toasts all use this
        // context.
        this.context = context;
        soundPlayerDing.setContext(context);
    }

    public void destroy() {
        if (soundPlayerDing != null) {
            soundPlayerDing.destroy();
        }
        // A direction sound still playing stops with its map.
        if (soundPlayerDirection != null) {
            soundPlayerDirection.destroy();
            soundPlayerDirection = null;
            playingSonDirection = false;
        }
        context = null;
    }

    @Override
    public void onLocationUpdate(Location location) {
        if (System.currentTimeMillis() - location.getTime() <= MAX_LOCATION_AGE) {
            handlePointsOfInterest(location);
        }
    }

    private void handlePointsOfInterest(Location location) {
        float distance;
        AbstractPoint closestPt = null;
        AbstractPoint pt;
        float closest = Float.MAX_VALUE;
        float[] results = new float[1];
        String pointsInfo = "";
        for (int i = 0; i < numPoints; i++) {
            pt = pointsOfInterest.get(i);
            // 3 : étape, 6 : direction
            if (pt.getNodeType() == ContentNode.NODE_POINT_ETAPE || pt.getNodeType() == ContentNode.NODE_POINT_DIRECTION) {
                // Writes the distance in metres into results[0], which the point's precision is
                // then compared against as a radius.
                Location.distanceBetween(
                        location.getLatitude(), location.getLongitude(),
                        pt.getLatitude(), pt.getLongitude(),
                        results);
                distance = results[0];
                if (distance < closest) {
                    closest = distance;
                    closestPt = pt;
                }
                pointsInfo += "pt : " + pt.getTitre()
                        + ", dist=" + distance
                        + ", precision=" + pt.getPrecision() + "\n";
                // Example: precision 20 and distance 15.3 counts as inside; the alert fires only
                // on the outside-to-inside change because userInside stays true until a later fix
                // lands beyond the radius.
                if (distance <= pt.getPrecision()) {
                    if (pt.userInside == false) {
                        pt.userInside = true;
                        launchProximityAlert(pt);
                        // Returning here leaves later points unchecked for this fix and sends no
                        // log broadcast.
                        return;
                    } else {
                        pointsInfo += "user is already inside point\n";
                    }
                } else {
                    if (pt.userInside == true) {
                        pt.userInside = false;
                        pointsInfo += "user was in point but leaved\n";
                    }
                }
            }
        }
        // The text lists every checked point and then the closest one, sent as the "log" extra to
        // local receivers of PROXIMITY_LOG.
        Intent intent = new Intent(PROXIMITY_LOG);
        if (closestPt != null) {
            pointsInfo += "point le plus proche : " + closestPt.getTitre() + "(" + Math.round(closest) + ")";
        }
        intent.putExtra("log", pointsInfo);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    private void launchProximityAlert(AbstractPoint pt) {
        if (System.currentTimeMillis() - alertsLastTimes.get(pt.getId())
                >= MIN_DELAY_BETWEEN_ALERTS_FOR_SAME_POINT) {
            alertsLastTimes.put(pt.getId(), System.currentTimeMillis());
            if (pt.getNodeType() == ContentNode.NODE_POINT_ETAPE) {
                launchEtapeAlert(pt);
            } else if (pt.getNodeType() == ContentNode.NODE_POINT_DIRECTION) {
                launchDirectionAlert(pt);
            }
        }
    }

    private void launchEtapeAlert(AbstractPoint pt) {
        currentEtape = pt.getId();
        Intent intent = new Intent(context, EtapeActivity.class);
        // NEW_TASK lets the start work from a non-Activity context; CLEAR_TOP reuses an
        // EtapeActivity already in the task instead of stacking another.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("id", pt.getId());
        intent.putExtra("autoPlay", MapActivity.playSonsChroniques);
        context.startActivity(intent);
    }

    /**
     * With direction sounds on, any sound still playing is paused and freed first so only one
     * plays at a time; the description toast shows whether or not sound is on.
     */
    public void launchDirectionAlert(AbstractPoint pt) {
        if (MapActivity.playSonsDirections) {
            if (soundPlayerDirection != null) {
                soundPlayerDirection.pause();
                soundPlayerDirection.destroy();
            }
            playingSonDirection = true;
            soundPlayerDirection = new SoundPlayer(StorageUtils.getFileUri(context, pt.getAudioFile()))
                    .setContext(context)
                    .setSoundPlayerListener(sonDirectionListener);
            soundPlayerDirection.play();
        }
        ViewUtils.showLongToast(context, pt.getDescription(), 3500);
    }
}
