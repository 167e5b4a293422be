/*
 * Extends the us.ba3.me MapView with two guards on camera moves and a small gesture classifier
 * over raw touch events. setLocationWithinBounds clamps the centre to the trail's bounds, and the
 * overridden setLocation3D caps the altitude on every move that goes through it. A one-finger
 * touch that stays within the system touch slop ends as a click. The first move beyond the slop,
 * or a second finger, turns the gesture into a touch, reported once. onTouchEvent returns true for
 * every event, so each gesture stays with this view from down to up.
 */
package fr.velsara.climats.map;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import us.ba3.me.CoordinateBounds;
import us.ba3.me.Location;
import us.ba3.me.Location3D;
import us.ba3.me.MapView;
import us.ba3.me.ReadyListener;

/**
 * The map of a trail: keeps the camera inside the trail's bounds and below a maximum altitude,
 * and tells its MapListener about taps, touches, altitude changes and when the map is fully
 * ready.
 */
public class CustomMap extends MapView {

	public interface MapListener {
		/** Called once, on a background thread, after the engine's ready listeners have run. */
		void onMapFullyReady();
		/** A tap on the map (a touch that did not move). */
		void onClickMap();
		/** A touch that moves or pinches the map. */
		void onTouchMap();
		void onAltitudeChange();
	}

	private MapListener mapListener;
	private CoordinateBounds bounds;
	/**
	 * 0 means no cap: setLocation3D clamps only when this value is positive.
	 */
	private int maxAltitude = 0;

	/**
	 * Distance in pixels a finger may drift before a touch counts as a move, already scaled to the
	 * screen density.
	 */
	private final int touchSlop;
	private float downX, downY;
	/**
	 * Reset on each ACTION_DOWN. Once it is true, onTouchMap is not sent again until the next
	 * gesture.
	 */
	private boolean touchMoved = false;


	public CustomMap(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

		addReadyListener(new ReadyListener() {
			@Override
			public void engineReady(MapView map) {
				// Posted so that it runs after every ready listener, the activity's included
				post(new Runnable() {
					@Override
					public void run() {
						// A new thread is started for each ready event, so onMapFullyReady runs
						// off the UI thread and must not change views directly.
						new Thread(new Runnable() {
							@Override
							public void run() {
								if (mapListener != null) {
									mapListener.onMapFullyReady();
								}
							}
						}).start();
					}
				});
			}
		});
	}


	public void setMapListener(MapListener mapListener) {
		this.mapListener = mapListener;
	}


	public void setBounds(double west, double east, double north, double south) {
		// The south-west corner becomes min and the north-east corner max, which is what
		// setLocationWithinBounds clamps against. For example, west 4.8, east 5.0, north 47.3 and
		// south 47.1 give min (47.1, 4.8) and max (47.3, 5.0).
		this.bounds = new CoordinateBounds(new Location(south, west), new Location(north, east));
	}


	/** Lowers the camera at once if it is above the new maximum. */
	public void setMaxAltitude(int maxAltitude) {
		this.maxAltitude = maxAltitude;
		Location3D current = getLocation3D();
		// Passing the current position back to setLocation3D lets its clamp do the lowering, with
		// a duration of 0 so there is no animation.
		if (current.altitude > maxAltitude) {
			setLocation3D(current, 0);
		}
	}


	public int getMaxAltitude() {
		return maxAltitude;
	}


	/** Centres the map on the location, brought back inside the bounds, at the current altitude. */
	public void setLocationWithinBounds(Location location) {
		double latitude = location.latitude;
		double longitude = location.longitude;
		if (bounds != null) {
			// Each coordinate is clamped on its own. For example, a latitude of 47.5 with a max of
			// 47.3 becomes 47.3, while a point inside the bounds is unchanged.
			latitude = Math.max(bounds.min.latitude, Math.min(bounds.max.latitude, latitude));
			longitude = Math.max(bounds.min.longitude, Math.min(bounds.max.longitude, longitude));
		}
		// Keeping the current altitude changes only the centre; 0.5 is passed as the animation
		// duration.
		setLocation3D(new Location3D(latitude, longitude, getAltitude()), 0.5);
	}


	/** Keeps the altitude at or below the maximum (once one is set) and reports altitude changes. */
	@Override
	public void setLocation3D(Location3D location, double animationDuration) {
		// Read before the move so that a change can be detected after super has applied it.
		double oldAltitude = getAltitude();
		if (maxAltitude > 0 && location.altitude > maxAltitude) {
			location = new Location3D(location.latitude, location.longitude, maxAltitude);
		}
		super.setLocation3D(location, animationDuration);

		if (getAltitude() != oldAltitude && mapListener != null) {
			mapListener.onAltitudeChange();
		}
	}


	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				downX = event.getX();
				downY = event.getY();
				touchMoved = false;
				break;

			case MotionEvent.ACTION_MOVE:
				// For example, with a slop of 16 px, a drift of 20 px in X turns the touch into a
				// move, while 10 px does not.
				if (!touchMoved && (Math.abs(event.getX() - downX) > touchSlop || Math.abs(event.getY() - downY) > touchSlop)) {
					touchMoved();
				}
				break;

			case MotionEvent.ACTION_POINTER_DOWN:
				// A second finger means a pinch, which is never a click, even if nothing has moved
				// yet.
				if (!touchMoved) {
					touchMoved();
				}
				break;

			case MotionEvent.ACTION_UP:
				// After a move or a pinch the lift is ignored, so a drag is never also reported as
				// a click.
				if (!touchMoved && mapListener != null) {
					mapListener.onClickMap();
				}
				break;
		}

		return true;
	}


	private void touchMoved() {
		touchMoved = true;
		if (mapListener != null) {
			mapListener.onTouchMap();
		}
	}

}
