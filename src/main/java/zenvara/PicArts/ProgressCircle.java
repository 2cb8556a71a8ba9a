package zenvara.PicArts;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A round progress view: an arc from the top, clockwise, that grows with the progress. Set up by
 * the RoundProgressBar attributes: max (the progress of a full circle), fill (a filled sector
 * instead of a ring), Paint_Width (ring width), Paint_Color, Show_Bottom (the faint full circle
 * under the arc) and Inside_Interval (the gap between the ring and a filled sector).
 */
public class ProgressCircle extends View {
	private int max;
	private int progress = 0;
	private boolean fill;
	private float paintWidth;
	private boolean showBottom;
	private float insideInterval;
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint bottomPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private RectF oval = new RectF();

	public ProgressCircle(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RoundProgressBar);
		max = a.getInteger(R.styleable.RoundProgressBar_max, 100);
		fill = a.getBoolean(R.styleable.RoundProgressBar_fill, false);
		paintWidth = a.getDimension(R.styleable.RoundProgressBar_Paint_Width, 10);
		int paintColor = a.getColor(R.styleable.RoundProgressBar_Paint_Color, Color.BLUE);
		showBottom = a.getBoolean(R.styleable.RoundProgressBar_Show_Bottom, false);
		insideInterval = a.getDimension(R.styleable.RoundProgressBar_Inside_Interval, 0);
		a.recycle();
		paint.setColor(paintColor);
		paint.setStrokeWidth(paintWidth);
		paint.setStyle(fill ? Paint.Style.FILL : Paint.Style.STROKE);
		bottomPaint.setColor(paintColor);
		bottomPaint.setAlpha(60);
		bottomPaint.setStrokeWidth(paintWidth);
		bottomPaint.setStyle(Paint.Style.STROKE);
	}

	public void setProgress(int progress) {
		this.progress = progress;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
				getHeight() - getPaddingTop() - getPaddingBottom());
		float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - size) / 2;
		float top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - size) / 2;
		// The ring's stroke is centred on the oval, so the oval sits half a width inside.
		oval.set(left + paintWidth / 2, top + paintWidth / 2, left + size - paintWidth / 2, top + size - paintWidth / 2);
		if (showBottom)
			canvas.drawOval(oval, bottomPaint);
		float sweep = 360f * Math.min(progress, max) / max;
		if (fill) {
			oval.inset(paintWidth / 2 + insideInterval, paintWidth / 2 + insideInterval);
			canvas.drawArc(oval, -90, sweep, true, paint);
		}
		else
			canvas.drawArc(oval, -90, sweep, false, paint);
	}
}
