/*
 * Drives the trail screens under Robolectric on the stubs/content sample: the list, the
 * SentierActivity sheet, its slideshow and the two fullscreen activities a tap opens. The first
 * test reaches the list from the main screen and checks the blocs and the intent a tap starts. It
 * then calls AppHost.downloadSentier(1), and pauses and resumes the list so the bloc is drawn as
 * downloaded. The second test opens the sheet directly and moves the main looper clock to step the
 * slideshow. Small helpers read a view's text, its drawable resource id and its image Uri.
 */
package fr.velsara.climats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** Trail list, trail sheet and its slideshows, on the sample content. */
@RunWith(RobolectricTestRunner.class)
public class SentierScreensTest {

	@After public void stop() { AppHost.stopServer(); }

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private static int resId(ImageView v) {
		// Gives the resource id the drawable was created from, which is how the tests tell one
		// icon from another.
		return shadowOf(v.getDrawable()).getCreatedFromResId();
	}

	/** The Uri the image view was last given (setImageURI). */
	private static String imagePath(ImageView v) {
		// ImageView has no getter for its Uri, so the private mUri field is read by reflection;
		// null means the view holds no Uri.
		Object uri = ReflectionHelpers.getField(v, "mUri");
		return uri == null ? null : uri.toString();
	}

	@Test public void listMarksDownloadedTrailsAndOpensTheSheet() throws Exception {
		AppHost.startServer(new File("stubs/content"));
		MainActivity main = AppHost.firstStart().get();
		main.launchRandos(null);
		ActivityController<ListeSentiersActivity> list = AppHost.open(main);
		ViewGroup rows = list.get().findViewById(R.id.conteneurBlocsSentiers);
		// The sample has two trails, laid out as one row of two blocs; child 0 of a bloc is its
		// title and child 1 is its icon.
		assertEquals(1, rows.getChildCount());
		ViewGroup row = (ViewGroup) rows.getChildAt(0);
		assertEquals(2, row.getChildCount());
		ViewGroup bloc1 = (ViewGroup) row.getChildAt(0);
		assertEquals("The Climats of the Côte de Nuits", ((TextView) bloc1.getChildAt(0)).getText().toString());
		assertEquals("The Climats of the Côte de Beaune", ((TextView) ((ViewGroup) row.getChildAt(1)).getChildAt(0)).getText().toString());
		assertEquals(R.drawable.btn_bloc_sentier, resId((ImageView) bloc1.getChildAt(1)));

		// performClick returns true only when a click listener ran, so this also checks that the
		// bloc is clickable.
		assertTrue(bloc1.performClick());
		// Robolectric records the started intent without launching the activity, so the sheet is
		// checked here only through the intent's class and its idSentier extra.
		Intent open = shadowOf(list.get()).getNextStartedActivity();
		assertEquals(SentierActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(1, open.getIntExtra("idSentier", -1));

		// trail 1 downloaded from its sheet, then back to the list
		AppHost.downloadSentier(1);
		// The blocs are expected to be redrawn on resume, so the row and bloc views are looked up
		// again instead of reusing the old references.
		list.pause().resume();
		row = (ViewGroup) ((ViewGroup) list.get().findViewById(R.id.conteneurBlocsSentiers)).getChildAt(0);
		bloc1 = (ViewGroup) row.getChildAt(0);
		ViewGroup bloc2 = (ViewGroup) row.getChildAt(1);
		assertEquals(R.drawable.btn_bloc_sentier_downloaded, resId((ImageView) bloc1.getChildAt(1)));
		assertEquals(R.drawable.btn_bloc_sentier, resId((ImageView) bloc2.getChildAt(1)));
		// Only the downloaded trail's title takes the rouge_climats colour.
		int red = list.get().getResources().getColor(R.color.rouge_climats);
		assertEquals(red, ((TextView) bloc1.getChildAt(0)).getCurrentTextColor());
		assertNotEquals(red, ((TextView) bloc2.getChildAt(0)).getCurrentTextColor());
	}

	@Test public void sheetShowsTrailStagesAndSlideshows() throws Exception {
		AppHost.startServer(new File("stubs/content"));
		AppHost.firstStart();
		// The sheet is built straight from an intent with idSentier 1, without going through the
		// list.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SentierActivity.class).putExtra("idSentier", 1);
		SentierActivity sheet = Robolectric.buildActivity(SentierActivity.class, intent).setup().get();
		assertEquals("The Climats of the Côte de Nuits", text(sheet.getWindow().getDecorView(), R.id.titreSentier2));
		assertEquals("From Vougeot to Vosne-Romanée, through the grands crus.", text(sheet.getWindow().getDecorView(), R.id.descriptionSentier));
		assertEquals("2", text(sheet.getWindow().getDecorView(), R.id.nbEtapes));
		assertEquals("2h30", text(sheet.getWindow().getDecorView(), R.id.duree));
		assertEquals("6.0 km", text(sheet.getWindow().getDecorView(), R.id.distance));
		ViewGroup etapes = sheet.findViewById(R.id.listeEtapes);
		assertEquals(2, etapes.getChildCount());
		assertEquals("Etape 1", text(etapes.getChildAt(0), R.id.numEtape));
		assertEquals("The Clos de Vougeot", text(etapes.getChildAt(0), R.id.titreEtape));
		assertEquals("2.3km", text(etapes.getChildAt(0), R.id.distanceEtapeSuivante));
		assertEquals("Vosne-Romanée", text(etapes.getChildAt(1), R.id.titreEtape));
		// Stage 1 shows the distance to the next stage. The last stage has no next stage, so its
		// field is INVISIBLE, which keeps its space, rather than GONE.
		assertEquals(View.INVISIBLE, etapes.getChildAt(1).findViewById(R.id.distanceEtapeSuivante).getVisibility());

		// the slideshow cycles: photo 1, then photo 2 after the delay, then photo 1 again
		String files = sheet.getFilesDir().getPath() + "/";
		ImageView a = sheet.findViewById(R.id.diapoImgA);
		ImageView b = sheet.findViewById(R.id.diapoImgB);
		assertEquals(files + "sentier_1_photo_1.png", imagePath(a));
		// idleFor moves the main looper clock forward and runs every task due by then. After 3100
		// ms, view B holds photo 2. After 7200 ms in all, it holds photo 1 again, so with two
		// photos the show wraps round.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
		assertEquals(files + "sentier_1_photo_2.png", imagePath(b));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4100));
		assertEquals(files + "sentier_1_photo_1.png", imagePath(b));

		// a tap opens the fullscreen pager on the first image
		a.performClick();
		ActivityController<FullscreenSlideShowActivity> full = AppHost.open(sheet);
		assertEquals("The Climats of the Côte de Nuits", full.get().getTitle().toString());
		// The extra carries only the file names; the pager page adds the files folder in front, as
		// the next check shows.
		assertEquals(Arrays.asList("sentier_1_photo_1.png", "sentier_1_photo_2.png"), full.get().getIntent().getStringArrayListExtra("images"));
		ViewPager pager = full.get().findViewById(R.id.pager);
		ImageView page = (ImageView) full.get().getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.pager + ":" + pager.getCurrentItem()).getView();
		assertEquals(files + "sentier_1_photo_1.png", imagePath(page));

		// whose tap opens the image alone, which a tap closes
		page.performClick();
		// The page tap must start the single image activity on the same file.
		FullscreenImageActivity image = AppHost.<FullscreenImageActivity>open(full.get()).get();
		assertFalse(image.isFinishing());
		assertEquals(files + "sentier_1_photo_1.png", imagePath((ImageView) image.findViewById(R.id.fullscreenImage)));
		image.findViewById(R.id.fullscreenImage).performClick();
		assertTrue(image.isFinishing());

		// without a path it closes at once
		assertTrue(Robolectric.buildActivity(FullscreenImageActivity.class).setup().get().isFinishing());
	}
}
