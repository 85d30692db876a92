/*
 * Colour and intent helpers. getLowerColor also builds the border colour in ccc71_drawables.
 */
package ccc71.utils;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;

public class ccc71_utils {
	/**
	 * Moves each non-zero channel down by part and clamps it to 0..255. Zero channels stay zero,
	 * and a negative part brightens. For 0xFF3655B3 with part -80, red 54 becomes 134, green 85
	 * becomes 165 and blue 179 caps at 255.
	 */
	public static int getLowerColor(int color, int part, int transparency) {
		int red = 0;
		if (Color.red(color) != 0) {
			red = Color.red(color) - part;
		}
		int green = 0;
		if (Color.green(color) != 0) {
			green = Color.green(color) - part;
		}
		int blue = 0;
		if (Color.blue(color) != 0) {
			blue = Color.blue(color) - part;
		}
		if (red < 0) red = 0;
		else if (red > 255) red = 255;
		if (green < 0) green = 0;
		else if (green > 255) green = 255;
		if (blue < 0) blue = 0;
		else if (blue > 255) blue = 255;
		// Alpha stops at 0, so transparency larger than the alpha gives a transparent colour.
		return Color.argb(Math.max(0, Color.alpha(color)-transparency), red, green, blue);
	}
	
	public static void showUrl(Context context, String url) {
		showUrl(context, url, null);
	}
	
	public static void showUrl(Context context, String url, String type) {
		try {
			// Every Intent and Context call goes through reflection. Any failure, including no
			// matching activity, is swallowed, so the caller gets no signal.
			// FLAG_ACTIVITY_NEW_TASK lets a context that is not an activity start the viewer.
			Intent intent = new Intent (Intent.ACTION_VIEW);
        	if (type != null) {
	        	intent.getClass().getDeclaredMethod("setDataAndType", Uri.class, String.class).invoke(intent, Uri.parse(url), type);
        	}
        	else {
	        	intent.getClass().getDeclaredMethod("setData", Uri.class).invoke(intent, Uri.parse(url));
        	}
        	intent.getClass().getDeclaredMethod("setFlags", int.class).invoke(intent, Intent.FLAG_ACTIVITY_NEW_TASK);
        	context.getClass().getMethod("startActivity", intent.getClass()).invoke(context, intent);
		}
		catch (Exception e) {
		}
	}
}
