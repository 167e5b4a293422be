/*
 * Draws a stroked arc whose sweep in degrees comes from setProgress. init gives the paint its
 * colour and a stroke width converted from dp once, at construction. onDraw recomputes the largest
 * square that fits inside the padding on every draw, so padding or size changes need no extra
 * call. setProgress invalidates, so the next frame shows the new value.
 */
package fr.velsara.climats.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import fr.velsara.climats.R;
import fr.velsara.climats.utils.DeviceUtils;

/**
 * A circular progress indicator: an arc starting at the top and running clockwise over as many
 * degrees as the progress (0 to 360), centred in the view.
 */
public class ProgressWheel extends View {

	private static final int STROKE_WIDTH_DP = 6;

	private int progress = 0;
	private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF arcBounds = new RectF();

	public ProgressWheel(Context context) {
		super(context);
		init();
	}

	public ProgressWheel(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public ProgressWheel(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		arcPaint.setColor(getResources().getColor(R.color.rouge_climats));
		arcPaint.setStyle(Paint.Style.STROKE);
		arcPaint.setStrokeWidth(DeviceUtils.convertDpsToPixels(getContext(), STROKE_WIDTH_DP));
	}

	/**
	 * @param degrees the arc's length, from 0 (empty) to 360 (full circle)
	 */
	public void setProgress(int degrees) {
		this.progress = degrees;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The stroke is centred on the arc's path, so the circle shrinks by half a stroke on each
		// side to stay inside the content area; e.g. a 12 px stroke in a 200×100 view with no
		// padding gives diameter 100-12=88, left (200-88)/2=56, top (100-88)/2=6.
		float halfStroke = arcPaint.getStrokeWidth() / 2f;
		int width = getWidth() - getPaddingLeft() - getPaddingRight();
		int height = getHeight() - getPaddingTop() - getPaddingBottom();
		float diameter = Math.min(width, height) - 2 * halfStroke;
		float left = getPaddingLeft() + (width - diameter) / 2f;
		float top = getPaddingTop() + (height - diameter) / 2f;
		arcBounds.set(left, top, left + diameter, top + diameter);
		// -90 puts the start at the top, a positive sweep runs clockwise, and useCenter false
		// draws only the rim with no wedge to the centre.
		canvas.drawArc(arcBounds, -90, progress, false, arcPaint);
	}
}
