/*
 * Draws a 270-degree dial for a value between a minimum and a maximum, and lets a drag set that
 * value. onDraw turns currentValue into an angle through valueDegree, then paints a track, a
 * filled arc up to that angle and a knob at its end. onTouchEvent passes each touch point to
 * moveTo, which turns the point's angle round the view centre back into a value. setCurrentValue
 * is the one place that clamps and stores the value, for the setters and for drags alike. Only
 * drags and the lift reach the listener.
 */
package com.FenveNor.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * 温度转盘: a dial whose arc runs clockwise from the lower left (135 degrees) over 270 degrees to
 * the lower right; the filled part and the knob show the current value between the minimum and
 * the maximum. Dragging a finger round the dial sets the value under it: the listener hears each
 * change with isUp false, and once more with isUp true when the finger lifts.
 */
public class RotatView extends View {

	/** Angle of the minimum value (0 degrees: 3 o'clock, clockwise). */
	private static final float START_ANGLE = 135f;
	/**
	 * Length of the dial in degrees; the 90 degrees left over form the gap at the bottom, from 45
	 * to 135, centred on 6 o'clock.
	 */
	private static final float SWEEP_ANGLE = 270f;

	/** true while the side menu is open: the dial then ignores touches. */
	public boolean isOpen;
	/** Power state of the air conditioner: on draws the arc in colour, off in grey. */
	public boolean isON;

	private int minValue = 0;
	private int maxValue = 100;
	/**
	 * setCurrentValue keeps it between minValue and maxValue; if minValue exceeds maxValue, it
	 * ends at maxValue.
	 */
	private int currentValue = 0;
	/**
	 * Set on ACTION_DOWN, so MOVE and UP are only acted on for a drag this view started, and the
	 * lift is reported once.
	 */
	private boolean isTouching;
	private OnDegreeChangeListener degreeChangeListener;

	private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint valuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint knobPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * Bounding square of both arcs, reused by every onDraw so that drawing allocates nothing.
	 */
	private final RectF oval = new RectF();

	public interface OnDegreeChangeListener {
		/**
		 * @param degree
		 *            the dial angle of the value, 0 (minimum) to 270 (maximum)
		 * @param isUp
		 *            true when the finger has lifted
		 */
		void degreeChange(float degree, boolean isUp);
	}

	public RotatView(Context context) {
		super(context);
		init();
	}

	public RotatView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		ringPaint.setStyle(Paint.Style.STROKE);
		ringPaint.setStrokeCap(Paint.Cap.ROUND);
		ringPaint.setColor(0x55FFFFFF);
		valuePaint.setStyle(Paint.Style.STROKE);
		// Round caps give both arcs rounded ends; the stroke widths are set in onDraw because they
		// depend on the view size.
		valuePaint.setStrokeCap(Paint.Cap.ROUND);
		knobPaint.setStyle(Paint.Style.FILL);
		knobPaint.setColor(Color.WHITE);
	}

	public void setDegreeChangeListener(OnDegreeChangeListener listener) {
		this.degreeChangeListener = listener;
	}

	public void setMinValue(int minValue) {
		this.minValue = minValue;
		// Puts the current value back into the new range and redraws; the listener is not called.
		setCurrentValue(currentValue);
	}

	public void setMaxValue(int maxValue) {
		this.maxValue = maxValue;
		setCurrentValue(currentValue);
	}

	/** Sets the value (kept within min..max) without telling the listener. */
	public void setCurrentValue(int value) {
		if (value < minValue) {
			value = minValue;
		}
		if (value > maxValue) {
			value = maxValue;
		}
		currentValue = value;
		invalidate();
	}

	public int getCurrentValue() {
		return currentValue;
	}

	/** Dial angle of the current value, 0..270. */
	private float valueDegree() {
		// An empty or inverted range would divide by zero or give a negative sweep, so the dial
		// then shows no fill.
		if (maxValue <= minValue) {
			return 0;
		}
		// Linear map, e.g. min 16, max 30 and value 23 give 270 * 7 / 14 = 135 degrees, half way
		// round.
		return SWEEP_ANGLE * (currentValue - minValue) / (maxValue - minValue);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float size = Math.min(getWidth(), getHeight());
		if (size <= 0) {
			return;
		}
		// The stroke is 1/14 of the side, and the radius leaves one stroke of margin, so half the
		// stroke and the knob (0.9 stroke) stay inside; e.g. size 280 gives stroke 20 and radius
		// 120, and the knob reaches 138 of the 140 available.
		float stroke = size / 14f;
		float radius = size / 2f - stroke;
		float cx = getWidth() / 2f;
		float cy = getHeight() / 2f;
		oval.set(cx - radius, cy - radius, cx + radius, cy + radius);

		ringPaint.setStrokeWidth(stroke);
		// The track is drawn first so the value arc paints over it.
		canvas.drawArc(oval, START_ANGLE, SWEEP_ANGLE, false, ringPaint);

		float degree = valueDegree();
		valuePaint.setStrokeWidth(stroke);
		valuePaint.setColor(isON ? 0xFFFF9C00 : 0xFF9E9E9E);
		canvas.drawArc(oval, START_ANGLE, degree, false, valuePaint);

		// The knob sits at the end of the value arc; angles run clockwise from 3 o'clock just as
		// screen y grows downward, so cos and sin give the point directly.
		double angle = Math.toRadians(START_ANGLE + degree);
		canvas.drawCircle(cx + (float) (radius * Math.cos(angle)),
				cy + (float) (radius * Math.sin(angle)), stroke * 0.9f, knobPaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returning false leaves the touch to other views and touches no drag state.
		if (isOpen || !isEnabled()) {
			return false;
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			isTouching = true;
			if (getParent() != null) {
				// Keep the side menu from taking the drag.
				getParent().requestDisallowInterceptTouchEvent(true);
			}
			moveTo(event.getX(), event.getY());
			// Consuming DOWN is what makes the following MOVE and UP events arrive here.
			return true;
		case MotionEvent.ACTION_MOVE:
			if (isTouching) {
				moveTo(event.getX(), event.getY());
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (isTouching) {
				isTouching = false;
				if (getParent() != null) {
					getParent().requestDisallowInterceptTouchEvent(false);
				}
				if (degreeChangeListener != null) {
					// UP does not move the value: it repeats the last value with isUp true, even
					// when no move changed anything.
					degreeChangeListener.degreeChange(valueDegree(), true);
				}
			}
			return true;
		}
		return super.onTouchEvent(event);
	}

	/** Sets the value under the point (x, y); the gap at the bottom goes to the nearer end. */
	private void moveTo(float x, float y) {
		float dx = x - getWidth() / 2f;
		float dy = y - getHeight() / 2f;
		// The centre has no angle, so a touch exactly there leaves the value unchanged.
		if (dx == 0 && dy == 0) {
			return;
		}
		float angle = (float) Math.toDegrees(Math.atan2(dy, dx));
		// Measures from the dial start and folds into 0..360, e.g. straight up: atan2 gives -90,
		// (-90 - 135) % 360 = -225, +360 = 135, the middle of the dial.
		float degree = ((angle - START_ANGLE) % 360 + 360) % 360;
		if (degree > SWEEP_ANGLE) {
			// Beyond 270 lies the bottom gap: its first half (270..315) snaps to the maximum end,
			// the rest (315..360) to the minimum.
			degree = degree > SWEEP_ANGLE + (360 - SWEEP_ANGLE) / 2 ? 0 : SWEEP_ANGLE;
		}
		// Rounds to the nearest whole value, e.g. min 16, max 30, degree 100: 16 + round(5.19) =
		// 21.
		int value = minValue + Math.round(degree / SWEEP_ANGLE * (maxValue - minValue));
		// Only real changes are reported, and the angle sent is rebuilt from the value, so the
		// listener gets it snapped to whole steps rather than the raw touch angle.
		if (value != currentValue) {
			setCurrentValue(value);
			if (degreeChangeListener != null) {
				degreeChangeListener.degreeChange(valueDegree(), false);
			}
		}
	}
}
