/*
 * Checks the home screen's entry points after a full first start against the ContentServer: which
 * activity or chooser each button starts, the HTML the help and settings screens load, and the
 * mail chooser behind their report action. Started intents are read from the shadow of the
 * activity that launched them.
 */
package fr.velsara.climats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.view.Menu;
import android.webkit.WebView;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

/** The home screen's buttons, help, legal notice and "report a problem". */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
	private MainActivity main;

	/**
	 * Runs before every test, so each one starts from a completed first download with its own
	 * server.
	 */
	@Before public void start() throws Exception {
		AppHost.startServer(new File("stubs/content"));
		main = AppHost.firstStart().get();
	}

	@After public void stop() { AppHost.stopServer(); }

	private static String page(Activity a) {
		// Reads the HTML last passed to loadDataWithBaseURL on the screen's webView; if no such
		// call happened, the lookup returns null and .data throws.
		return shadowOf((WebView) a.findViewById(R.id.webView)).getLastLoadDataWithBaseURL().data;
	}

	@Test public void buttonsOpenPresentationAndTrails() {
		main.findViewById(R.id.btnPresentation).performClick();
		// getNextStartedActivity consumes the intent, so the next assertion sees only the trail
		// list's start.
		assertEquals(PresentationActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		main.findViewById(R.id.btnRandos).performClick();
		assertEquals(ListeSentiersActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test public void shareOpensChooserWithShareText() {
		main.findViewById(R.id.btnShare).performClick();
		Intent chooser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals(main.getString(R.string.share_dialog_title), chooser.getStringExtra(Intent.EXTRA_TITLE));
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals(main.getString(R.string.share_default_message), share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test public void helpButtonShowsAideAndReportOpensMailChooser() {
		main.getActionBar().getCustomView().findViewById(R.id.btnAide).performClick();
		AideActivity aide = AppHost.<AideActivity>open(main).get();
		assertTrue(page(aide).contains("Pick a trail, download it"));
		aide.clickSignaler(null);
		assertMailChooser(aide);
	}

	@Test public void menuOpensParamsWithLegalNoticeAndCredits() {
		Menu menu = new RoboMenu(main);
		// Filling a RoboMenu through onCreateOptionsMenu makes findItem return the settings item
		// that onOptionsItemSelected acts on.
		main.onCreateOptionsMenu(menu);
		main.onOptionsItemSelected(menu.findItem(R.id.action_params));
		ParamsActivity params = AppHost.<ParamsActivity>open(main).get();
		String html = page(params);
		assertTrue(html.contains("<h1>Mentions légales</h1><p>Sample content served"));
		assertTrue(html.contains("<h1>Crédits</h1><p>Images and sounds"));
		params.clickSignaler(null);
		assertMailChooser(params);
	}

	private static void assertMailChooser(Activity from) {
		Intent chooser = shadowOf(from).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		// For a mailto: URI the scheme-specific part is the address, compared with the
		// signaler_email resource.
		assertEquals(from.getString(R.string.signaler_email), mail.getData().getSchemeSpecificPart());
		String body = mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
		// The body is the failure message; the check expects a device information section that
		// names the build model Robolectric reports.
		assertTrue(body, body.contains("DEVICE INFORMATION\n") && body.contains("os.Build.MODEL : " + Build.MODEL + "\n"));
	}
}
