/*
 * Draws a hue ring with a filled centre disc and turns touches into colour picks. The constructor
 * and onMeasure size the ring from the density-scaled default centre, and updateCenter resizes it
 * to the view's actual width before every draw. onTouchEvent reads the same CENTER_X, CENTER_Y and
 * CENTER_RADIUS fields, so hit tests use the geometry of the last draw. Dragging on the ring
 * recolours mCenterPaint and reports each change to the changed listener. Pressing the disc and
 * releasing inside it reports the final colour to the selected listener, and the two tracking
 * flags decide how the halo around the disc is drawn.
 */
package ccc71.utils.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import ccc71.at.dialogs.ccc71_color_dialog;

public class ccc71_color_view extends View {
	public ccc71_color_view(Context context) {
		this(context, null);
	}

	public ccc71_color_view(Context context, AttributeSet attrs) {
		super(context, attrs);

		// The gradient is centred at the origin because onDraw translates the canvas to the view
		// centre before drawing. mColors is already filled here, since field initializers run
		// before the constructor body.
		final SweepGradient gradient = new SweepGradient(0, 0, mColors, null);

		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mPaint.setShader(gradient);
		mPaint.setStyle(Paint.Style.STROKE);
		// CENTER_RADIUS still holds its field default of 30 at this point, so the ring stroke is
		// 30 pixels wide. The recalculation below does not change the stroke.
		mPaint.setStrokeWidth(CENTER_RADIUS);
		// scale the default center with the screen density
		CENTER_X = (int)(DEFAULT_CENTER_X * context.getResources().getDisplayMetrics().density);
		CENTER_Y = (int)(DEFAULT_CENTER_Y * context.getResources().getDisplayMetrics().density);
		// For example, density 2 gives CENTER_X 160 and CENTER_RADIUS int(160 / 2.5) = 64.
		CENTER_RADIUS = (int) (CENTER_X / 2.5);
		
		// Pulls the oval in by half the stroke so the outer edge of the ring lands on CENTER_X.
		// With CENTER_X 160 and stroke 30, r is 145.
		final float r = CENTER_X - mPaint.getStrokeWidth() * 0.5f;
		mRect = new RectF(-r, -r, r, r);
	}

	public void setOnColorSelectedListener(ccc71_color_dialog.OnColorSelectedListener listener) {
		mListener = listener;
	}

	public void setOnColorChangeUpdater(ccc71_color_dialog.OnColorChangedListener l) {
		mUpdated = l;
	}
    
	public void setInitialColor(int color) {
		// The new paint keeps the default FILL style for the disc. Its stroke width of 5 only sets
		// how far the halo sits outside the disc in onDraw.
		mCenterPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mCenterPaint.setColor(color);
		mCenterPaint.setStrokeWidth(5f);
		this.invalidate();
	}
	
	private final static int DEFAULT_CENTER_X = 80;
	private final static int DEFAULT_CENTER_Y = 80;
    
    private int CENTER_X = 80;
    private int CENTER_Y = 80;
    private int CENTER_RADIUS =30;
    
    /**
     * Recomputed from the current size on every draw, with the radius taken from the width only.
     * For example, 300 pixels wide gives CENTER_X 150, CENTER_RADIUS 60 and r 135. Only left is
     * compared because all four edges are always written together.
     */
    private void updateCenter() {
    	CENTER_X = this.getWidth()/2;
    	CENTER_Y = this.getHeight()/2;
		CENTER_RADIUS = (int) (CENTER_X / 2.5);
		
		final float r = CENTER_X - mPaint.getStrokeWidth() * 0.5f;
		if (mRect == null)
			mRect = new RectF(-r, -r, r, r);
		else {
			if (mRect.left != r) {
				mRect.left = mRect.top = -r;
				mRect.bottom = mRect.right = r;
			}
		}
    }
	@Override
	protected void onDraw(Canvas canvas) {
		updateCenter();
		canvas.translate(CENTER_X, CENTER_Y);

		canvas.drawOval(mRect, mPaint);
		// Without setInitialColor, the disc is drawn with the ring's gradient stroke paint, and
		// later touches recolour that shared paint.
		if (mCenterPaint == null) mCenterPaint = mPaint;
		canvas.drawCircle(0, 0, CENTER_RADIUS, mCenterPaint);

		if (mTrackingCenter) {
			// setAlpha changes the paint's colour, so the colour is saved here and written back
			// after the halo is drawn.
			int c = mCenterPaint.getColor();
			mCenterPaint.setStyle(Paint.Style.STROKE);

			if (mHighlightCenter) {
				mCenterPaint.setAlpha(0xFF);
			} else {
				mCenterPaint.setAlpha(0x80);
			}
			// The halo sits one stroke width outside the disc. It is fully opaque while the finger
			// is over the disc and half transparent once it slides off.
			canvas.drawCircle(0, 0, CENTER_RADIUS + mCenterPaint.getStrokeWidth(), mCenterPaint);

			// Restores FILL, the style the disc is drawn with on the next pass.
			mCenterPaint.setStyle(Paint.Style.FILL);
			mCenterPaint.setColor(c);
		}
	}

	private final static float PI = 3.1415925f;
	
	/**
	 * AT_MOST caps each side at twice CENTER_X, and UNSPECIFIED asks for exactly that. The height
	 * is also based on CENTER_X.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthspecmode = MeasureSpec.getMode(widthMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int width = widthSize;
        
        int heightspecmode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int height = heightSize;

        switch(widthspecmode) {
        case MeasureSpec.AT_MOST:
            width =  widthSize < CENTER_X * 2 ? widthSize : CENTER_X * 2;
            break;
        case MeasureSpec.EXACTLY:
            width = widthSize;
            break;
        case MeasureSpec.UNSPECIFIED:
            width = CENTER_X * 2;
            break;
        }

        switch(heightspecmode) {
        case MeasureSpec.AT_MOST:
            height = heightSize < CENTER_X * 2 ? heightSize : CENTER_X * 2;
            break;
        case MeasureSpec.EXACTLY:
            height = heightSize;
            break;
        case MeasureSpec.UNSPECIFIED:
            height = CENTER_X * 2;
            break;
        }
        
		// For example, 320 by 320 gives 160, which is half the mean side. updateCenter replaces
		// these values on the next draw.
		int min=(width+height)>>2;// quarter of (width+height)
		
		CENTER_X=CENTER_Y=min;
		CENTER_RADIUS = (int) (CENTER_X / 2.5);
		
        this.setMeasuredDimension(width, height);
	}

	/**
	 * Steps linearly from s toward d and rounds to the nearest integer. For s 0, d 255 and p 0.5
	 * this gives 0 + round(127.5) = 128.
	 */
	private int ave(int s, int d, float p) {
		return s + java.lang.Math.round(p * (d - s));
	}

	/**
	 * Maps unit in 0..1 onto colors.length - 1 equal segments and blends each channel of the
	 * segment's two ends. With seven colours and unit 0.25, p = 1.5, so i = 1 and a fraction of
	 * 0.5 blends the second and third entries to argb(255, 128, 0, 255).
	 */
	private int interpColor(int colors[], float unit) {
		if (unit <= 0) {
			return colors[0];
		}
		if (unit >= 1) {
			return colors[colors.length - 1];
		}

		float p = unit * (colors.length - 1);
		int i = (int)p;
		p -= i;

		int c0 = colors[i];
		int c1 = colors[i+1];
		int a = ave(Color.alpha(c0), Color.alpha(c1), p);
		int r = ave(Color.red(c0), Color.red(c1), p);
		int g = ave(Color.green(c0), Color.green(c1), p);
		int b = ave(Color.blue(c0), Color.blue(c1), p);

		return Color.argb(a, r, g, b);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX() - CENTER_X;
		float y = event.getY() - CENTER_Y;
		boolean inCenter = java.lang.Math.sqrt(x * x + y * y) <= CENTER_RADIUS;

		switch (event.getAction()) {
		// A press outside the disc has no break and falls into ACTION_MOVE, so touching the ring
		// picks a colour at once.
		case MotionEvent.ACTION_DOWN:
			mTrackingCenter = inCenter;
			if (inCenter) {
				mHighlightCenter = true;
				invalidate();
				break;
			}
		case MotionEvent.ACTION_MOVE:
			if (mTrackingCenter) {
				if (mHighlightCenter != inCenter) {
					mHighlightCenter = inCenter;
					invalidate();
				}
			} else {
				// atan2 returns -PI..PI in view coordinates, where y grows downward. Dividing by
				// 2*PI gives -0.5..0.5, and adding 1 to negative values folds it into 0..1, so
				// straight up (-PI/2) becomes 0.75.
				float angle = (float)java.lang.Math.atan2(y, x);
				float unit = angle / (2 * PI);
				if (unit < 0) {
					unit += 1;
				}
				mCenterPaint.setColor(interpColor(mColors, unit));
				// The changed listener hears every move on the ring, while the selected listener
				// is only called on release.
				if (mUpdated != null) {
					mUpdated.colorChanged(mCenterPaint.getColor());
				}
				invalidate();
			}
			break;
		case MotionEvent.ACTION_UP:
			// A pick is only reported when the press both began and ends on the disc. Releasing
			// anywhere else just drops the halo.
			if (mTrackingCenter) {
				if (inCenter) {
					if (mListener != null) {
						mListener.colorChanged(mCenterPaint.getColor());
					}
				}
				mTrackingCenter = false;    // so we draw w/o halo
				invalidate();
			}
			break;
		}
		// Returning true for every event keeps the rest of the gesture's events coming to this
		// view.
		return true;
	}

	private final int mColors[] = {
		0xFFFF0000, 0xFFFF00FF, 0xFF0000FF, 0xFF00FFFF, 0xFF00FF00,
		0xFFFFFF00, 0xFFFF0000
	};

	private Paint mPaint;
	private Paint mCenterPaint;
	private RectF mRect;
	private ccc71_color_dialog.OnColorSelectedListener mListener;
	private ccc71_color_dialog.OnColorChangedListener mUpdated;
	private boolean mTrackingCenter;
	private boolean mHighlightCenter;
}
