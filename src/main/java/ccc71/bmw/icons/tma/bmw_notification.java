/*
 * Notification subclass that turns a current reading from an intent into text and a drawable icon.
 * prepareData reads the "text" and "consume" extras into inherited fields and picks the icon, and
 * formatData shows values in mA. getIcon maps the signed reading to a drawable name. The sign
 * picks the prefix, and the size is capped and rounded down to a step that grows with the value.
 */
package ccc71.bmw.icons.tma;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import ccc71.at.icons.notification;

public class bmw_notification extends notification {

	@Override
	protected void prepareData(Context ctx, Intent intent, boolean recording)
	{
		text = intent.getStringExtra("text");
		level = intent.getIntExtra("consume", 0);
		icon = getIcon(ctx, level);
		
		Log.w("at_icons", "at_notification - Icon: " + icon);
	}

	@Override
	protected String formatData(Context ctx, int value)
	{
		return value + "mA";
	}

	/**
	 * Returns 0 when no drawable of the built name exists, as getIdentifier does. Examples: 7
	 * gives glevel7, -47 gives rlevel40, and 1234 gives glevel1200.
	 */
	private int getIcon(Context ctx, int level) {
		if (level == 0) {
			return R.drawable.glevel0;
		}
		
	    String val_char = "g"; // default green

	    if (level < 0) {
			level = -level;
			val_char = "r";
		}
		
		if (level > 19000) level = 19000;
		else if (level < -19000) level = -19000;

		if (level < 11) {
			Log.w("at_icons", "at_notification - getting icon for level" + level);			
			return ctx.getResources().getIdentifier(val_char + "level" + level, "drawable", ctx.getPackageName());
		}
	    else if (level < 101) {
			level = level/10;
			level *= 10;
			Log.w("at_icons", "at_notification - getting icon for level" + level);
			return  ctx.getResources().getIdentifier(val_char + "level" + level, "drawable", ctx.getPackageName());
		}
	    else if (level < 2001) {
			level = level/50;
			level *= 50;
			Log.w("at_icons", "at_notification - getting icon for level" + level);            	
			return ctx.getResources().getIdentifier(val_char + "level" + level, "drawable", ctx.getPackageName());
		}
	    else if (level < 10001) {
			level = level/100;
			level *= 100;
			Log.w("at_icons", "at_notification - getting icon for level" + level);		
			return ctx.getResources().getIdentifier(val_char + "level" + level, "drawable", ctx.getPackageName());
		}
	    else {
			// Rounds down to a multiple of 1000 by dividing and then scaling by 50 and by 20. For
			// 12345 this gives 12, then 600, and the name uses 12000.
			level = level/1000;
			level *= 50;
			Log.w("at_icons", "at_notification - getting icon for level" + level);       
			return ctx.getResources().getIdentifier(val_char + "level" + (level*20), "drawable", ctx.getPackageName());
		}
	}

}
