package fr.velsara.climats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.view.View;

import fr.velsara.climats.models.ModeleSentiers;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ContentJobsTest {

	@After public void stop() { AppHost.stopServer(); }

	@Test public void downloadsTrail() throws Exception {
		AppHost.startServer(new File("stubs/content"));
		AppHost.firstStart();
		SentierActivity sheet = AppHost.downloadSentier(1).get();
		SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("app", 0);
		assertEquals("1", prefs.getString("sentiersDownloaded", ""));
		assertEquals(View.VISIBLE, sheet.findViewById(R.id.btnLaunchSentier).getVisibility());
		assertTrue(new File(RuntimeEnvironment.getApplication().getFilesDir(), "sentier_1.mbtiles").exists());
	}
}
