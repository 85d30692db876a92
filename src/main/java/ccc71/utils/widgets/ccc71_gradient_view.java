/*
 * Fills the view with one solid colour, set as a rectangular ShapeDrawable background that
 * setColor can replace later.
 */
package ccc71.utils.widgets;

import android.content.Context;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.util.AttributeSet;
import android.view.View;

public class ccc71_gradient_view extends View {
	public  ccc71_gradient_view(Context context) {
		this(context,null);		
	}
	public ccc71_gradient_view(Context context, AttributeSet attrs) {
		super(context,attrs);
		int startColor=0xFF33B5E5;
		
		this.setColor(startColor);
	}
	
    public void setColor(int startColor) {
      	ShapeDrawable mDrawable = new ShapeDrawable(new RectShape());
    	mDrawable.getPaint().setColor(startColor);
        this.setBackground(mDrawable);
    }
    
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Asks for the current size, which is 0 before the first layout. In that case only an
		// EXACTLY spec yields a non-zero size.
		int width = resolveSize(this.getWidth(), widthMeasureSpec);
		int height = resolveSize(this.getHeight(), heightMeasureSpec);
		this.setMeasuredDimension(width, height);	
	}
}
