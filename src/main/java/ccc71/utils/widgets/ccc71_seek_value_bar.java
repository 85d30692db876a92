/*
 * A horizontal value picker built from a hidden text label, a minus icon, a seek bar, a plus icon,
 * a button that opens a numeric entry dialog and, once setDefaultValue is called, a reset button.
 * Seek progress counts steps above the minimum, so a value maps as min + progress * step.
 * Dragging, plus, minus, the dialog and reset all end in applyChanges. That method either shows
 * the value at once or, when listeners are set, runs the background callback on an AsyncTask and
 * then updates the display and notifies on the UI thread. setValueRange and setValue compute the
 * seek maximum from the current step, so a later setStep takes effect only at the next such call.
 */
package ccc71.utils.widgets;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import ccc71.at.icons.R;
import ccc71.at.icons.preferences;

import java.lang.ref.WeakReference;

public class ccc71_seek_value_bar extends LinearLayout implements OnSeekBarChangeListener, OnClickListener {
	/**
	 * Called on a background thread with the requested value; its return value is what gets
	 * displayed, while OnValueChanged still receives the requested value.
	 */
	public interface OnValueChangedBackground {
    	int onValueChangedBackground(ccc71_seek_value_bar seek,int new_value);
    }
	
	/**
	 * Fired on each user drag movement, before the drag ends and before any background work runs.
	 */
	public interface OnValueChanging {
		void onValueChanging(ccc71_seek_value_bar seek, int new_value);
    }
	
	public interface OnValueChanged {
		void onValueChanged(ccc71_seek_value_bar seek, int new_value);
    }
	
    /**
     * Both zero means no range has been set, and seek bar updates are skipped in that state.
     */
    private int min_value, max_value;
    private String unit = "ms";
    private int last_value, current_value, default_value;
    /**
     * Divides both the range and values, so setStep refuses zero.
     */
    private int step_value = 25;
	private boolean prevent_value_updates = false;
	
	private SeekBar value_seek;
	private ImageView value_minus;
	private ImageView value_plus;
	private TextView value_text;
	private Button value_manual;
	/**
	 * Held weakly so the widget does not keep the activity alive; without it the manual button
	 * cannot open its dialog.
	 */
	private WeakReference<Activity> dialog_activity;
    
	private OnValueChangedBackground valueChangedBackground;
	private OnValueChanged valueChanged;
	private OnValueChanging valueChanging;
	
	// Save initial theme 
	private boolean light = preferences.isLight;
	   
    public void setOnValueChangedBackground(OnValueChangedBackground valueChanged) {
    	valueChangedBackground = valueChanged;
    }
    
    public void setOnValueChanged(OnValueChanged valueChanged) {
    	this.valueChanged = valueChanged;
    }
    
    public void setOnValueChanging(OnValueChanging valueChanging) {
    	this.valueChanging = valueChanging;
    }
    
	/**
	* Constructors
	*/
	
	public ccc71_seek_value_bar(Context context) {
	    	this(context, null);
	}
	    
	public ccc71_seek_value_bar(Context context, AttributeSet attrs) {		
		super(context, attrs);
		
		setOrientation(HORIZONTAL);
	    
	    // Add a textview showing the value
		value_text = new TextView(context);
		value_text.setVisibility(View.GONE);
	    value_text.setGravity(Gravity.CENTER);
	    LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
	    params.gravity = Gravity.CENTER;
	    params.setMargins(5,0,2,0);
	    addView(value_text,params);
	    
	    // Add a minus icon
		value_minus = new ImageView(context);
		// The ids -1, 1 and 0 let onClick tell minus, plus and the manual button apart by sign.
		value_minus.setId(-1);
		value_minus.setScaleType(ScaleType.FIT_CENTER);
	    if (light) value_minus.setImageResource(R.drawable.holo_minus_light);
	    else value_minus.setImageResource(R.drawable.holo_minus);
	    value_minus.setOnClickListener(this);
	    LayoutParams icon_params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
	    // Converts 5 dp to pixels for the icon margins.
	    int px5 = (int) (5 * getResources().getDisplayMetrics().density);
	    icon_params.setMargins(px5, px5, px5, px5);
	    icon_params.gravity = Gravity.CENTER;
	    addView(value_minus,icon_params);
	    
	    // Add the seek bar
		value_seek = new SeekBar(context);
		value_seek.setPadding(0,0,0,0);
	    // Progress units are value/step, so one key press moves one step.
	    value_seek.setKeyProgressIncrement(1);
	    value_seek.setOnSeekBarChangeListener(this);
	    params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	    params.weight = 1;
	    params.setMargins(4,0,4,0);
	    params.gravity = Gravity.CENTER;
	    addView(value_seek,params);
	    
	    // Add the plus icon
	    value_plus = new ImageView(context);
		value_plus.setId(1);
		value_plus.setScaleType(ScaleType.FIT_CENTER);
	    if (light) value_plus.setImageResource(R.drawable.holo_plus_light);
	    else value_plus.setImageResource(R.drawable.holo_plus);
	    value_plus.setOnClickListener(this);
	    addView(value_plus,icon_params);
		    
	    // Add the text button
	    value_manual = new Button(context);
		value_manual.setGravity(Gravity.CENTER);
		value_manual.setOnClickListener(this);
		value_manual.setId(0);
		
	    params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	    params.gravity = Gravity.CENTER;
	    addView(value_manual,params);
	    
	    // Initialize for preview
	    if (isInEditMode()) {
	    	setUnit("ms");
	    	setValue(500);
	    	setValueRange(100, 2000);
	    }
	}
	
    public void setDialogContext(Activity ctx) {
		// Replaces the reference only when none is held or the earlier activity has been
		// collected.
		if (dialog_activity == null || dialog_activity.get() == null)
			dialog_activity = new WeakReference<Activity>(ctx);
    }
    
    public int getValue() {
    	return current_value;
    }
    
    /**
     * Swaps the tappable button for a plain label showing the same text.
     */
    public void hideButton(boolean hide) {
    	value_manual.setVisibility(hide?View.GONE:View.VISIBLE);
    	value_text.setVisibility(hide?View.VISIBLE:View.GONE);
    }
    
    public void setUnit(String unit) {
    	this.unit= unit;
    }
    
    public void setStep(int step) {
    	if (step != 0) { 
    		step_value = step;
    	} 
    }
    
    public void setValueRange(int min, int max) {
    	min_value = min;
    	max_value = max;
    	if (min != 0 || max != 0) {
    		// Integer division truncates: 0..110 with step 25 gives max 4, so the bar tops out at
    		// 100 and 110 is reachable only by plus or the dialog.
    		value_seek.setMax((max - min)/step_value);
    		value_seek.setProgress((current_value - min_value) / step_value);
    	}
    }
    
    public void setDefaultValue(int value) {
    	
    	// The reset button is always the last child, so a trailing ImageButton means it exists and
    	// the call returns without updating the default value.
    	int cnt = getChildCount();
    	if (cnt != 0) {
	    	View last_view = getChildAt(cnt-1);
	    	if (last_view instanceof ImageButton) {
	    		// Already added
	    		return;
	    	}
    	}
    	default_value = value;
    	ImageButton default_button = new ImageButton(getContext());
    	if (light) default_button.setImageResource(R.drawable.content_undo_light);
	    else default_button.setImageResource(R.drawable.content_undo);
    	default_button.setOnClickListener(this);
    	default_button.setId(R.id.button_reset);
    	LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	    params.gravity = Gravity.CENTER;
    	addView(default_button, params);
    }
    
    /**
     * Changes only the shown text; current_value and the seek position stay as they were.
     */
    public void setValue(String text) {
    	value_manual.setText(text);
    	value_text.setText(text);
    }
    
    public void setValue(int new_value) {
		current_value = new_value;
		value_manual.setText(String.valueOf(current_value) + unit);
		value_text.setText(String.valueOf(current_value) + unit);
		// The thumb moves only once a range is set and the value is not below the minimum, which
		// keeps progress non-negative.
		if ((min_value != 0 || max_value != 0)
			&& current_value >= min_value) {
			value_seek.setMax((max_value - min_value)/step_value);
			value_seek.setProgress((current_value - min_value) / step_value);
		}
    }
    
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
	// Get closest value id
	if (fromUser) {
		// With min 100 and step 25, progress 4 gives 200.
		last_value = getValue(progress);
	    setValue(last_value);
	    
	    if (valueChanging != null)
	    	valueChanging.onValueChanging(this, last_value);
	}
    }
    
    public void onStartTrackingTouch(SeekBar seekBar) {
    }
    
    /**
     * Listeners are told only when the drag ends, with the value shown at that point.
     */
    public void onStopTrackingTouch(SeekBar seekBar) {
    	// update the view
		applyChanges(current_value);
    }
    
    public void onClick(View v) {
	    int new_value;
	    
    	// Checked first because the reset id is a generated resource id, which is positive and
    	// would also match the plus test below.
    	if (v.getId()==R.id.button_reset) {
    		setValue(default_value);
    		new_value = default_value;
    	} else {
		    new_value = current_value;
		    if (v.getId()>0) { // plus
				// Clamps to the maximum: 1990 plus 25 with max 2000 gives 2000.
				if ((new_value += step_value) > max_value) new_value = max_value;
			} else  if (v.getId()>=0) { // text (manual edit)
				// Show a dialog to get the value
				if (dialog_activity != null) {
					final Activity myActivity = dialog_activity.get();
					if (myActivity == null)
						return;
					final EditText input_seek = new EditText(myActivity);
					input_seek.setInputType(InputType.TYPE_CLASS_NUMBER);
					input_seek.setText(""+new_value);
					
					new AlertDialog.Builder(myActivity).setMessage(R.string.text_select_value).setCancelable(true).
						setView(input_seek).
						setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								try {
									// Empty text or a number too large for an int throws, and the
									// entry is discarded.
									final int val = Integer.parseInt(input_seek.getText().toString());
									int new_value = val;
									
									// Out-of-range entries are clamped rather than rejected.
									if (val > max_value) new_value = max_value;
									else if(val < min_value) new_value = min_value;
									
									applyChanges(new_value);
										
								} catch(NumberFormatException ex) {
									// Do nothing
								}
										
							}
						}).
						setNegativeButton(android.R.string.cancel, null).
						show();		
					// Runs after show so the cursor sits at the end of the prefilled value.
					input_seek.setSelection(String.valueOf(new_value).length());
					return;
				}

			} else { // minus
				// Clamps to the minimum, mirroring the plus case.
				if ((new_value -= step_value) < min_value) new_value = min_value;
			}
		}
		applyChanges(new_value);
	}
	
	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		value_minus.setEnabled(enabled);
		value_plus.setEnabled(enabled);
		value_seek.setEnabled(enabled);
		value_manual.setEnabled(enabled);
		// The reset button exists only after setDefaultValue, hence the lookup and null check.
		View reset = findViewById(R.id.button_reset);
		if (reset != null) reset.setEnabled(enabled);
	}
	
	private void applyChanges(final int new_value) {
		// With no listeners there is nothing to run off the UI thread, so the value is shown
		// directly.
		if (valueChangedBackground == null && valueChanged == null) {
			prevent_value_updates = false;
			setValue(new_value);
		} else {
			AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
				int displayed_value;
				@Override
				protected Void doInBackground(Void... params) {
					if (valueChangedBackground != null) {
						// Runs off the UI thread, so this callback must not touch views.
						displayed_value = valueChangedBackground.onValueChangedBackground(ccc71_seek_value_bar.this,new_value);
					} else {
						displayed_value = new_value;
					}
					return null;
				}
					
				@Override
				protected void onPostExecute(Void result) {
					prevent_value_updates = false;
					// Both branches show a value; the listener below still receives new_value, not
					// displayed_value.
					if (displayed_value != new_value) {	
						setValue(displayed_value);
					} else {
						setValue(new_value);
					}
					if (valueChanged != null)
						valueChanged.onValueChanged(ccc71_seek_value_bar.this,new_value);
				}
			};
			task.execute();
		} 
	}
    

	private int getValue(int progress) {
		// progress*step is already a multiple of step, so the result is min + progress * step.
		int closest = getClosest(progress*step_value);
		return  min_value + closest;
	}

	private int getClosest(int progress) {
		// Rounds to the nearest multiple of step: with step 25, 60 gives 50 and 63 gives 75.
		return Math.round((float)progress/step_value)*step_value;
	}
}
