/*
 * Base dialog that keeps the owning Activity in a protected field for subclasses and sends each
 * setContentView overload to the two-argument form, which installs the view and then pads it by 4
 * pixels on every side.
 */
package ccc71.at.dialogs.helpers;

import android.app.Activity;
import android.app.Dialog;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

public class at_dialog extends Dialog {

	protected Activity activity;
	
	public at_dialog(Activity ctx) {
		super(ctx);
		activity = ctx;
	}
	
	public at_dialog(Activity ctx,boolean cancelable) {
		super(ctx);
		activity=ctx;
	}
	
	public void setContentView(int layoutResID) {
		setContentView(LayoutInflater.from(getContext()).inflate(layoutResID,null),null);
	}
	
	public void setContentView(View view) {
		setContentView(view,null);
	}
	
	public void setContentView(View view, ViewGroup.LayoutParams params) {
		if (params == null)
			super.setContentView(view);
		else
			super.setContentView(view, params);
		view.setPadding(4, 4, 4,4);
	}
	
	public void setTitle(int resid) {
	  	super.setTitle(getContext().getString(resid));
	}
	
	protected int [][] getAndroidIcons() {return null;}
	
	/**
	 * Returning false means no options menu is shown for these dialogs.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		return false;
	}
}
