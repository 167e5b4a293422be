/*
 * Runs the app to the help screen, taps report a problem, and checks that an event hit with the
 * expected action, category and label is produced. Dry run keeps hits local, and hits() gathers
 * them from the log so they can be matched as text.
 */
package fr.velsara.climats;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

	@After public void stop() { AppHost.stopServer(); }

	/** The analytics library's dry run logs each hit its tracker would send, instead of sending it. */
	private static String hits() {
		StringBuilder b = new StringBuilder();
		for (ShadowLog.LogItem l : ShadowLog.getLogsForTag("GAv4")) if (l.msg.startsWith("Dry run enabled.")) b.append(l.msg).append('\n');
		return b.toString();
	}

	@Test public void reportEventReachesTracker() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
		// Set before the app is started, so the app's first hit is already produced in dry run.
		GoogleAnalytics.getInstance(app).setDryRun(true);
		AppHost.startServer(new File("stubs/content"));
		MainActivity main = AppHost.firstStart().get();
		main.getActionBar().getCustomView().findViewById(R.id.btnAide).performClick();
		AppHost.<AideActivity>open(main).get().clickSignaler(null);
		// The hit may appear only after later looper passes, so the host is stepped until the log
		// holds one.
		AppHost.runUntil(() -> !hits().isEmpty());
		// The gathered hits are the failure message; (?s) lets .* span the newlines that join
		// several hits.
		assertTrue(hits(), hits().matches("(?s).*ea=Signaler un problème, ec=Aide, el=Signaler un problème, .*t=event, tid=UA-00000000-0.*"));
	}
}
