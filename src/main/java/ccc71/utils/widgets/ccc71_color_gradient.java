package ccc71.utils.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import ccc71.at.dialogs.ccc71_color_dialog;

/**
 * Horizontal strip of shades of the current colour: black at the left, the colour in the middle
 * and white at the right. Touching it reports the shade under the finger.
 */
public class ccc71_color_gradient extends View {
	public ccc71_color_gradient(Context context) {
		this(context, null);
	}

	public ccc71_color_gradient(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	}

	public void setOnColorChangeUpdater(ccc71_color_dialog.OnColorChangedListener l) {
		mUpdated = l;
	}

	/**
	 * Picks made here do not come back through this method (the dialog updates only the other
	 * pickers), so the strip keeps the base colour last given here while dragging.
	 */
	public void setInitialColor(int color) {
		// mColor keeps the caller's alpha, which pickColor copies into every pick.
		mColor = color;
		// The strip is drawn opaque so the shades stay visible whatever the alpha is.
		mColors[1] = color | 0xFF000000;
		updateShader(getWidth());
		invalidate();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		updateShader(w);
	}

	private void updateShader(int width) {
		// With null positions the three colours are spread evenly and the base colour sits at the
		// middle. pickColor relies on this spacing.
		mPaint.setShader(new LinearGradient(0, 0, width > 0 ? width : 1, 0, mColors, null, Shader.TileMode.CLAMP));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawRect(0, 0, getWidth(), getHeight(), mPaint);
	}

	/**
	 * Rounded linear blend; for example, s=0, d=255, p=0.5 gives 128.
	 */
	private static int ave(int s, int d, float p) {
		return s + Math.round(p * (d - s));
	}

	/**
	 * Same blend as the drawn gradient: unit 0..0.5 goes from black to the colour and 0.5..1
	 * from the colour to white. The alpha of the current colour is kept.
	 */
	private int pickColor(float unit) {
		// With three stops, unit 0.25 gives p 0.5, so i is 0 and the pick lies halfway between
		// black and the colour.
		float p = unit * (mColors.length - 1);
		int i = (int) p;
		// Unit 1 would give i 2 and read past the end. Clamping to the last segment gives i 1 and
		// p 1, which is exactly white.
		if (i >= mColors.length - 1) i = mColors.length - 2;
		p -= i;
		int c0 = mColors[i];
		int c1 = mColors[i + 1];
		return Color.argb(Color.alpha(mColor), ave(Color.red(c0), Color.red(c1), p),
				ave(Color.green(c0), Color.green(c1), p), ave(Color.blue(c0), Color.blue(c1), p));
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_MOVE:
			int width = getWidth();
			if (width > 0 && mUpdated != null) {
				// Drags beyond either end pick the end colour.
				float x = Math.max(0, Math.min(event.getX(), width));
				// x / width stays within 0..1 because x is clamped and width is positive.
				mUpdated.colorChanged(pickColor(x / width));
			}
			break;
		}
		// The event is always consumed, so MOVE and UP keep arriving.
		return true;
	}

	/** Black, the current colour (opaque), white; the middle entry is set by setInitialColor. */
	private final int mColors[] = { 0xFF000000, 0xFF808080, 0xFFFFFFFF };

	private int mColor = 0xFF808080;
	private final Paint mPaint;
	private ccc71_color_dialog.OnColorChangedListener mUpdated;
}
