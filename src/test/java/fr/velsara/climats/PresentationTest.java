/*
 * Walks the presentation screen under Robolectric, on the content AppHost.startServer is given:
 * the main screen's button opens PresentationActivity, whose summary list at pager page 0 leads to
 * the slide, map and video pages. Every page change is followed by settle, because the pager's
 * smooth scroll only advances when computeScroll is called. assertDots checks the navigation bar
 * after each move. Back from any page returns to the summary, and back there finishes the
 * activity.
 */
package fr.velsara.climats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import fr.velsara.climats.fragments.CartePresentationFragment;
import fr.velsara.climats.fragments.SlidePresentationFragment;
import fr.velsara.climats.fragments.VideoFragment;

import java.io.File;
import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * At 1000dp tall, the ListView has room to build a child view for every row, since it only creates
 * views for rows that fit on screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class PresentationTest {
	private PresentationActivity presentation;

	@After public void stop() { AppHost.stopServer(); }

	@Test public void summaryOpensSlidesAndBackReturns() throws Exception {
		AppHost.startServer(new File("stubs/content"));
		MainActivity main = AppHost.firstStart().get();
		main.findViewById(R.id.btnPresentation).performClick();
		presentation = AppHost.<PresentationActivity>open(main).get();
		AppHost.step();

		ListView list = (ListView) presentation.findViewById(R.id.listView);
		String[] titles = {"1 - The Climats", "2 - Carte", "3 - Video"};
		// Child i + 1 holds title i, read as its numPage and titre texts joined end to end.
		for (int i = 0; i < 3; i++) assertEquals(titles[i], text(list.getChildAt(i + 1), R.id.numPage) + text(list.getChildAt(i + 1), R.id.titre));

		// Row 1 lands on pager page 1, because page 0 is the summary itself, where the dots are
		// hidden.
		list.getChildAt(1).performClick();
		SlidePresentationFragment slide = (SlidePresentationFragment) page(1);
		assertEquals("The Climats", text(slide.getView(), R.id.titre));
		assertTrue(html(slide).contains("<p>Each <span class=\"strong\">climat</span> is"));
		assertDots(1);

		// Back on a slide goes to the summary page instead of closing the activity.
		presentation.onBackPressed();
		settle();
		assertDots(0);
		list.getChildAt(2).performClick();
		assertTrue(page(2) instanceof CartePresentationFragment);
		assertDots(2);

		((ViewPager) presentation.findViewById(R.id.pager)).setCurrentItem(3, true);
		settle();
		assertDots(3);
		Fragment video = page(3);
		VideoFragment player = (VideoFragment) video.getChildFragmentManager().findFragmentByTag("videoM7lc1UVf-VE");
		assertEquals("M7lc1UVf-VE", player.getPlayer().getCuedVideoId());
		assertEquals("Video", text(video.getView(), R.id.titre));
		assertTrue(html(video).contains("on video.</p><p>Enjoy"));

		presentation.onBackPressed();
		settle();
		assertDots(0);
		assertFalse(presentation.isFinishing());
		presentation.onBackPressed();
		assertTrue(presentation.isFinishing());
	}

	/** Runs a second of frames, which Robolectric does not draw: the pager's scroll goes on in computeScroll. */
	private void settle() {
		// Sixty passes of 16 ms make about one second of 60 Hz frames; a scroll that lasts longer
		// would leave the pager short of the item that page() asserts.
		for (int i = 0; i < 60; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
			presentation.findViewById(R.id.pager).computeScroll();
		}
	}

	private Fragment page(int i) {
		settle();
		assertEquals(i, ((ViewPager) presentation.findViewById(R.id.pager)).getCurrentItem());
		// This is the tag FragmentPagerAdapter gives its pages: "android:switcher:", the pager id,
		// ":" and the position.
		return presentation.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + i);
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	private static String html(Fragment slide) {
		return shadowOf((WebView) slide.getView().findViewById(R.id.webView)).getLastLoadDataWithBaseURL().data;
	}

	/** The navigation bar shows only on slides, with the page's dot checked. */
	private void assertDots(int page) {
		ViewGroup dots = (ViewGroup) presentation.findViewById(R.id.navigation);
		assertEquals(page == 0 ? View.GONE : View.VISIBLE, dots.getVisibility());
		// There is one dot per pager page, the summary included, so dot 0 is the checked one while
		// the bar is gone.
		assertEquals(4, dots.getChildCount());
		for (int i = 0; i < 4; i++) {
			int res = shadowOf(((ImageView) dots.getChildAt(i)).getDrawable()).getCreatedFromResId();
			assertEquals("dot " + i, i == page ? R.drawable.dot_checked : R.drawable.dot_unchecked, res);
		}
	}
}
