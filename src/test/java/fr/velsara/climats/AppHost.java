/*
 * Drives the app's background work and screen changes for Robolectric tests through shared static
 * state: the server and the list of DownloadService runs still alive. step() drains the shadow
 * application's stop and start queues, runs each new DownloadService intent on its own thread,
 * destroys finished runs and idles the main looper; runUntil() repeats it. The other helpers build
 * on open(), finishForResult() and runUntil() to script whole user flows. stopServer() must run
 * after each test so the next one starts with an empty list and a free port.
 */
package fr.velsara.climats;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import contentserver.ContentServer;
import fr.velsara.climats.map.BetterGPSTracker;
import fr.velsara.climats.network.DownloadService;

import java.io.File;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Does the host's part for the app under Robolectric, as Android would: runs each DownloadService
 * intent the app starts on a worker thread and destroys the service after it, idles the main
 * looper, opens the activities the app starts and hands their results back. Also starts the
 * content server stand-in on the port the app's URLs name.
 */
public final class AppHost {
	public static final int PORT = 8765;
	public static ContentServer server;
	/**
	 * Each entry is {IntentServiceController<DownloadService>, Thread}; it stays until its thread
	 * has ended and a later step destroyed the service, or until a stop request clears them all.
	 */
	private static final List<Object[]> running = new ArrayList<>();

	private AppHost() {}

	public static ContentServer startServer(File contentDir) throws Exception {
		// Stopping first frees the port and forgets the runs of any earlier server, so starting
		// twice in one test doesn't clash.
		stopServer();
		server = ContentServer.start(PORT, contentDir);
		return server;
	}

	public static void stopServer() {
		if (server != null) server.stop();
		running.clear();
		server = null;
	}

	/** One pass of the host: stops, starts and ends the app's services as asked, idles the main looper. */
	public static void step() {
		Application app = RuntimeEnvironment.getApplication();
		boolean stopAsked = false;
		Intent stop;
		// Stops are read before starts, so a stop seen in this pass cancels both the running
		// downloads and the starts queued with it; a download started and cancelled before any
		// step fetches nothing.
		while ((stop = shadowOf(app).getNextStoppedService()) != null)
			stopAsked |= DownloadService.class.getName().equals(stop.getComponent().getClassName());
		List<Intent> started = new ArrayList<>();
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) started.add(intent);
		if (stopAsked) {
			// stopService ends the running download (its loop reads DownloadService.active) and drops the queued ones.
			for (Object[] r : running) ((IntentServiceController<?>) r[0]).destroy();
			running.clear();
			started.clear();
		}
		// Intents for other services are dropped here, since they have already been taken off the
		// queue.
		for (Intent work : started) {
			if (!DownloadService.class.getName().equals(work.getComponent().getClassName())) continue;
			final IntentServiceController<DownloadService> service = Robolectric.buildIntentService(DownloadService.class, work).create();
			Thread worker = new Thread(() -> handle(service.get(), work));
			running.add(new Object[] {service, worker});
			worker.start();
		}
		// Iterates a copy because entries are removed inside the loop; a service is destroyed only
		// after its worker has returned, never while onHandleIntent is still running.
		for (Object[] r : new ArrayList<>(running)) {
			if (!((Thread) r[1]).isAlive()) {
				((IntentServiceController<?>) r[0]).destroy();
				running.remove(r);
			}
		}
		// Idling last delivers whatever the workers posted to the main thread during this pass.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void handle(DownloadService service, Intent intent) {
		try {
			// Looked up reflectively because onHandleIntent need not be public. An exception it
			// throws arrives wrapped and ends the worker as a RuntimeException; the next step then
			// finds the thread dead and destroys the service.
			Method onHandleIntent = DownloadService.class.getDeclaredMethod("onHandleIntent", Intent.class);
			onHandleIntent.setAccessible(true);
			onHandleIntent.invoke(service, intent);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	/** Runs the host until the condition holds; fails after 30 s. */
	public static void runUntil(BooleanSupplier done) {
		// The 30 s limit is wall-clock time, not the looper's clock, so it also covers real worker
		// time; the 10 ms sleep between steps lets the workers progress.
		long end = System.currentTimeMillis() + 30000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
			step();
			try { Thread.sleep(10); } catch (InterruptedException e) { throw new RuntimeException(e); }
		}
		// One more step after the condition holds, even if it held at once, so the starts, stops
		// and posts queued at that moment are handled before the caller looks.
		step();
	}

	/** Opens, as Android would, the activity that {@code from} started last. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> ActivityController<T> open(Activity from) {
		// If from started nothing, getNextStartedActivity returns null and this throws a
		// NullPointerException; setup() takes the new activity through create, start and resume.
		Intent intent = shadowOf(from).getNextStartedActivity();
		try {
			Class<T> c = (Class<T>) Class.forName(intent.getComponent().getClassName());
			return Robolectric.buildActivity(c, intent).setup();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Runs {@code child} (opened for a result by {@code parent}) until it finishes, then hands its result back. */
	public static void finishForResult(Activity parent, Activity child) {
		runUntil(child::isFinishing);
		ShadowActivity c = shadowOf(child);
		// Passing the child's own intent identifies the request, so the parent's onActivityResult
		// gets the request code it used to start the child.
		shadowOf(parent).receiveResult(child.getIntent(), c.getResultCode(), c.getResultIntent());
	}

	/**
	 * Does the host's part for the location service: grants the location permission and creates
	 * the BetterGPSTracker that the app's bindService(BetterGPSTracker) connects to.
	 */
	public static BetterGPSTracker gpsTracker() {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		Intent intent = new Intent(app, BetterGPSTracker.class);
		BetterGPSTracker service = Robolectric.buildService(BetterGPSTracker.class, intent).create().get();
		// Registers the binder for this intent, so a later bindService from the app connects to
		// this same service instance.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, BetterGPSTracker.class), service.onBind(intent));
		return service;
	}

	/** Launches the trail's map from its sheet, with the host's GPS service, and runs until the map is fully ready. */
	public static ActivityController<MapActivity> launchMap(SentierActivity sheet) {
		gpsTracker();
		sheet.clickLaunch(null);
		final ActivityController<MapActivity> map = open(sheet);
		runUntil(() -> map.get().findViewById(R.id.mapLoading).getVisibility() == View.GONE);
		return map;
	}

	/** A GPS fix taken at {@code time}, given 2 s (of the looper's clock) after the previous one, as the location framework would. */
	public static void gpsFix(double latitude, double longitude, float accuracy, long time) {
		// Advancing the looper first moves SystemClock, so each fix has a later elapsed-realtime
		// than the one before; three calls give fixes 2 s apart on that clock.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		android.location.Location fix = new android.location.Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(latitude);
		fix.setLongitude(longitude);
		fix.setAccuracy(accuracy);
		fix.setTime(time);
		fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		step();
		// The next fix, taken from the wall clock, is newer than this one (the app drops a fix no newer and no more accurate).
		try { Thread.sleep(2); } catch (InterruptedException e) { throw new RuntimeException(e); }
	}

	/** Does the media framework's part: every sound the app opens (resource or file) lasts {@code duration} ms. */
	public static void sounds(int duration) {
		// The provider ignores the source, so every sound gets the same duration and a preparation
		// delay of 0.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(duration, 0));
	}

	/** Starts the app from MainActivity and runs its first-run download to the end. */
	public static ActivityController<MainActivity> firstStart() {
		// MainActivity starts UpdateActivity during setup; that screen runs until the first
		// download ends, and it is torn down only after its result has been delivered.
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		ActivityController<UpdateActivity> update = open(main.get());
		finishForResult(main.get(), update.get());
		update.pause().stop().destroy();
		return main;
	}

	/** Opens trail {@code id}'s sheet and downloads the trail from it (clickDownload), as a user would. */
	public static ActivityController<SentierActivity> downloadSentier(int id) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SentierActivity.class).putExtra("idSentier", id);
		ActivityController<SentierActivity> sheet = Robolectric.buildActivity(SentierActivity.class, intent).setup();
		sheet.get().clickDownload(null);
		ActivityController<DownloadActivity> download = open(sheet.get());
		// The download screen's result reaches the sheet before the screen is destroyed, so no
		// activity from the flow stays running.
		finishForResult(sheet.get(), download.get());
		download.pause().stop().destroy();
		return sheet;
	}
}
