/*
 * Checks the home screen's first start and the application's font setup. The action bar must show
 * the title, the help button and only the language button that differs from the JVM's language,
 * and the first start must go on to UpdateActivity. The system typefaces must point at the bundled
 * StRyde fonts.
 */
package fr.velsara.climats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Typeface;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test public void firstStartShowsActionBarAndOpensUpdate() {
		// setup() runs create through resume, so the custom action bar view exists and the start
		// of UpdateActivity is already recorded.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		View bar = activity.getActionBar().getCustomView();
		assertEquals(activity.getString(R.string.title_activity_main), ((TextView) bar.findViewById(R.id.actionbar_title)).getText().toString());
		assertEquals(View.VISIBLE, bar.findViewById(R.id.btnAide).getVisibility());
		// The JVM's language is English here: only the French button is offered.
		assertEquals(View.VISIBLE, bar.findViewById(R.id.btnLangueFR).getVisibility());
		assertEquals(View.GONE, bar.findViewById(R.id.btnLangueEN).getVisibility());
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(UpdateActivity.class.getName(), next.getComponent().getClassName());
	}

	@Test public void applicationStartOverridesFonts() {
		// CustomApplication.onCreate has run: the system typefaces are the bundled fonts.
		assertEquals("fonts/StRydeRegular.otf", shadowOf(Typeface.DEFAULT).getFontDescription().getFamilyName());
		assertEquals("fonts/StRyde-Bold.otf", shadowOf(Typeface.DEFAULT_BOLD).getFontDescription().getFamilyName());
		assertEquals("fonts/StRyde-Italic.otf", shadowOf(Typeface.MONOSPACE).getFontDescription().getFamilyName());
		// A plain TextView of the home screen draws with the font set for SANS_SERIF
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals("fonts/StRydeRegular.otf", shadowOf(Typeface.SANS_SERIF).getFontDescription().getFamilyName());
		// assertSame shows that btnShare uses the SANS_SERIF object itself.
		assertSame(Typeface.SANS_SERIF, ((TextView) activity.findViewById(R.id.btnShare)).getTypeface());
	}
}
