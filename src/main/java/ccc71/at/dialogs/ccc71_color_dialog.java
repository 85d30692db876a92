/*
 * Color picker dialog that keeps a wheel, a gradient, an alpha strip and four 0-255 channel bars
 * in sync around one working color, mNewColor. A change in any picker view pushes the color into
 * the other two views, then setColor updates the bars and the OK swatch. Moving a bar goes through
 * setColorManual, which rebuilds the ARGB value and pushes it to all three views. OK or a
 * selection on the wheel reports a color to the listener and dismisses; the optional middle button
 * reports a preset color instead.
 */
package ccc71.at.dialogs;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;

import ccc71.at.dialogs.helpers.at_dialog;
import ccc71.at.icons.R;
import ccc71.utils.widgets.ccc71_color_alpha;
import ccc71.utils.widgets.ccc71_color_gradient;
import ccc71.utils.widgets.ccc71_color_view;
import ccc71.utils.widgets.ccc71_seek_value_bar;

public class ccc71_color_dialog extends at_dialog 
	implements View.OnClickListener, ccc71_seek_value_bar.OnValueChanged, ccc71_seek_value_bar.OnValueChanging {

	 /**
     * A callback interface that clients may implement to be notified when
     * the user has indicated a new color selection by pressing Ok or by selecting
     * the center of the wheel. 
     */
    public interface OnColorChangedListener {
        /**
         * colorChanged
         * A callback method the client is notified through once a color has been 
         * selected.
         * @param color the selected ARGB color
         */
        void colorChanged(int color);
    }
    
    public interface OnColorSelectedListener {
    	/**
         * colorChanged
         * A callback method the client is notified through once a color has been 
         * selected.
         * @param color the selected ARGB color
         */
        void colorChanged(int color);
	}

    private OnColorChangedListener mListener;
    /**
     * mInitialColor only feeds the pickers and the Cancel swatch; mNewColor is the working color
     * reported on OK and starts at 0 until onCreate calls setColor with override.
     */
    private int mInitialColor, mNewColor;
	private ccc71_color_view ccv;
	private ccc71_color_gradient ccg;
	private ccc71_color_alpha cca;
	private ccc71_seek_value_bar svbr, svbg, svbb, svba;
	private View.OnClickListener middleListener;
	/**
	 * Null until setMiddleButton is called with a non-zero text id; boxed so that "no preset"
	 * differs from color 0.
	 */
	private Integer middleColor;
	
    public ccc71_color_dialog(Activity context, OnColorChangedListener listener, int initialColor) {
        super(context);
        mListener = listener;
        mInitialColor = initialColor;
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // A selection on the wheel commits the wheel's color straight away and closes, without
        // waiting for OK.
        final OnColorSelectedListener ccv_callback = new OnColorSelectedListener() {					
			@Override
			public void colorChanged(int color) {
				if (mListener!=null)
					mListener.colorChanged(color);
				ccc71_color_dialog.this.dismiss();
			}
		};
		// Each updater syncs only the two picker views other than its source, then refreshes the
		// bars and the OK swatch.
		final OnColorChangedListener ccg_callback = new OnColorChangedListener() {					
			@Override
			public void colorChanged(int color) {
				ccv.setInitialColor(color);
				cca.setInitialColor(color);
				
				setColor(color, false);
			}
		};
		final OnColorChangedListener ccv_callback2 = new OnColorChangedListener() {					
			@Override
			public void colorChanged(int color) {
				ccg.setInitialColor(color);
				cca.setInitialColor(color);
				
				setColor(color, false);
			}
		};
		final OnColorChangedListener cca_callback = new OnColorChangedListener() {					
			@Override
			public void colorChanged(int color) {
				ccg.setInitialColor(color);
				ccv.setInitialColor(color);
				
				setColor(color, false);
			}
		};
                      
        setContentView(R.layout.color_dialog);
        // Widens the view two levels above the layout root to WRAP_CONTENT so the dialog can size
        // itself to its content.
        ViewParent wnd = findViewById(R.id.color_dialog).getParent().getParent();
        if (wnd != null && wnd instanceof ViewGroup) {
        	ViewGroup.LayoutParams lparams = ((ViewGroup)wnd).getLayoutParams();
            if (lparams != null) {
            	lparams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            }
        }
        
        ccv = findViewById(R.id.color_wheel);
        ccg = findViewById(R.id.color_gradient);
        cca = findViewById(R.id.color_alpha);

        svbr = findViewById(R.id.color_red);
		svbg = findViewById(R.id.color_green);
		svbb = findViewById(R.id.color_blue);
		svba = findViewById(R.id.color_a);
		svbr.setDialogContext(activity);
		svbg.setDialogContext(activity);
		svbb.setDialogContext(activity);
		svba.setDialogContext(activity);
		// All four bars share a 0-255 range with step 1, matching one byte per ARGB channel.
		svbr.setUnit("");
		svbr.setValueRange(0,255);
		svbr.setStep(1);
		svbg.setUnit("");
		svbg.setValueRange(0,255);
		svbg.setStep(1);
		svbb.setUnit("");
		svbb.setValueRange(0,255);
		svbb.setStep(1);
		svba.setUnit("");
		svba.setValueRange(0,255);
		svba.setStep(1);
		
        ccv.setOnColorSelectedListener(ccv_callback);
        ccv.setOnColorChangeUpdater(ccv_callback2);
        ccg.setOnColorChangeUpdater(ccg_callback);
        cca.setOnColorChangeUpdater(cca_callback);
        
        ccg.setInitialColor(mInitialColor);
        ccv.setInitialColor(mInitialColor);
        cca.setInitialColor(mInitialColor);
        findViewById(R.id.color_cancel).setBackgroundColor(mInitialColor);
        findViewById(R.id.button_cancel).setOnClickListener(this);
        findViewById(R.id.button_ok).setOnClickListener(this);
        findViewById(R.id.button_middle).setOnClickListener(this);
        
        svbr.setOnValueChanged(this);
        svbg.setOnValueChanged(this);
        svbb.setOnValueChanged(this);
        svba.setOnValueChanged(this);
        svbr.setOnValueChanging(this);
        svbg.setOnValueChanging(this);
        svbb.setOnValueChanging(this);
        svba.setOnValueChanging(this);
                
        setTitle("Pick a Color");
       
        // override forces the bars to load even when mInitialColor equals the starting mNewColor
        // of 0.
        setColor(mInitialColor, true);
    }        
	
	public void setDefault(int color) {
		// Shows the middle button as Reset, with the given color as its preset.
		setMiddleButton(R.string.button_reset, color);
	}
	
	/**
	 * Looks views up in the current layout; if R.id.color_middle is not found, for example before
	 * onCreate has run, only middleColor is stored and the button stays hidden.
	 */
	public ccc71_color_dialog setMiddleButton(int textId, int color) {
		if (textId != 0) {
	        View moc = findViewById(R.id.color_middle);
	        if (moc != null) {
	        	moc.setVisibility(View.VISIBLE);
	        	moc.setBackgroundColor(color);
	        	Button bm = findViewById(R.id.button_middle);
	            bm.setVisibility(View.VISIBLE);
	            bm.setText(textId);	           
	        }
	        
	        middleColor = color;
		}
        return this;
	}
	
	private void setColor(int color, boolean override) {
		// The equality check turns a repeated color into a no-op, so a callback chain that comes
		// back with the same color ends here.
		if (mNewColor != color || override) {
			mNewColor = color;
			
			svbr.setValue(Color.red(color));
			svbg.setValue(Color.green(color));
			svbb.setValue(Color.blue(color));
			svba.setValue(Color.alpha(color));
			findViewById(R.id.color_ok).setBackgroundColor(color);
		}
	}
	
	private void setColorManual() {
		try {
			int r = svbr.getValue();
			int g = svbg.getValue();
			int b = svbb.getValue();
			int a = svba.getValue();
			if (Color.alpha(mNewColor) ==0) {
				mNewColor |= 0xff000000;
			}
			// Packs the bars into ARGB; for example, a=255, r=16, g=32, b=48 gives 0xFF102030, and
			// the alpha shift into the sign bit is the normal int form of opaque colors.
			int c = (a<<24) + (r<<16) + (g<<8) + b;
			// All three views are refreshed here because the bars are the source, unlike the view
			// updaters, which skip their own view.
			ccg.setInitialColor(c);
			ccv.setInitialColor(c);
			cca.setInitialColor(c);
			setColor(c, false);
		} catch (Exception e) {
		}		
	}
	            
	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.button_ok) {
			if (mListener != null) {
				mListener.colorChanged(mNewColor);
			}
			dismiss();
		} else if (id == R.id.button_cancel) {
			dismiss();
		} else if (id == R.id.color_wheel) {
			if (mListener != null) {
				mListener.colorChanged(mNewColor);
			}
			dismiss();
		} else if (id == R.id.button_middle) {
			// A custom listener takes precedence over the preset color, and the dialog closes in
			// every case, even when neither is set.
			if (middleListener != null)
				middleListener.onClick(v);
			else if (middleColor != null) {
				if (mListener != null) {
					mListener.colorChanged(middleColor);
				}
			}
			dismiss();
		} else if (id == R.id.color_gradient) {
			
		} else {
			if (id == R.id.color_alpha) {
				
			}
		}
		
	}

	@Override
	public void onValueChanged(ccc71_seek_value_bar b, int n) {
		setColorManual();
	}

	@Override
	public void onValueChanging(ccc71_seek_value_bar b, int n) {
		setColorManual();
	}
}
