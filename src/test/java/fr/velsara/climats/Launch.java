/*
 * Runs the app end to end in one test: a content server is started from the stubs/content folder,
 * and MainActivity is brought up through the first-run path. Every visible non-empty text on its
 * window is printed, and the window is rendered into target/home.png. The server is stopped in a
 * finally block, so a failed launch or a failed write still shuts it down.
 */
package fr.velsara.climats;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start on this machine (README: mvn -B test -Dtest=Launch): starts the content server
 * stand-in, launches MainActivity under Robolectric, runs the first-run download, then prints
 * what the home screen shows and saves a screenshot as target/home.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

	@Test public void start() throws Exception {
		AppHost.startServer(new File("stubs/content"));
		try {
			MainActivity main = AppHost.firstStart().get();
			View screen = main.getWindow().getDecorView();
			System.out.println("Home screen:");
			print(screen);
			// The bitmap takes the decor view's laid-out size, and NATIVE graphics mode lets draw
			// paint real pixels into it.
			Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
			screen.draw(new Canvas(shot));
			try (FileOutputStream out = new FileOutputStream("target/home.png")) {
				shot.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("Screenshot: target/home.png");
		} finally {
			AppHost.stopServer();
		}
	}

	/**
	 * Walks the view tree depth first and prints each non-empty TextView text with a two-space
	 * indent. A view that is not VISIBLE is skipped together with all its children, so hidden
	 * panels add nothing.
	 */
	private static void print(View v) {
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) System.out.println("  " + ((TextView) v).getText());
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
	}
}
