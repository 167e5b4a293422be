/*
 * Compatibility and layout helpers for views. Several of them branch on the SDK level, using the
 * newer API when present and the older one otherwise. setupViewReadyListener is the building block
 * for work that needs measured sizes, and enlargeTouchZone relies on it to read the child's
 * position only after layout. showLongToast keeps one short toast on screen by showing it again
 * from a CountDownTimer.
 */
package fr.velsara.climats.utils;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.CountDownTimer;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.widget.Toast;

public class ViewUtils {

	public interface ViewReadyListener {
		void viewReady(View view, int width, int height);
	}

	/**
	 * Calls the listener once, after the first layout pass that follows this call, with the view's
	 * size at that time.
	 */
	public static void setupViewReadyListener(final View view, final ViewReadyListener listener) {
		view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@SuppressWarnings("deprecation")
			@Override
			public void onGlobalLayout() {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					// The listener is removed before the callback runs, so it fires only once,
					// even if the callback triggers another layout.
					view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				} else {
					view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				}
				// The sizes are read at this moment, so a view laid out as GONE reports 0 by 0.
				listener.viewReady(view, view.getWidth(), view.getHeight());
			}
		});
	}

	/**
	 * A null drawable removes the background.
	 */
	@SuppressWarnings("deprecation")
	public static void setBackground(View view, Drawable drawable) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			view.setBackground(drawable);
		} else {
			view.setBackgroundDrawable(drawable);
		}
	}

	/**
	 * Setting a background replaces the view's padding by the drawable's; this keeps the current
	 * padding instead.
	 */
	public static void setBackgroundPreservingPadding(View view, Drawable drawable) {
		int left = view.getPaddingLeft();
		int top = view.getPaddingTop();
		int right = view.getPaddingRight();
		int bottom = view.getPaddingBottom();
		setBackground(view, drawable);
		view.setPadding(left, top, right, bottom);
	}

	/**
	 * alpha from 0 (transparent) to 1 (opaque).
	 */
	public static void setViewAlpha(View view, float alpha) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			view.setAlpha(alpha);
		} else {
			// Before Honeycomb, a zero-length AlphaAnimation from alpha to alpha, held by
			// setFillAfter, gives a lasting alpha. It changes only how the view is drawn.
			AlphaAnimation animation = new AlphaAnimation(alpha, alpha);
			animation.setDuration(0);
			animation.setFillAfter(true);
			view.startAnimation(animation);
		}
	}

	/**
	 * Makes touches within extraPixels around child reach child. The zone is computed from the
	 * positions after the parent's next layout; parent must be an ancestor of child.
	 */
	public static void enlargeTouchZone(final View parent, final View child, final int extraPixels) {
		setupViewReadyListener(parent, new ViewReadyListener() {
			@Override
			public void viewReady(View view, int width, int height) {
				// Starts as the child's own box in the child's coordinates, then
				// offsetDescendantRectToMyCoords moves it into the parent's coordinates.
				Rect delegateArea = new Rect(0, 0, child.getWidth(), child.getHeight());
				((ViewGroup) parent).offsetDescendantRectToMyCoords(child, delegateArea);
				// For example, a 40 by 40 child at (100, 200) with extraPixels 10 gives a zone
				// from (90, 190) to (150, 250).
				delegateArea.left -= extraPixels;
				delegateArea.top -= extraPixels;
				delegateArea.right += extraPixels;
				delegateArea.bottom += extraPixels;
				// A view holds only one TouchDelegate, so a second call on the same parent
				// replaces the first zone.
				parent.setTouchDelegate(new TouchDelegate(delegateArea, child));
			}
		});
	}

	/**
	 * Shows a toast for about durationMs milliseconds by showing it again every second until then.
	 */
	public static void showLongToast(Context context, String text, int durationMs) {
		final Toast toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
		toast.show();
		// For example, 5000 ms with a 1000 ms interval gives a tick about every second, each
		// showing the toast again, then onFinish cancels it.
		new CountDownTimer(durationMs, 1000) {
			@Override
			public void onTick(long millisUntilFinished) {
				toast.show();
			}

			@Override
			public void onFinish() {
				// Cancelling hides the toast at the deadline instead of letting its last short
				// display run on.
				toast.cancel();
			}
		}.start();
	}
}
