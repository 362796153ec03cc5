/*
 * Custom view that draws a pie chart inset 2 pixels inside its bounds. It fills the oval in the
 * background colour, draws a wedge starting at 12 o'clock for the current percentage, and outlines
 * both in grey. The size is read again on every draw, and setPercentage stores the value and
 * requests a redraw.
 */
package scd.atfm;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class PieView extends View {

	private int mBgColor = 0xff008f00;
	private int mArcColor = 0xff8f0000;
	private int mStrokeColor = 0xff8f8f8f;
	private int mWidth = 0;
	private int mHeight = 0;

	private int mGapLeft = 2;
	private int mGapRight = 2;
	private int mGapTop = 2;
	private int mGapBottom = 2;

	/**
	 * In canvas angles 0 points to 3 o'clock and positive sweeps run clockwise, so -90 starts at
	 * the top.
	 */
	private int mArcStartDeg = -90;
	private int mPercentage = 0;

	private Paint mBgPaint = new Paint();
	private Paint mLinePaint = new Paint();

	public PieView(Context context) {

		super(context);
		initialize();
	}

	public PieView(Context context, AttributeSet attrs) {

		super(context, attrs);
		initialize();
	}

	private void initialize() {

		mBgPaint.setAntiAlias(true);
		mBgPaint.setStyle(Paint.Style.FILL);
		mLinePaint.setAntiAlias(true);
		mLinePaint.setStyle(Paint.Style.STROKE);
		// The 2-pixel stroke extends 1 pixel past the oval edge, which stays inside the 2-pixel
		// gaps.
		mLinePaint.setStrokeWidth(2);
		mLinePaint.setColor(mStrokeColor);
	}

	@Override
	protected void onDraw(Canvas canvas) {

		super.onDraw(canvas);

		mWidth = this.getWidth();
		mHeight = this.getHeight();

		// Rebuilt from the current width and height on each draw, so resizing needs no extra
		// handling.
		RectF mOval = new RectF(mGapLeft, mGapTop, mWidth - mGapRight, mHeight - mGapBottom);

		mBgPaint.setColor(mBgColor);
		canvas.drawOval(mOval, mBgPaint);

		if(mPercentage > 0) {

			// The multiplication is done in int before the float division: 25 gives 9000 / 100.0 =
			// 90 degrees.
			float mSweep = (mPercentage * 360) / 100.0f;

			mBgPaint.setColor(mArcColor);
			// useCenter = true closes the arc through the centre into a wedge; the fill is drawn
			// first, then its outline.
			canvas.drawArc(mOval, mArcStartDeg, mSweep, true, mBgPaint);
			canvas.drawArc(mOval, mArcStartDeg, mSweep, true, mLinePaint);
		}

		// The outer outline is drawn last so it sits on top of the wedge edges.
		canvas.drawOval(mOval, mLinePaint);
	}

	public void setPercentage(int percentage) {

		mPercentage = percentage;
		// invalidate schedules onDraw, which recomputes the sweep from the new value.
		this.invalidate();
	}
}
