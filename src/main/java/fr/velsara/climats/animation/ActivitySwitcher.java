/*
 * Plays a horizontal slide-in on a container. The two public entry points only choose the start
 * offset, one screen width to the left or to the right, and both hand off to one private method.
 * That method builds a decelerating translation that ends at the content's resting position. The
 * caller's listener fires from the animation's end callback, so follow-up work can wait until the
 * slide is over.
 */
package fr.velsara.climats.animation;

import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;

/**
 * Slides an activity's content in across the whole screen width. The listener is told when the
 * animation has ended.
 */
public class ActivitySwitcher {

	/**
	 * In milliseconds, as Animation.setDuration expects.
	 */
	private static final long ANIMATION_DURATION = 400;

	public interface AnimationFinishedListener {
		void onAnimationFinished();
	}

	/**
	 * The content enters from the left edge and moves right into place.
	 */
	public static void animationIn_leftRight(ViewGroup container, WindowManager windowManager, AnimationFinishedListener listener) {
		// A negative offset of one full width starts the content just off the left edge. For
		// example, a 1080-px-wide screen gives -1080.
		animationIn(container, -getScreenWidth(windowManager), listener);
	}

	/**
	 * The content enters from the right edge and moves left into place.
	 */
	public static void animationIn_rightLeft(ViewGroup container, WindowManager windowManager, AnimationFinishedListener listener) {
		animationIn(container, getScreenWidth(windowManager), listener);
	}

	private static void animationIn(ViewGroup container, int fromX, final AnimationFinishedListener listener) {
		// Only X moves, from fromX to 0, while Y stays at 0. The content therefore ends exactly
		// where its layout placed it.
		Animation animation = new TranslateAnimation(fromX, 0, 0, 0);
		animation.setDuration(ANIMATION_DURATION);
		animation.setInterpolator(new DecelerateInterpolator());
		animation.setAnimationListener(new Animation.AnimationListener() {
			@Override public void onAnimationStart(Animation animation) {}
			@Override public void onAnimationRepeat(Animation animation) {}
			@Override public void onAnimationEnd(Animation animation) {
				// listener is used without a null check, so callers must always pass one.
				listener.onAnimationFinished();
			}
		});
		container.startAnimation(animation);
	}

	private static int getScreenWidth(WindowManager windowManager) {
		DisplayMetrics metrics = new DisplayMetrics();
		// widthPixels is read from the default display at each call, so it follows the current
		// orientation.
		windowManager.getDefaultDisplay().getMetrics(metrics);
		return metrics.widthPixels;
	}
}
