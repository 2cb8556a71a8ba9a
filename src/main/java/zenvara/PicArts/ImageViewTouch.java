package zenvara.PicArts;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The editor's full-screen image. It draws through a matrix that fits the image into the view,
 * centred and whole, keeping its aspect ratio.
 */
public class ImageViewTouch extends ImageView {
	private Matrix mBaseMatrix = new Matrix();
	/**
	 * Set when a fit was asked for before the view had its size; onLayout does it then.
	 */
	private boolean mFitPending = false;

	public ImageViewTouch(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.MATRIX);
	}

	/**
	 * Shows the bitmap. With reset the fit is worked out again for this bitmap; without it the
	 * current fit stays, so the step-by-step painting frames of the same size do not jump.
	 */
	public void setImageBitmapReset(Bitmap bitmap, boolean reset) {
		setImageBitmap(bitmap);
		if (reset)
			fitToView();
		setImageMatrix(mBaseMatrix);
	}

	private void fitToView() {
		Drawable d = getDrawable();
		int viewWidth = getWidth();
		int viewHeight = getHeight();
		if (d == null || viewWidth == 0 || viewHeight == 0) {
			mFitPending = true;
			return;
		}
		int w = d.getIntrinsicWidth();
		int h = d.getIntrinsicHeight();
		float scale = Math.min((float) viewWidth / w, (float) viewHeight / h);
		mBaseMatrix.setScale(scale, scale);
		mBaseMatrix.postTranslate((viewWidth - w * scale) / 2f, (viewHeight - h * scale) / 2f);
		mFitPending = false;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// A new view size (first layout, or the device turned) needs the fit worked out again.
		if (changed || mFitPending) {
			fitToView();
			setImageMatrix(mBaseMatrix);
		}
	}
}
