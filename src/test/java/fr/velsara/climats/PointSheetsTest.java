/*
 * Opens stage and point sheets directly by intent on trail 1's downloaded content and checks their
 * texts, HTML, images, sound controls and locate action. The shadow's create listener collects
 * every MediaPlayer the app creates into players, so tests can index them in creation order.
 * sounds(10000) makes each sound 10 s long, and the seek and end-of-sound timings depend on that
 * length.
 */
package fr.velsara.climats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import fr.velsara.climats.map.ProximityHandler;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** Stage sheet (EtapeActivity with its SoundPlayer) and point sheet (NodeActivity), on the sample content. */
@RunWith(RobolectricTestRunner.class)
public class PointSheetsTest {
	/**
	 * Filled in creation order by the create listener: index 0 is the first sheet's player, and
	 * index 1 the next one created.
	 */
	private final List<MediaPlayer> players = new ArrayList<>();

	@Before public void content() throws Exception {
		// the host's part: every sound file the app opens is a 10 s sound
		AppHost.sounds(10000);
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		AppHost.startServer(new File("stubs/content"));
		AppHost.firstStart();
		AppHost.downloadSentier(1);
	}

	@After public void stop() { AppHost.stopServer(); }

	private static <T extends AbstractSlideShowActivity> ActivityController<T> sheet(Class<T> c, int id, boolean autoPlay) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), c).putExtra("id", id);
		if (autoPlay) intent.putExtra("autoPlay", true);
		// setup() takes the sheet up to resumed, so its player is already prepared, or started
		// when autoPlay is set, by the time the test reads it.
		return Robolectric.buildActivity(c, intent).setup();
	}

	private static String html(AbstractSlideShowActivity a) {
		ShadowWebView.LoadDataWithBaseURL d = shadowOf((WebView) a.findViewById(R.id.webView)).getLastLoadDataWithBaseURL();
		// Returns null when the web view was never given data, as for sheets without a page.
		return d == null ? null : d.data;
	}

	private static int icon(EtapeActivity a) {
		// The resource id the play button's drawable was created from, which tells the play icon
		// from the pause icon.
		return shadowOf(((ImageView) a.findViewById(R.id.btnPlayAudio)).getDrawable()).getCreatedFromResId();
	}

	private static void touch(View v, int action, float x) {
		long t = SystemClock.uptimeMillis();
		// Only x varies and y stays 0; the event is recycled after dispatch because
		// MotionEvent.obtain takes it from a pool.
		MotionEvent e = MotionEvent.obtain(t, t, action, x, 0, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	@Test public void stageSheetPlaysPausesAndSeeksItsSound() {
		ActivityController<EtapeActivity> controller = sheet(EtapeActivity.class, 101, false);
		EtapeActivity etape = controller.get();
		assertEquals("Etape 1", ((TextView) etape.findViewById(R.id.numEtape)).getText().toString());
		assertEquals("The Clos de Vougeot", ((TextView) etape.findViewById(R.id.titreEtape)).getText().toString());
		assertTrue(html(etape).contains("<div class='gris-fonce'><p>Welcome to the <span class=\"strong\">The Clos de Vougeot</span> stage."));
		// Opening the sheet without autoplay already creates and prepares one player.
		assertEquals(1, players.size());
		MediaPlayer mp = players.get(0);
		ShadowMediaPlayer player = shadowOf(mp);
		assertEquals(State.PREPARED, player.getState());

		View play = etape.findViewById(R.id.btnPlayAudio);
		play.performClick();
		assertEquals(State.STARTED, player.getState());
		assertEquals(R.drawable.btn_pause_audio_etape, icon(etape));
		play.performClick();
		assertEquals(State.PAUSED, player.getState());
		assertEquals(R.drawable.btn_play_audio_etape, icon(etape));
		play.performClick();
		assertEquals(State.STARTED, player.getState());

		// dragging the position button to the bar's middle pauses, seeks to half the sound, then plays on
		ImageView btn = etape.findViewById(R.id.btnPositionAudio);
		int bar = etape.findViewById(R.id.barreLectureAudio).getWidth();
		assertTrue(bar > 0);
		touch(btn, MotionEvent.ACTION_DOWN, 0);
		assertEquals(State.PAUSED, player.getState());
		touch(btn, MotionEvent.ACTION_MOVE, bar / 2);
		// The filled part of the bar follows the finger: at bar / 2, its width is bar / 2 pixels.
		assertEquals(bar / 2, etape.findViewById(R.id.fondBarreLectureAudio).getLayoutParams().width);
		shadowOf(Looper.getMainLooper()).idle();
		// Half of the 10000 ms sound is 5000 ms, within 1 ms; the main looper is idled first so
		// that the seek takes effect.
		assertEquals(5000, mp.getCurrentPosition(), 1);
		touch(btn, MotionEvent.ACTION_UP, bar / 2);
		assertEquals(State.STARTED, player.getState());

		// the sheet closes at the end of the sound
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4000));
		assertFalse(etape.isFinishing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		assertTrue(etape.isFinishing());
		controller.pause().stop().destroy();
	}

	@Test public void stageSheetAutoplaysAndLocatesThePoint() {
		ActivityController<EtapeActivity> etape = sheet(EtapeActivity.class, 101, true);
		assertEquals(State.STARTED, shadowOf(players.get(0)).getState());
		etape.get().clickLocatePoint(null);
		// Locating sets RESULT_NEED_LOCATION, stores stage 101 in MapActivity.pointToLocate and
		// finishes the sheet.
		assertEquals(ListeActivity.RESULT_NEED_LOCATION, shadowOf(etape.get()).getResultCode());
		assertEquals(101, MapActivity.pointToLocate.getId());
		assertTrue(etape.get().isFinishing());
		etape.pause().stop().destroy();

		// a stage without sound hides the player, even when autoplay is asked
		ActivityController<EtapeActivity> silent = sheet(EtapeActivity.class, 102, true);
		assertEquals("Vosne-Romanée", ((TextView) silent.get().findViewById(R.id.titreEtape)).getText().toString());
		assertEquals(View.GONE, silent.get().findViewById(R.id.audioPlayer).getVisibility());
		// Still one player in the list: stage 102 created none.
		assertEquals(1, players.size());
		silent.pause().stop().destroy();

		// A direction sound pauses the stage's sound until it ends; the sheet closed meanwhile plays nothing more
		etape = sheet(EtapeActivity.class, 101, true);
		// This sheet's player is at index 1, because stage 102 created none.
		MediaPlayer mp = players.get(1);
		// The static flag is set by hand here; the test waits until the sheet has paused its
		// player.
		ProximityHandler.playingSonDirection = true;
		AppHost.runUntil(() -> shadowOf(mp).getState() == State.PAUSED);
		etape.pause().stop().destroy();
		ProximityHandler.playingSonDirection = false;
		// The flag is cleared and 300 ms pass; the player is at END because the sheet was
		// destroyed before the flag cleared.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		assertEquals(State.END, shadowOf(mp).getState());

		// Its sound file gone, the play button tells of the error
		assertTrue(new File(RuntimeEnvironment.getApplication().getFilesDir(), "etape_101.wav").delete());
		sheet(EtapeActivity.class, 101, false).get().findViewById(R.id.btnPlayAudio).performClick();
		assertEquals("Erreur lors de la lecture du fichier audio.", ShadowToast.getTextOfLatestToast());
	}

	@Test public void pointSheetsOfEachType() {
		// interest point, service, climat, direction
		int[] ids = {111, 121, 131, 141};
		String[] titles = {"Château du Clos de Vougeot", "Vougeot wine cellar", "Clos de Vougeot", "Grands Crus crossroads"};
		String[] html = {"<p><span class=\"strong\">Château du Clos de Vougeot</span>: a place to discover", null, "<p>The <span class='em'>Clos de Vougeot</span> climat", null};
		for (int i = 0; i < ids.length; i++) {
			NodeActivity node = sheet(NodeActivity.class, ids[i], false).get();
			assertEquals(titles[i], ((TextView) node.findViewById(R.id.titreNoeud)).getText().toString());
			if (html[i] == null) assertNull(html(node));
			else assertTrue(html(node), html(node).contains(html[i]));
			// the samples give images to the points that have a page only
			int diapo = html[i] == null ? View.GONE : View.VISIBLE;
			assertEquals(diapo, node.findViewById(R.id.diapoNoeud).getVisibility());
			assertEquals(diapo, node.findViewById(R.id.loupe).getVisibility());

			node.clickLocateNode(null);
			assertEquals(ListeActivity.RESULT_NEED_LOCATION, shadowOf(node).getResultCode());
			// Each point's locate action sets pointToLocate to its own id, replacing the value
			// from the previous pass of the loop.
			assertEquals(ids[i], MapActivity.pointToLocate.getId());
			assertTrue(node.isFinishing());
		}
	}
}
