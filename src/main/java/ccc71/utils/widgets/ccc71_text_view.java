/*
 * A text view that sets the default typeface in normal style in each constructor, after the
 * superclass has applied attributes, so any typeface given by attributes or style is replaced.
 */
package ccc71.utils.widgets;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class ccc71_text_view extends AppCompatTextView {

	  public ccc71_text_view(Context context) {
	    super(context);
	    setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
	  }

	  public ccc71_text_view(Context context, AttributeSet attrs) {
	    super(context, attrs);
	    setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
	  }

	  public ccc71_text_view(Context context, AttributeSet attrs, int defStyleAttr) {
	    super(context, attrs, defStyleAttr);
	    setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
	  }
}
