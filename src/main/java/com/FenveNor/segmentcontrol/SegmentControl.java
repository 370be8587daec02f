/*
 * Custom view that lays out equal segments in one line, draws them and maps taps back to a
 * segment. The constructor reads sizes, colour, texts and layout from XML attributes, starting
 * from density-based defaults. onMeasure sizes the view so the widest text fits in every segment.
 * segmentRect computes one segment's box into the shared rect, which onDraw and indexAt both use,
 * so drawing and hit testing agree. selectedIndex is the only state a tap changes, and the
 * listener hears of it after the redraw is requested.
 */
package com.FenveNor.segmentcontrol;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.FenveNor.raircontrol.R;

/**
 * A row (or column) of segments, one selected: each segment shows one text, the selected one
 * filled with the colour and its text in white, the others outlined with their text in the
 * colour. A tap selects the segment under it and tells the listener its index.
 * <p>
 * Attributes (declare-styleable SegmentControl): android:textSize; cornerRadius (dimension);
 * colors (color); texts (string, the segment texts separated by "|", e.g. "邮箱|手机");
 * direction (enum horizon=0, vertical=1); gaps (dimension, space between segments);
 * horizonGap and verticalGap (dimension, padding round each text); selectedIndex (integer).
 */
public class SegmentControl extends View {

	public interface OnSegmentControlClickListener {
		void onSegmentControlClick(int index);
	}

	/**
	 * Any direction value other than 0 is treated as vertical.
	 */
	private static final int DIRECTION_HORIZON = 0;

	/**
	 * Empty until the texts attribute is given; with no texts nothing is drawn and touches are
	 * refused.
	 */
	private String[] texts = new String[0];
	private int color = 0xFF3F97C7;
	private float cornerRadius;
	private int direction = DIRECTION_HORIZON;
	private float gaps;
	private int horizonGap;
	private int verticalGap;
	/**
	 * Not checked against texts.length; an index outside it leaves every segment outlined.
	 */
	private int selectedIndex;

	private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF rect = new RectF();

	private OnSegmentControlClickListener mOnSegmentControlClickListener;

	public SegmentControl(Context context) {
		this(context, null);
	}

	public SegmentControl(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = getResources().getDisplayMetrics().density;
		// The defaults scale with the screen: 14sp text, 4dp corners, 12dp and 6dp text padding;
		// each attribute replaces its default.
		int textSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14,
				getResources().getDisplayMetrics());
		cornerRadius = 4 * density;
		horizonGap = (int) (12 * density);
		verticalGap = (int) (6 * density);
		if (attrs != null) {
			TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SegmentControl);
			textSize = a.getDimensionPixelSize(R.styleable.SegmentControl_android_textSize, textSize);
			cornerRadius = a.getDimension(R.styleable.SegmentControl_cornerRadius, cornerRadius);
			color = a.getColor(R.styleable.SegmentControl_colors, color);
			String textsAttr = a.getString(R.styleable.SegmentControl_texts);
			if (textsAttr != null) {
				// split takes a regular expression, in which a bare | would match the empty
				// string, so the bar is escaped; trailing empty texts are dropped by split.
				texts = textsAttr.split("\\|");
			}
			direction = a.getInt(R.styleable.SegmentControl_direction, DIRECTION_HORIZON);
			gaps = a.getDimension(R.styleable.SegmentControl_gaps, 0);
			horizonGap = a.getDimensionPixelSize(R.styleable.SegmentControl_horizonGap, horizonGap);
			verticalGap = a.getDimensionPixelSize(R.styleable.SegmentControl_verticalGap, verticalGap);
			selectedIndex = a.getInt(R.styleable.SegmentControl_selectedIndex, 0);
			// A TypedArray must be recycled once its values are read.
			a.recycle();
		}
		fillPaint.setStyle(Paint.Style.FILL);
		strokePaint.setStyle(Paint.Style.STROKE);
		// Keeps the outline at least one pixel wide on low-density screens.
		strokePaint.setStrokeWidth(Math.max(1, density));
		textPaint.setTextSize(textSize);
		// Centre alignment lets onDraw pass the segment's centre x as the text position.
		textPaint.setTextAlign(Paint.Align.CENTER);
	}

	public void setmOnSegmentControlClickListener(OnSegmentControlClickListener listener) {
		this.mOnSegmentControlClickListener = listener;
	}

	private boolean isHorizon() {
		return direction == DIRECTION_HORIZON;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Every segment gets the width of the widest text, so all segments are the same size.
		float maxTextWidth = 0;
		for (String text : texts) {
			maxTextWidth = Math.max(maxTextWidth, textPaint.measureText(text));
		}
		Paint.FontMetrics fm = textPaint.getFontMetrics();
		float itemWidth = maxTextWidth + 2 * horizonGap;
		float itemHeight = fm.descent - fm.ascent + 2 * verticalGap;
		// At least one slot, so an empty control still measures to one segment's padding and
		// avoids a negative gap term.
		int n = Math.max(1, texts.length);
		float width, height;
		if (isHorizon()) {
			// Example: two 56 px texts, horizonGap 24, gaps 8: item 56 + 48 = 104, width 2 * 104 +
			// 8 = 216 before the view's own padding.
			width = itemWidth * n + gaps * (n - 1);
			height = itemHeight;
		} else {
			width = itemWidth;
			height = itemHeight * n + gaps * (n - 1);
		}
		// resolveSize honours the parent's exact or at-most limit; segmentRect then stretches or
		// squeezes the segments to the size actually granted.
		setMeasuredDimension(
				resolveSize((int) Math.ceil(width) + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
				resolveSize((int) Math.ceil(height) + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
	}

	/** Bounds of segment i in rect. */
	private void segmentRect(int i) {
		int n = texts.length;
		float left = getPaddingLeft();
		float top = getPaddingTop();
		float width = getWidth() - getPaddingLeft() - getPaddingRight();
		float height = getHeight() - getPaddingTop() - getPaddingBottom();
		// Insetting by half the stroke keeps the outline inside the segment's share.
		float half = strokePaint.getStrokeWidth() / 2;
		if (isHorizon()) {
			// The space left after the gaps is split evenly, e.g. width 216, gaps 8, two segments:
			// 104 each, the second starting at 112.
			float itemWidth = (width - gaps * (n - 1)) / n;
			float x = left + i * (itemWidth + gaps);
			rect.set(x + half, top + half, x + itemWidth - half, top + height - half);
		} else {
			float itemHeight = (height - gaps * (n - 1)) / n;
			float y = top + i * (itemHeight + gaps);
			rect.set(left + half, y + half, left + width - half, y + itemHeight - half);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		fillPaint.setColor(color);
		strokePaint.setColor(color);
		Paint.FontMetrics fm = textPaint.getFontMetrics();
		for (int i = 0; i < texts.length; i++) {
			segmentRect(i);
			if (i == selectedIndex) {
				canvas.drawRoundRect(rect, cornerRadius, cornerRadius, fillPaint);
				textPaint.setColor(Color.WHITE);
			} else {
				canvas.drawRoundRect(rect, cornerRadius, cornerRadius, strokePaint);
				textPaint.setColor(color);
			}
			// ascent is negative and descent positive, so this places the middle of the text's
			// ascent-to-descent box on the segment's centre line.
			float baseline = rect.centerY() - (fm.ascent + fm.descent) / 2;
			canvas.drawText(texts[i], rect.centerX(), baseline, textPaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled() || texts.length == 0) {
			return false;
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// DOWN must be consumed for the UP to be delivered here.
			return true;
		case MotionEvent.ACTION_UP:
			// Selection happens where the finger lifts; there is no pressed state or move
			// tracking.
			int index = indexAt(event.getX(), event.getY());
			if (index >= 0) {
				// Tapping the segment already selected still reports it again.
				selectedIndex = index;
				invalidate();
				if (mOnSegmentControlClickListener != null) {
					mOnSegmentControlClickListener.onSegmentControlClick(index);
				}
			}
			return true;
		}
		return super.onTouchEvent(event);
	}

	/** Index of the segment under (x, y), or -1. */
	private int indexAt(float x, float y) {
		for (int i = 0; i < texts.length; i++) {
			segmentRect(i);
			// Only the coordinate along the line is tested, over a box widened by half a gap plus
			// a pixel, so a tap in a gap goes to a neighbour, the lower index winning where boxes
			// overlap; e.g. gaps 8 at density 1: a tap at x 109.5, 3 px left of segment 1, selects
			// segment 1.
			if (isHorizon() ? (x >= rect.left - gaps / 2 - 1 && x <= rect.right + gaps / 2 + 1)
					: (y >= rect.top - gaps / 2 - 1 && y <= rect.bottom + gaps / 2 + 1)) {
				return i;
			}
		}
		// Reached only for points beyond either end along the line; the caller then keeps the
		// selection.
		return -1;
	}
}
