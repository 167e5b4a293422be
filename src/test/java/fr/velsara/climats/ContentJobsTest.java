/*
 * Runs the app's content jobs end to end under Robolectric against a ContentServer serving
 * stubs/content. It then checks what was stored: preferences in the "app" file, the SQLite models,
 * and files in the app's files directory. Each test scripts the screens through AppHost, answers
 * the dialogs the app shows, and reads results from shadows. Tests that edit server files work on
 * a temporary copy, one test binds its own HttpServer to the same port, and AppHost.stopServer
 * after each test frees the port.
 */
package fr.velsara.climats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import fr.velsara.climats.models.ModeleConfig;
import fr.velsara.climats.models.ModelePresentation;
import fr.velsara.climats.models.ModeleSentiers;
import fr.velsara.climats.network.DownloadService;
import fr.velsara.climats.params.CustomApplication;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.Permission;
import java.time.Duration;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** First start, update check, trail download and language switch against the content server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ContentJobsTest {
	/**
	 * A fresh folder for each test, deleted after it, so edited copies of the content never carry
	 * over between tests.
	 */
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The preferences file in which the assertions read lastUpdate, lang and sentiersDownloaded.
	 */
	private final SharedPreferences prefs = app.getSharedPreferences("app", Context.MODE_PRIVATE);

	@After public void stop() { AppHost.stopServer(); }

	private File copyOfContent() throws Exception {
		Path from = new File("stubs/content").toPath(), to = tmp.newFolder("content").toPath();
		try (java.util.stream.Stream<Path> files = Files.walk(from)) {
			// Files.walk lists a folder before its contents, so createDirectories runs before the
			// files inside it are copied; COPY_ATTRIBUTES keeps the modification times of
			// stubs/content.
			for (Path p : (Iterable<Path>) files::iterator) {
				Path q = to.resolve(from.relativize(p).toString());
				if (Files.isDirectory(p)) Files.createDirectories(q);
				else Files.copy(p, q, StandardCopyOption.COPY_ATTRIBUTES);
			}
		}
		return to.toFile();
	}

	private String firstTrailTitle() {
		ModeleSentiers m = new ModeleSentiers(app);
		m.openDB();
		// Each helper opens its own connection and closes it in finally, so a failed lookup leaves
		// no database open for the next query.
		try { return m.getListeSentiers().get(0).getTitre(); } finally { m.closeDB(); }
	}

	private int trailCount() {
		ModeleSentiers m = new ModeleSentiers(app);
		m.openDB();
		try { return m.getListeSentiers().size(); } finally { m.closeDB(); }
	}

	private String heritageTypeName() {
		ModeleConfig m = new ModeleConfig(app);
		m.openDB();
		// Index 2 is the third type getTypesPoint returns, the one laterStartChecksForUpdates
		// renames.
		try { return m.getTypesPoint().get(2).getName(); } finally { m.closeDB(); }
	}

	private static AlertDialog awaitDialog(AlertDialog previous) {
		// Waits for a showing dialog other than previous, because getLatestAlertDialog keeps
		// returning the last dialog shown; passing an earlier alert makes a repeated flow wait for
		// its own.
		AppHost.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog() != previous
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing());
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static String message(AlertDialog dialog) {
		return shadowOf(dialog).getMessage().toString();
	}

	/** Downloads the sheet's trail until the server error alert, closed with OK: the download ends cancelled and registers nothing. */
	private void downloadEndsInServerErrorAlert(SentierActivity sheet) {
		sheet.clickDownload(null);
		ActivityController<DownloadActivity> download = AppHost.open(sheet);
		AlertDialog alert = awaitDialog(null);
		assertEquals(app.getString(R.string.http_error_alert_message), message(alert));
		// The neutral button is the alert's OK; after it the download screen finishes by itself,
		// which finishForResult waits for.
		alert.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		AppHost.finishForResult(sheet, download.get());
		download.pause().stop().destroy();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(download.get()).getResultCode());
		// An empty list means no trail id was recorded as downloaded.
		assertEquals("", prefs.getString("sentiersDownloaded", ""));
	}

	/** A later start of the process: MainActivity opens UpdateActivity again. */
	private ActivityController<UpdateActivity> restart(Activity[] main) {
		((CustomApplication) app).setAppUpdated(false);
		// main[0] hands the new MainActivity back to the caller, since the method returns the
		// update controller.
		main[0] = Robolectric.buildActivity(MainActivity.class).setup().get();
		return AppHost.open(main[0]);
	}

	@Test public void firstStartDownloadsAndStoresContent() throws Exception {
		AppHost.startServer(new File("stubs/content"));
		MainActivity main = AppHost.firstStart().get();
		assertFalse(main.isFinishing());
		// A stored date above zero shows the download completed; -1 would mean it never did.
		assertTrue(prefs.getLong("lastUpdate", -1) > 0);
		assertEquals("The Climats of the Côte de Nuits", firstTrailTitle());
		assertEquals(2, trailCount());
		ModelePresentation presentation = new ModelePresentation(app);
		presentation.openDB();
		assertEquals(3, presentation.getListeSlides().size());
		presentation.closeDB();
		assertEquals("Heritage", heritageTypeName());
		assertTrue(new File(app.getFilesDir(), "aide.html").exists());
		// The initial update file is gone once the first start has completed.
		assertFalse(new File(app.getFilesDir(), app.getString(R.string.initial_update_filename)).exists());
	}

	@Test public void laterStartChecksForUpdates() throws Exception {
		File content = copyOfContent();
		AppHost.startServer(content);
		AppHost.firstStart();
		long lastUpdate = prefs.getLong("lastUpdate", -1);
		Activity[] main = new Activity[1];

		// Nothing changed on the server.
		UpdateActivity update = restart(main).get();
		AppHost.finishForResult(main[0], update);
		assertEquals(app.getString(R.string.update_unneeded), ((TextView) update.findViewById(R.id.texteDownload)).getText().toString());
		assertEquals(Activity.RESULT_OK, shadowOf(update).getResultCode());

		// The types file changed: the update is offered; "no thanks" cancels.
		File config = new File(content, "en/config.json");
		Files.write(config.toPath(), new String(Files.readAllBytes(config.toPath()), StandardCharsets.UTF_8)
				.replace("\"Heritage\"", "\"Built heritage\"").getBytes(StandardCharsets.UTF_8));
		// lastUpdate is in seconds, so the file becomes 2 s newer than the stored date; e.g. a
		// stored 1700 gives a modification time of 1702000 ms, and after the accepted update
		// lastUpdate reads 1702.
		assertTrue(config.setLastModified((lastUpdate + 2) * 1000));
		update = restart(main).get();
		AlertDialog offer = awaitDialog(null);
		assertEquals(app.getString(R.string.message_mise_a_jour_dispo), message(offer));
		offer.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		AppHost.finishForResult(main[0], update);
		assertEquals(Activity.RESULT_CANCELED, shadowOf(update).getResultCode());
		assertEquals("Heritage", heritageTypeName());

		// "Yes" downloads and parses the changed file and stores the server's date.
		update = restart(main).get();
		// offer is still the latest dialog, so it is passed as previous to wait for the offer this
		// start shows.
		awaitDialog(offer).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.finishForResult(main[0], update);
		assertEquals("Built heritage", heritageTypeName());
		assertEquals(lastUpdate + 2, prefs.getLong("lastUpdate", -1));
	}

	@Test public void downloadsCancelsAndDeletesTrail() throws Exception {
		AppHost.startServer(new File("stubs/content"));
		AppHost.firstStart();
		File tiles = new File(app.getFilesDir(), "sentier_1.mbtiles");

		// Cancel before the host ran the download, then the host runs until no download is left: nothing is fetched, extracted or registered.
		SentierActivity sheet = Robolectric.buildActivity(SentierActivity.class,
				new android.content.Intent(app, SentierActivity.class).putExtra("idSentier", 1)).setup().get();
		sheet.clickDownload(null);
		ActivityController<DownloadActivity> download = AppHost.open(sheet);
		// Cancelling before any step puts the stop and the start in the same host pass, which
		// drops the start.
		download.get().clickCancel(null);
		AppHost.step();
		// Waits until the service reports no download in progress.
		AppHost.runUntil(() -> !DownloadService.active);
		download.pause().stop().destroy();
		// A further step handles what destroying the download screen queued.
		AppHost.step();
		assertFalse(new File(app.getFilesDir(), "sentier_1.zip").exists());
		assertFalse(tiles.exists());
		assertEquals("", prefs.getString("sentiersDownloaded", ""));

		// An entry that can't be written (a folder stands at its name)
		File blocked = new File(app.getFilesDir(), "poi_111_photo_1.png");
		// The folder makes writing that archive entry fail, which the app reports with the server
		// error alert.
		assertTrue(blocked.mkdir());
		downloadEndsInServerErrorAlert(sheet);
		// delete() succeeds on the still-empty folder, so the next download can write the entry.
		assertTrue(blocked.delete());

		sheet = AppHost.downloadSentier(1).get();
		assertEquals("1", prefs.getString("sentiersDownloaded", ""));
		assertTrue(tiles.exists());
		assertEquals(View.VISIBLE, sheet.findViewById(R.id.btnLaunchSentier).getVisibility());
		assertEquals(View.VISIBLE, sheet.findViewById(R.id.btnDeleteSentier).getVisibility());
		assertEquals(View.GONE, sheet.findViewById(R.id.btnDownloadSentier).getVisibility());

		sheet.clickDelete(null);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.message_alerte_suppression), message(confirm));
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.step();
		// Confirming sets the sheet's result to SENTIER_DELETED and removes both the tiles file
		// and the id.
		assertEquals(SentierActivity.SENTIER_DELETED, shadowOf(sheet).getResultCode());
		assertEquals("", prefs.getString("sentiersDownloaded", ""));
		assertFalse(tiles.exists());

		// Deleting a trail that the list no longer holds keeps the others
		prefs.edit().putString("sentiersDownloaded", "2").commit();
		ModeleSentiers m = new ModeleSentiers(app);
		m.openDB();
		m.deleteSentier(1, m.getSentier(1));
		m.closeDB();
		assertEquals("2", prefs.getString("sentiersDownloaded", ""));
	}

	/** Thrown instead of ending the JVM when the app calls System.exit. */
	static final class ExitCalled extends SecurityException {}

	@SuppressWarnings("removal")
	@Test public void languageSwitchRestartsInOtherLanguage() throws Exception {
		AppHost.startServer(new File("stubs/content"));
		MainActivity main = AppHost.firstStart().get();
		AppHost.downloadSentier(1);
		boolean exited = false;
		// ExitCalled is unchecked, so checkExit can throw it and unwind the click up to the catch.
		// checkPermission allows everything, so only System.exit is blocked, and the finally
		// removes the manager even if the click throws something else.
		System.setSecurityManager(new SecurityManager() {
			@Override public void checkPermission(Permission perm) {}
			@Override public void checkExit(int status) { throw new ExitCalled(); }
		});
		try {
			main.getActionBar().getCustomView().findViewById(R.id.btnLangueFR).performClick();
		} catch (ExitCalled e) {
			exited = true;
		} finally {
			System.setSecurityManager(null);
		}
		assertTrue(exited);
		assertEquals("fr", prefs.getString("lang", ""));
		// Switching language drops the stored date, the downloaded list and the trail files, so
		// the next start downloads everything again.
		assertEquals(-1, prefs.getLong("lastUpdate", -1));
		assertEquals("", prefs.getString("sentiersDownloaded", ""));
		assertFalse(new File(app.getFilesDir(), "sentier_1.mbtiles").exists());
		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		// The restart is an alarm whose PendingIntent opens MainActivity.
		assertEquals(MainActivity.class.getName(), shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation)
				.getSavedIntent().getComponent().getClassName());

		// A new first start, now with lang fr, fetches the French content.
		AppHost.firstStart();
		assertEquals("Les Climats de la Côte de Nuits", firstTrailTitle());
	}

	@Test public void serverDownShowsNetworkAlertAndRetries() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// No server is running yet, so the first request fails and the network alert appears.
		UpdateActivity update = AppHost.<UpdateActivity>open(main).get();
		AlertDialog alert = awaitDialog(null);
		assertEquals(app.getString(R.string.network_alert_message_update), message(alert));
		// The server is started before the retry is clicked, so the retried request succeeds.
		AppHost.startServer(new File("stubs/content"));
		alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.finishForResult(main, update);
		assertEquals(Activity.RESULT_OK, shadowOf(update).getResultCode());
		assertEquals(2, trailCount());
	}

	@Test public void offlineFirstStartEndsApp() {
		// A null active network makes the app treat the device as offline before any request is
		// made.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ActivityController<UpdateActivity> update = AppHost.open(main);
		AlertDialog alert = awaitDialog(null);
		assertEquals(app.getString(R.string.network_alert_message_update), message(alert));
		alert.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		AppHost.finishForResult(main, update.get());
		// APP_MUST_TERMINATE is the result the update screen returns for the quit choice.
		assertEquals(UpdateActivity.APP_MUST_TERMINATE, shadowOf(update.get()).getResultCode());
		update.pause().stop().destroy();
		// The server timeout then shows nothing on the closed screen
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
		assertSame(alert, ShadowAlertDialog.getLatestAlertDialog());
	}

	/** Starts the app until the server error alert, closed with OK: the update screen ends the app. */
	private AlertDialog startEndsInServerErrorAlert(AlertDialog previous) {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		UpdateActivity update = AppHost.<UpdateActivity>open(main).get();
		// previous keeps a second call from taking the first call's alert, which stays the latest
		// until the new one shows.
		AlertDialog alert = awaitDialog(previous);
		assertEquals(app.getString(R.string.http_error_alert_message), message(alert));
		alert.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		AppHost.finishForResult(main, update);
		assertEquals(UpdateActivity.APP_MUST_TERMINATE, shadowOf(update).getResultCode());
		assertTrue(main.isFinishing());
		return alert;
	}

	@Test public void downloadWithoutFileSizeEndsApp() throws Exception {
		AppHost.startServer(new File("stubs/content"));
		// lang selects the content folder on the server; commit() makes it visible before
		// MainActivity reads it.
		prefs.edit().putString("lang", "de").commit(); // no content in German: 404 without File-Size
		AlertDialog alert = startEndsInServerErrorAlert(null);

		// An entry of the archive that can't be written (a folder stands at its name) ends it the same way, and no date is kept
		prefs.edit().putString("lang", "en").commit();
		// A folder named like an archive entry makes extraction fail.
		assertTrue(new File(app.getFilesDir(), "aide.html").mkdir());
		startEndsInServerErrorAlert(alert);
		// lastUpdate stays -1 because neither failed start completed.
		assertEquals(-1, prefs.getLong("lastUpdate", -1));
	}

	@Test public void failedUpdateCheckKeepsContent() throws Exception {
		AppHost.startServer(new File("stubs/content"));
		AppHost.firstStart();
		long lastUpdate = prefs.getLong("lastUpdate", -1);
		Activity[] main = new Activity[1];

		// Server down: the check ends at once
		AppHost.stopServer();
		// With no server the check fails at once; unlike a first start, it returns RESULT_OK and
		// keeps the content.
		UpdateActivity update = restart(main).get();
		AppHost.finishForResult(main[0], update);
		assertEquals(Activity.RESULT_OK, shadowOf(update).getResultCode());

		// A reply without the expected keys ends it the same way
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), AppHost.PORT), 0);
		server.createContext("/", exchange -> {
			exchange.sendResponseHeaders(200, 2);
			exchange.getResponseBody().write("{}".getBytes(StandardCharsets.UTF_8));
			exchange.close();
		});
		server.start();
		try {
			update = restart(main).get();
			AppHost.finishForResult(main[0], update);
			assertEquals(Activity.RESULT_OK, shadowOf(update).getResultCode());
		} finally {
			// AppHost.server is null here, so the @After method would not stop this server;
			// stop(0) frees the port at once.
			server.stop(0);
		}
		// Neither failed check changed the stored date or the trails.
		assertEquals(lastUpdate, prefs.getLong("lastUpdate", -1));
		assertEquals(2, trailCount());
	}

	@Test public void wrongChecksumIsRetried() throws Exception {
		// With wrongChecksums at 1, one response carries a wrong checksum; the app shows the
		// integrity toast, retries and completes.
		AppHost.startServer(new File("stubs/content")).wrongChecksums = 1;
		AppHost.firstStart();
		assertEquals(app.getString(R.string.file_integrity_error_message), ShadowToast.getTextOfLatestToast());
		assertTrue(prefs.getLong("lastUpdate", -1) > 0);
		assertEquals(2, trailCount());

		// A trail whose checksum stays wrong, after a few tries
		AppHost.server.wrongChecksums = Integer.MAX_VALUE;
		// Integer.MAX_VALUE keeps every response wrong, so the retries run out and the download
		// ends in the server error alert.
		downloadEndsInServerErrorAlert(Robolectric.buildActivity(SentierActivity.class,
				new android.content.Intent(app, SentierActivity.class).putExtra("idSentier", 1)).setup().get());
	}
}
