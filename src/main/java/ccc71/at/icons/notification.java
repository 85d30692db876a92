/*
 * Receiver and Samsung edge-panel (cocktail) provider that turns intents carrying a title and a
 * level into one ongoing notification, optionally drawn as a bar graph. Cocktail actions go to the
 * superclass. Other intents run in an AsyncTaskToast's doInBackground, where the subclass's
 * prepareData runs before the static level, level2, text and icon are read. Crossing a trigger
 * level picks a high-importance channel on API 26+, or a toast with sound or vibration below that.
 * Graph samples go to history and at_graph_data_db, are drawn by drawBitmap into the static
 * bitmap, and feed getContent and performUpdate. All state is static, so every subclass shares it.
 */
package ccc71.at.icons;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.content.res.ResourcesCompat;

import ccc71.at.db.at_graph_data;
import ccc71.at.db.at_graph_data_db;
import ccc71.utils.AsyncTaskToast;

import com.samsung.android.sdk.look.cocktailbar.SlookCocktailManager;
import com.samsung.android.sdk.look.cocktailbar.SlookCocktailProvider;

import java.util.ArrayList;
import java.util.Date;

public abstract class notification extends SlookCocktailProvider {
	
	public static final boolean DEBUG = true;
	/**
	 * Sentinels meaning no level seen yet. Each update widens max_level and min_level to include
	 * level, and level2 when dual, and replaces a sentinel with the first value.
	 */
	protected static int max_level = Integer.MIN_VALUE;
	protected static int min_level = Integer.MAX_VALUE;
	protected static boolean using_levels;
	protected static String text;
	protected static int icon;
	/**
	 * Set once a notification has been handed out. In only-feed mode it makes the cancel and
	 * stopService happen just once.
	 */
	private static boolean notified = false;
	/**
	 * Graph samples, oldest first. drawBitmap puts the last entry at the right edge and older ones
	 * to its left.
	 */
	static ArrayList<at_graph_data> history = new ArrayList<>();
	public static final int GRAPH_HEIGHT = 128;
	protected static boolean use_custom_view;
	protected static boolean show_legend, make_persistent;
    protected static int level = 0;
    protected static int level2 = 0;
    /**
     * Time in ms up to which samples have been added. It stays 0 until the first graph update
     * seeds it.
     */
    private static long lastUpdate = 0;
	protected static boolean auto_scale;
	protected static boolean dual;
	public static int back_color, icon_color, use_graph_color, use_graph_color2;
	public static boolean hide_icon;
	public static int graph_color = 0xff33b5e5;
	public static int graph_color2 = 0xffe5e533;
	/**
	 * Previous graph bitmap, held until the new notification has been handed out and then
	 * recycled.
	 */
	private static Bitmap oldBitmap;
	static Bitmap bitmap;
	/**
	 * Pixel width of one graph bar. It also divides the screen width to give how many samples fit.
	 */
	static int strokes;
	/**
	 * Longer side of the display in pixels, used as the bitmap width so the graph spans a
	 * landscape screen.
	 */
	static int width;
	private static NotificationManager mNotificationManager;
	/**
	 * Threshold flags: each is set when the level first rises above its trigger and cleared when
	 * it falls back, so each crossing alerts once.
	 */
	private static boolean trigger_level_1 = false, trigger_level_0 = false;
	private static at_graph_data_db graph_db;
	
	/**
	 * Passed to setWhen, though the time itself is hidden.
	 */
	public static long start_time=System.currentTimeMillis();
	
	/**
	 * Activity opened from the notification. It is replaced only by a parsed opener that
	 * isExternalOpener accepts.
	 */
	public static Intent open_intent = null;
	
	/**
	 * Runs first on each titled update. The threshold checks and the builder read static fields
	 * such as level, level2, text and icon right after it.
	 */
	protected abstract void prepareData(Context ctx, Intent intent, boolean recording);
	protected abstract String formatData(Context ctx, int level);
	protected int [] getDataRange() {return null;}
	
	@Override
	public void onReceive(final Context ctx, final Intent intent) {
		Log.w("at_icons","at_notification - Received intent "+intent.getAction());
		if (intent.getAction() != null && intent.getAction().startsWith("com.samsung.android.cocktail.action.")) {
			super.onReceive(ctx, intent);
			return;
		}
		new AsyncTaskToast(ctx) {
			@Override
			protected Void doInBackground(Void... params) {
				doOnReceive(ctx, intent, this);
				return null;
			}
		}.execute();
	}
	
	/**
	 * Extras: title (null means cancel), recording (passed to prepareData), intent (URI of the
	 * activity to open) and rate, the sampling interval in seconds, 10 by default.
	 */
	private void doOnReceive(Context ctx, Intent intent, AsyncTaskToast toaster) {
		String title = intent.getStringExtra("title");
		boolean recording = intent.getBooleanExtra("recording", false);
		String opener_uri = intent.getStringExtra("intent");
		int rate = intent.getIntExtra("rate", 10); //in seconds
		
		// A URI that fails to parse or targets this package is only logged, and the previous
		// open_intent is kept.
		if (opener_uri != null) {
			try {
				Intent opener = Intent.parseUri(opener_uri, 0);
				if (isExternalOpener(ctx, opener))
					open_intent = opener;
				else
					Log.w("at_icons","at_notification - Ignoring intent opener targeting this package");
			}catch(Exception e) {
				Log.w("at_icons","at_notification - Failed to retrieve intent opener "+e.getMessage());
			}
		}
		
		// Cancel request: the notification is removed and the foreground service stopped, with no
		// data prepared.
		if (title == null) { //cancel
			if (mNotificationManager == null)
				mNotificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
			
			if (mNotificationManager != null)
				mNotificationManager.cancel(service.NOTIFICATION_ID);
			
			service.stopService(ctx);
				
		} else {
			prepareData(ctx, intent, recording);
			Log.w("at_icons","at_notification - Using icon "+icon);
			//check if we've crossed a threshold
			int trigger1 = preferences.getTriggerLevel(ctx, 1);
			boolean alert = false;
			// Example with trigger0 = 50 and trigger1 = 80: level 60 sets flag 0 and alerts. Level
			// 90 sets flag 1 and alerts while flag 0 stays set. Level 70 clears flag 1 without
			// alerting. Level 40 clears flag 0, so the next rise above 50 alerts again.
			if (level > trigger1) {
				if (trigger_level_1 == false) { //first time
					trigger_level_1 = true;
					alert = true;
					// Below API 26 the alert is a toast plus sound or vibration; from 26 on, this
					// update may alert, through the high-importance channel chosen further down.
					if (Build.VERSION.SDK_INT < 26)
						triggerNotification(ctx,toaster,level, trigger1, preferences.getTriggerSound(ctx, 1));
				}
			} else {
				trigger_level_1 = false; //make sure this activates again if we drop back to a lower level
			
				int trigger0 = preferences.getTriggerLevel(ctx, 0);
				if (level > trigger0) {
					if (trigger_level_0 == false) { //first time
						trigger_level_0 = true;
						alert = true;
						if (Build.VERSION.SDK_INT < 26)
							triggerNotification(ctx,toaster,level, trigger0, preferences.getTriggerSound(ctx, 0));
					}
				} else {
					trigger_level_0 = false; //make sure this activates again if we drop back to a lower level
				}
			}
			
			
			// Preferences and width are read only while mNotificationManager is null, so later
			// preference changes aren't picked up once it is held.
			if (mNotificationManager == null) {
				use_custom_view = preferences.getGraphEnabled(ctx);
				show_legend = preferences.getLegendEnabled(ctx);
				make_persistent = preferences.getPersistent(ctx);
				use_graph_color = preferences.getGraphColor(ctx);
				icon_color = preferences.getIconColor(ctx);
				if (icon_color == 0) //fall back to the graph color when no icon color is set
					icon_color = use_graph_color;
				use_graph_color2 = preferences.getGraphColor2(ctx);
				back_color = preferences.getBackColor(ctx);
				strokes = preferences.getGraphStroke(ctx);
				hide_icon = preferences.getHideIcon(ctx);
				Log.w("at_icons","at_notification - Initializing notification data");
				mNotificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
				
				DisplayMetrics metrics = ctx.getResources().getDisplayMetrics();
				width = Math.max(metrics.widthPixels,metrics.heightPixels); //horizontal screen
			}
			
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				NotificationManager notificationManager = ctx.getSystemService(NotificationManager.class);
				// The id of the channel.
				String id = "3c_icon";
				// The user-visible name of the channel.
				CharSequence name = "3C Icon";
				// The user-visible description of the channel.
				String description = "3C Notification Channel";
				int importance = NotificationManager.IMPORTANCE_DEFAULT;
				

				NotificationChannel mChannel = new NotificationChannel(id, name, importance);

				// Configure the notification channel.
				mChannel.setDescription(description);

				notificationManager.createNotificationChannel(mChannel);
			}
			
			// open_intent is null until a valid "intent" extra has been seen; the notification then
			// has no content intent.
			NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx)
				.setAutoCancel(false)
				.setOngoing(true)
				.setOnlyAlertOnce(!alert)
				.setPriority(hide_icon? Notification.PRIORITY_MIN: Notification.PRIORITY_DEFAULT)
				.setSmallIcon(icon) // This is the icon to display
				.setContentText(text) // the message to display.
				.setContentTitle(title) // the name to display.
				.setWhen(start_time)
				.setShowWhen(false)
				.setColor(icon_color)
				.setContentIntent(open_intent == null ? null : PendingIntent.getActivity(ctx, 1,
						open_intent,
						PendingIntent.FLAG_IMMUTABLE));
			
			// A hidden icon also drops the priority to minimum, and no large icon is set.
			if (hide_icon) {
				
				Log.w("at_icons","at_notification - Hidden icon, set large icon now from "+icon);
				
			} else { //set bitmap for big icon
				// The cast requires icon to be a bitmap drawable resource; another drawable type
				// throws ClassCastException here.
				Bitmap bitmap_big = ((BitmapDrawable)ResourcesCompat.getDrawable(ctx.getResources(),icon, ctx.getTheme())).getBitmap();
				builder.setLargeIcon(bitmap_big);
			}
			
			if (use_custom_view) {
				if (DEBUG) Log.w("at_icons","at_notification - Using custom view");
				
				// On first graph use the database is opened and up to width/strokes stored samples
				// are loaded. When any exist, the database's min and max replace the sentinels.
				if (graph_db == null) {
					graph_db = new at_graph_data_db(ctx);
					history = graph_db.getHistory(width/strokes, dual);
			        
			    	if (history.size() != 0) {
			    		min_level = graph_db.min;
			    		max_level = graph_db.max;
			    	}
					
					if (DEBUG) Log.v("at_icons","at_notification - Received "+history.size()+" records");
				}
				
				// Widens the range to include the current level; the sentinel test also adopts the
				// first value seen.
				if (level > max_level || max_level == Integer.MIN_VALUE)
					max_level = level;
				
				if (level < min_level || min_level == Integer.MAX_VALUE)
					min_level = level;
				
				if (DEBUG) Log.d("at_icons","at_notification - Using min: "+min_level+" and max: "+max_level);
				
				if (dual) {
					if (DEBUG) Log.w("at_icons","at_notification - Using dual view");
					if (level2 > max_level || max_level == Integer.MIN_VALUE)
						max_level = level2;
					
					if (level2 < min_level || min_level == Integer.MAX_VALUE)
						min_level = level2;
				}

				//keep only as many records as fit in the graph
				int max_records = (dual ? width>>1 : width) / strokes;
				// Example: width 1920 and strokes 4 keep 480 records, or 240 when dual, because
				// dual draws two bars per sample. The oldest entries are dropped first.
				while (history.size() > max_records)
					history.remove(0);
				
				long when = new Date().getTime();
				
				// Seeding lastUpdate one interval back makes the loop below add exactly one sample
				// on the first update.
				if (lastUpdate == 0) {
					Log.w("at_icons","at_notification - First time with "+history.size()+" data set");
					lastUpdate = when - (rate*1000L); //calculate update rate (in ms)
				}
				// Adds one sample per elapsed interval, each holding the current values. With rate
				// 10 and 35 s since lastUpdate, three copies are stored and lastUpdate advances 30
				// s, carrying the 5 s remainder. Updates within one interval add none.
				while ((when - lastUpdate) >= (rate*1000L)) {
					at_graph_data data = new at_graph_data();
					data.data1 = level;
					data.data2 = level2;
					history.add(data);
					
					graph_db.addHistory(level, level2);

					lastUpdate += rate*1000L;
				}
				
				//recycle the old bitmap data
				oldBitmap = bitmap;
				
				Log.w("at_icons","at_notification - Preparing graphic with "+history.size()+" data set");
				
				// The new bitmap replaces the static one read by getContent and performUpdate.
				// oldBitmap is recycled only at the end of this update.
				bitmap = drawBitmap(history, false);
				Log.w("at_icons","at_notification - Ready - Go");
				
				// Android 12 (API 31) and later also get the big layout, with the same graph and
				// legend.
				builder.setContent(getContent(ctx, R.layout.new_custom_notification));
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
					builder.setCustomBigContentView(getContent(ctx, R.layout.new_custom_notification_v31_big));
				}
			} else {
				if (DEBUG) Log.w("at_icons","at_notification - Using standard view "+title+" - "+text);
				builder.setContentTitle(title);
				builder.setContentText(text); // the message to display.
				
				// Without the graph, the range is tracked only when using_levels is set, by the
				// same widening rules as the graph path.
				if (using_levels) {
					if (level > max_level || max_level == Integer.MIN_VALUE)
						max_level = level;
					
					if (level < min_level || min_level == Integer.MAX_VALUE)
						min_level = level;
					
					if (DEBUG) Log.d("at_icons","at_notification - Using min: "+min_level+" and max: "+max_level);

					if (dual) {
						if (DEBUG) Log.w("at_icons","at_notification - Using dual view");
						if (level2 > max_level || max_level == Integer.MIN_VALUE)
							max_level = level2;
						
						if (level2 < min_level || min_level == Integer.MAX_VALUE)
							min_level = level2;
					}
				}
				
			}

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				// An alert channel is used only while a threshold flag is set; the level 0 flag
				// stays set while the level is above trigger 1, so level 1 wins then.
				if (trigger_level_0 && !trigger_level_1) { //alert!
					// The id of the channel.
					String id = "3C-Alert-0";
					// The user-visible name of the channel.
					CharSequence name = "3C Alert Level 1";
					// The user-visible description of the channel.
					String description = "3C Alert Level 1";
					int importance = NotificationManager.IMPORTANCE_HIGH;

					NotificationChannel mChannel = new NotificationChannel(id, name, importance);

					// Configure the notification channel.
					mChannel.setDescription(description);
					if (Build.VERSION.SDK_INT >= 29) {
						mChannel.setAllowBubbles(true);
					}

					// Pattern: no delay, 200 ms on, 200 ms off. The level 2 channel below adds a
					// second pulse.
					mChannel.setVibrationPattern(new long[]{0,200,200});

					mNotificationManager.createNotificationChannel(mChannel);

					builder.setChannelId(id);
				} else if (trigger_level_1) { //alert!
					// The id of the channel.
					String id = "3C-Alert-1";
					// The user-visible name of the channel.
					CharSequence name = "3C Alert Level 2";
					// The user-visible description of the channel.
					String description = "3C Alert Level 2";
					int importance = NotificationManager.IMPORTANCE_HIGH;

					NotificationChannel mChannel = new NotificationChannel(id, name, importance);

					// Configure the notification channel.
					mChannel.setDescription(description);

					if (Build.VERSION.SDK_INT >= 29) {
						mChannel.setAllowBubbles(true);
					}

					mChannel.setVibrationPattern(new long[]{0,200,200,200,200});


					mNotificationManager.createNotificationChannel(mChannel);

					builder.setChannelId(id);
				} else {
					//TODO: check - only create this if it's not already there?
					// The id of the channel.
					String id = "3C-Icons";
					// The user-visible name of the channel.
					CharSequence name = "3C Icons";
					// The user-visible description of the channel.
					String description = "3C Notification Icons";
					int importance = NotificationManager.IMPORTANCE_DEFAULT;
					NotificationChannel mChannel = new NotificationChannel(id, name, importance);

					// Configure the notification channel.
					mChannel.setDescription(description);
					mNotificationManager.createNotificationChannel(mChannel);
					builder.setChannelId(id);
				}
			}

				Notification notice = builder.build();
				
				try {
		        	// The edge panel is refreshed even in only-feed mode. Its failures are logged
		        	// and don't stop the notification.
		        	updateCocktail(ctx);
				} catch (Exception e) {
					Log.w("at_icons", "Failed to update cocktail",e);
				}
				
				// Only-feed mode: nothing is posted, and an earlier notification is cancelled
				// once. The old bitmap is recycled here because this path returns before the
				// common recycle.
				if (preferences.getOnlyFeed(ctx)) {
					if (notified) {
						if (mNotificationManager == null)
							mNotificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
						if (mNotificationManager != null)
							mNotificationManager.cancel(service.NOTIFICATION_ID);
						service.stopService(ctx);
						notified = false;
					}
					if (use_custom_view && oldBitmap != null) {
						oldBitmap.recycle(); //take out the trash
						oldBitmap = null;
					}
					return;
				}
				notified = true;
				// Persistent mode hands the notification to the foreground service. Otherwise it
				// is posted directly, but only when a content intent exists.
				if (make_persistent) {
					Log.w("at_icons","at_notification - Notifying using foreground service"); 
					
				    service.startService(ctx, notice);
				    
				} else {
					Log.w("at_icons","at_notification - Notifying using notification manager");
					if (notice.contentIntent != null)
						mNotificationManager.notify(service.NOTIFICATION_ID, notice);
					else
						Log.e("at_icons", "cannot launch notification: no intent!");
				}

			// The previous bitmap is recycled only after the new notification has been handed out.
			if (use_custom_view && oldBitmap != null) {
				oldBitmap.recycle(); //take out the trash
				oldBitmap = null;
			}
		}
	}
	
	/**
	 * Strips the selector and all URI-grant flags from the opener in place. It then rejects the
	 * opener if its explicit component or its package is this app. An opener with neither set is
	 * accepted, and the stripped intent is what gets stored.
	 */
	private static boolean isExternalOpener(Context ctx, Intent opener) {
		opener.setSelector(null);
		opener.removeFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
				| Intent.FLAG_GRANT_WRITE_URI_PERMISSION
				| Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
				| Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
		String own = ctx.getPackageName();
		ComponentName component = opener.getComponent();
		if (component != null && own.equals(component.getPackageName()))
			return false;
		return !own.equals(opener.getPackage());
	}
	
	/**
	 * Fills a graph layout from the static state: bitmap, text, icon tinted with icon_color and
	 * back_color behind the graph. With the legend on, min and max are formatted at 8 dip and a
	 * min of 0 is left blank. With it off, the legend is hidden and cleared.
	 */
	private RemoteViews getContent(Context ctx, int layout) {
		RemoteViews remoteViews = new RemoteViews(ctx.getPackageName(), layout);
		remoteViews.setImageViewBitmap(R.id.image, bitmap);
		
		remoteViews.setTextViewText(R.id.text, text);
		if (show_legend) {
			if (min_level != 0)
				remoteViews.setTextViewText(R.id.text_min,formatData(ctx, min_level));
			else
				remoteViews.setTextViewText(R.id.text_min,"");
			
			remoteViews.setTextViewText(R.id.text_max,formatData(ctx, max_level));
	    	remoteViews.setTextViewTextSize(R.id.text_max, TypedValue.COMPLEX_UNIT_DIP, 8);
	    	remoteViews.setTextViewTextSize(R.id.text_min, TypedValue.COMPLEX_UNIT_DIP, 8);
	    	remoteViews.setViewVisibility(R.id.legend,View.VISIBLE);
		} else {
		    remoteViews.setViewVisibility(R.id.legend,View.GONE);
		    remoteViews.setTextViewText(R.id.text_min,"");		
		    remoteViews.setTextViewText(R.id.text_max,"");
		}
		remoteViews.setImageViewResource(R.id.icon, icon);

		remoteViews.setInt(R.id.icon_background, "setColorFilter", icon_color);
		remoteViews.setInt(R.id.image,"setBackgroundColor", back_color);
		return remoteViews;
	}
	 
	/**
	 * Draws the samples as vertical bars into a new width x 128 bitmap, newest at the right, each
	 * bar running from its scaled value to the baseline min_y. The guide lines use the graph color
	 * with its alpha byte masked by 0x80, which halves an opaque color.
	 */
	static Bitmap drawBitmap(ArrayList<at_graph_data> data, boolean bidir) {
		Bitmap bitmap = Bitmap.createBitmap(width, GRAPH_HEIGHT, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(bitmap); 

		Paint p = new Paint(); 
		p.setDither(true);
		p.setAntiAlias(true);
		
		p.setStrokeWidth(1);
		p.setColor(0x80ffffff&use_graph_color); 
		
		c.drawLine(0, 0, width, 0, p);
	     
	    int max_y = GRAPH_HEIGHT-1;
	    c.drawLine(0, max_y, width, max_y, p);
	    
        int data_size=data.size();

        int min_y;
        
        int min_l=0, max_l=0;
        
	    // Auto scale uses a fixed 0..100 range with the baseline at the bottom. Otherwise the
	    // range is -50..50 when bidir, or the tracked min_level..max_level.
	    if (auto_scale) {
	    	min_l = 0;
	    	max_l = 100;
            min_y = GRAPH_HEIGHT;
	    } else {
		    if (bidir) {
	        	min_l = -50;
	        	max_l = 50;
		    } else {
		    	min_l = min_level;
		    	max_l = max_level;
		    }
		    
		    // Keeps the divisor max_l - min_l at least 1: for example, min and max both 42 become
		    // 42..43.
		    if (max_l == min_l)
		    	max_l = min_l+1;
		    
		    // A range spanning zero puts the baseline at the zero line and draws it: -20..60 gives
		    // 128 + (128 * -20) / 80 = 96. An all-nonpositive range uses the top, and any other
		    // range the bottom.
		    if (min_l < 0 && max_l > 0) {
		    	min_y = GRAPH_HEIGHT+(GRAPH_HEIGHT*min_l)/(max_l-min_l);
	            c.drawLine(0, min_y, width, min_y, p);
		    } else if (max_l <= 0 && min_l <= 0) {
		    	min_y = 0;
			} else {
				min_y = GRAPH_HEIGHT;
		    }
	    }
	    
		Log.d("at_icons","at_notification - Actually using min: "+min_l+" and max: "+max_l+" ("+auto_scale+")");
		
		p.setStrokeWidth(strokes);
                
        // Dual: each sample takes two adjacent bars, level2 in color 2 at width - strokes*k and
        // level in color 1 one stroke left, with k growing by 2 per sample. With width 1000 and
        // strokes 4 the newest pair sits at x 992 and 988, the next at 984 and 980.
        if (dual) {
        	int k=2;
        	for (int i=1;i<=data_size; i++, k++) {
        		int j = data_size-i;
        		int y1 = ((data.get(j).data1-min_l)*GRAPH_HEIGHT)/(max_l-min_l);
        		int y2 = ((data.get(j).data2-min_l)*GRAPH_HEIGHT)/(max_l-min_l);
        		p.setColor(use_graph_color2);
        		c.drawLine(width-strokes*k, GRAPH_HEIGHT-y2, width-strokes*k, min_y, p);
            	p.setColor(use_graph_color);
        		c.drawLine(width-strokes*(++k), GRAPH_HEIGHT-y1, width-strokes*k, min_y, p);
        	}
        } else {
        	p.setColor(use_graph_color);
        	int v;
        	// Single: sample i from the end is drawn at width - strokes*(i+1). With range 0..100,
        	// a value of 50 gives v = 64, a bar from y = 64 to the baseline.
        	for (int i=1;i<=data_size; i++) {
        		int j = data_size-i;
            	v = ((data.get(j).data1-min_l)*GRAPH_HEIGHT)/(max_l-min_l);
        		c.drawLine(width-strokes*(i+1), GRAPH_HEIGHT-v, width-strokes*(i+1), min_y, p);
        	}
        }
		return bitmap;
	}
	
	/**
	 * Below API 26 the alert is a toast naming the value and the crossed trigger. It then plays
	 * the configured ringtone, or, when no sound is set, plays a vibration pattern once (repeat
	 * index -1).
	 */
	private void triggerNotification(Context ctx, AsyncTaskToast toaster, int level, int trigger_level, String sound) {
		toaster.showToast(ctx.getString(R.string.text_threshold,
				ctx.getString(R.string.data_name),
				formatData(ctx, level), formatData(ctx, trigger_level)));
		if (sound != null) {
			Ringtone r = RingtoneManager.getRingtone(ctx, Uri.parse(sound));
			r.play();
		} else {
			Vibrator v = (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);
			if (v != null) {
				long [] pattern = { 0, 200, 200, 200};
				v.vibrate(pattern, -1);
			}
		}
	}
	
	/**
	 * Edge panel state: visible follows onVisibilityChanged, and first lets updateCocktail try
	 * once, checking SLook support, before any visibility event.
	 */
	public static boolean cocktail_visible = false;
	public static boolean cocktail_first = true;

	@Override
	public void onUpdate(Context context
		, SlookCocktailManager cocktailManager
		, int[] cocktailIds) {
		Log.w("at_icons","at_notification - cocktail.onUpdate("+cocktailIds[0]+")");
		performUpdate(context, cocktailManager, cocktailIds);
	}
	
	@Override
	public void onVisibilityChanged(Context context, int cocktailId, int visibility) {
	   Log.w("at_icons","at_notification - cocktail.onVisibilityChanged("+cocktailId+", "+visibility+")");
	   // Becoming visible triggers an immediate refresh of that panel.
	   if(visibility == SlookCocktailManager.COCKTAIL_VISIBILITY_SHOW) {
	      cocktail_visible = true;
		  SlookCocktailManager cocktailManager = SlookCocktailManager.getInstance(context);
		  onUpdate(context, cocktailManager, new int[]{cocktailId});
	   } else {
	      cocktail_visible = false;
	   }
	}
	
	/**
	 * Runs only while a panel is visible or on the first call. If SLook isn't supported on that
	 * first call, both flags are cleared and no further attempt is made until a panel reports
	 * visible. Throwable is caught so a device without the Samsung SDK only logs.
	 */
	public void updateCocktail(Context context) {
		try {
			if (cocktail_visible || cocktail_first) {
				if (cocktail_first && preferences.isSLookSupported(context) == false) {
					cocktail_visible = false;
					cocktail_first = false;
					return;
				}
				cocktail_first = false;
				SlookCocktailManager cocktailManager = SlookCocktailManager.getInstance(context);
				int cocktailIds[] = cocktailManager.getCocktailIds(new ComponentName(context.getPackageName(), this.getClass().getName()));
				performUpdate(context, cocktailManager, cocktailIds);
			}
		} catch (Throwable e) {
			Log.e("at_icons", "Failed to update Samsung cocktail - not available?");
		}
	}

	/**
	 * Without text yet, a no-data layout is pushed at once and a background task checks the listed
	 * packages. If one is installed, the task enables only-feed mode and broadcasts a register
	 * request carrying this package name. The panels then get a waiting or not-installed message.
	 * With text, the graph layout (bitmap plus optional legend) or the standard layout is used.
	 */
	private void performUpdate(final Context context, final SlookCocktailManager cocktailManager, final int[] cocktailIds) {
        Log.w("at_icons","cocktail.onUpdate() - landscape "+ (context.getResources().getConfiguration().orientation== Configuration.ORIENTATION_LANDSCAPE));
        RemoteViews views;
        if (text==null) {
	        	//broadcast request to update value
        		new AsyncTask<Void, Void, Void>() {
        			boolean installed;
        			@Override
        			protected Void doInBackground(Void... params) {
        				installed = preferences.isInstalled(context,"ccc71.at");
        				if (!installed) installed = preferences.isInstalled(context,"ccc71.at.free");
        				if (!installed) installed = preferences.isInstalled(context,"ccc71.bmw");
        				if (!installed) installed = preferences.isInstalled(context,"ccc71.bmw.pro");
        				if (!installed) installed = preferences.isInstalled(context,"ccc71.pmw");
        				if (!installed) installed = preferences.isInstalled(context,"ccc71.pmw.pro");
        				if (installed) {
        					Log.w("at_icons","cocktail.onUpdate() - sending broadcast to request update "+notification.this.getClass().getSimpleName());
    						if (!preferences.isOnlyFeedSet(context))
    							preferences.setOnlyFeed(context);
        					Intent i =new Intent("ccc71.at.register."+notification.this.getClass().getSimpleName());
	        				i.putExtra("ccc71.at.packagename", context.getPackageName());
	        				context.sendBroadcast(i);
        				}
        				return null;
        			}
					@Override
					protected void onPostExecute(Void result) {
						RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.icon_cocktail_no_data);
						if (!installed)
							views.setTextViewText(R.id.id_text, context.getString(R.string.no_data_not_installed));
						else
							views.setTextViewText(R.id.id_text, context.getString(R.string.no_data_waiting));
						for (int i: cocktailIds) {
						   cocktailManager.updateCocktail(i, views);
						}
					}
				}.execute();
        		views = new RemoteViews(context.getPackageName(), R.layout.icon_cocktail_no_data);
        } else {
			if (use_custom_view && bitmap != null) {
				views = new RemoteViews(context.getPackageName(), R.layout.icon_cocktail_custom);
				views.setImageViewBitmap(R.id.image, bitmap);
				
				if (show_legend) {
		        	String smin=formatData(context, min_level);
		        	String smax=formatData(context, max_level);
		        	
	 		        if (DEBUG) Log.d("at_icons","Drawing min: "+min_level+" and max: "+max_level+" ("+auto_scale+")");
		        	
		        	if (min_level != 0)
		        		views.setTextViewText(R.id.text_min,smin);
		        	else
		        		views.setTextViewText(R.id.text_min,"");
					

		        	views.setTextViewText(R.id.text_max,smax);
		        		
				} else {
					views.setTextViewText(R.id.text_min, "");
					views.setTextViewText(R.id.text_max, "");
				}
			} else {
				views = new RemoteViews(context.getPackageName(), R.layout.icon_cocktail_standard);				
			}
			
			views.setTextViewText(R.id.text, text);

			views.setImageViewResource(R.id.icon, icon);
        }
		for (int i: cocktailIds) {
		   cocktailManager.updateCocktail(i, views);
		}
	}
}
