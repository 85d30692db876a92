package ccc71.utils.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import ccc71.at.dialogs.ccc71_color_dialog;

/**
 * Horizontal strip of the current colour from fully transparent at the left to opaque at the
 * right. Touching it reports the current colour with the alpha under the finger.
 */
public class ccc71_color_alpha extends View {
	public ccc71_color_alpha(Context context) {
		this(context, null);
	}

	public ccc71_color_alpha(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	}

	public void setOnColorChangeUpdater(ccc71_color_dialog.OnColorChangedListener l) {
		mUpdated = l;
	}

	/**
	 * Only the RGB part matters here: the strip always spans alpha 0 to 255.
	 */
	public void setInitialColor(int color) {
		mRgb = color & 0x00FFFFFF;
		// Before layout getWidth() is 0, so updateShader falls back to width 1; onSizeChanged
		// rebuilds the shader once the real width is known.
		updateShader(getWidth());
		invalidate();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		updateShader(w);
	}

	private void updateShader(int width) {
		// A gradient needs a non-zero span, so 1 is used until the view has a size. mRgb carries
		// no alpha bits, so the start colour is fully transparent.
		mPaint.setShader(new LinearGradient(0, 0, width > 0 ? width : 1, 0,
				mRgb, mRgb | 0xFF000000, Shader.TileMode.CLAMP));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawRect(0, 0, getWidth(), getHeight(), mPaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_MOVE:
			int width = getWidth();
			if (width > 0 && mUpdated != null) {
				// Drags beyond either end pick alpha 0 or 255; for example, the middle gives 128.
				float x = Math.max(0, Math.min(event.getX(), width));
				int alpha = Math.round(255 * x / width);
				// mRgb has no alpha bits, so OR-ing in the shifted alpha gives the whole ARGB
				// colour.
				mUpdated.colorChanged((alpha << 24) | mRgb);
			}
			break;
		}
		// The event is always consumed, so MOVE and UP keep arriving.
		return true;
	}

	/**
	 * Mid grey, used until setInitialColor is called.
	 */
	private int mRgb = 0x808080;
	private final Paint mPaint;
	private ccc71_color_dialog.OnColorChangedListener mUpdated;
}
