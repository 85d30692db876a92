/*
 * Holds the shared statics for the icons tests: building explicit monitor broadcasts, sending them
 * and waiting, reading back the posted notification, writing preferences and reaching private
 * statics by reflection. reset runs before and after each test; it closes the graph database held
 * by notification and sets the statics of notification, the panel manager and preferences back to
 * their starting values. send and flush let broadcasts, AsyncTask work and main-looper messages
 * run before a test checks results.
 */
package ccc71.at.icons;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViews;

import com.samsung.android.sdk.look.cocktailbar.SlookCocktailManager;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/**
 * Test helper: plays the monitor app and the host's message loop, and clears the static state
 * that notification, preferences and the panel stand-in keep between tests in one class loader.
 */
final class host {
	static final String MONITOR = "intent:#Intent;component=com.example.monitor/.Main;end";

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	static void reset() throws Exception {
		// The store is closed before the reference is dropped, so its hold on the shared database
		// handle is released.
		Object db = field(notification.class, "graph_db").get(null);
		if (db != null)
			((ccc71.at.db.at_db) db).close();
		for (String name : new String[]{"mNotificationManager", "graph_db", "oldBitmap"})
			field(notification.class, name).set(null, null);
		for (String name : new String[]{"trigger_level_0", "trigger_level_1", "notified"})
			field(notification.class, name).set(null, false);
		field(notification.class, "lastUpdate").set(null, 0L);
		field(SlookCocktailManager.class, "instance").set(null, null);
		notification.use_graph_color = notification.use_graph_color2 = notification.icon_color = notification.back_color = 0;
		notification.history = new ArrayList<>();
		notification.bitmap = null;
		notification.text = null;
		notification.open_intent = null;
		// min_level starts at the largest int and max_level at the smallest, so any real reading
		// lies below the first and above the second.
		notification.min_level = Integer.MAX_VALUE;
		notification.max_level = Integer.MIN_VALUE;
		notification.cocktail_first = true;
		notification.cocktail_visible = false;
		preferences.sharedPrefs = null;
	}

	/**
	 * getDeclaredField finds only fields that cls declares itself, not inherited ones;
	 * setAccessible lets private ones be read and set.
	 */
	static Field field(Class<?> cls, String name) throws Exception {
		Field f = cls.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	/**
	 * Handles only Boolean and Integer values, and any other type fails the Integer cast; commit
	 * writes synchronously, so the value is in place for the next call.
	 */
	static void prefs(String key, Object value) {
		android.content.SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(app()).edit();
		if (value instanceof Boolean) e.putBoolean(key, (Boolean) value);
		else e.putInt(key, (Integer) value);
		e.commit();
	}

	/** Runs the queued background work and what it hands back to the main thread. */
	static void flush() throws Exception {
		// Each round idles the main looper, then waits for a marker on AsyncTask's serial
		// executor, which runs after tasks queued before it; three rounds let results posted back
		// to the main thread queue more work. get throws if the marker has not run within 20 s.
		for (int i = 0; i < 3; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			FutureTask<Void> marker = new FutureTask<>(() -> null);
			AsyncTask.SERIAL_EXECUTOR.execute(marker);
			marker.get(20, TimeUnit.SECONDS);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The monitor app's explicit broadcast to the manifest's receiver. */
	static Intent reading(int consume) {
		// reading(-350) carries title Battery, text -350mA, consume -350, the MONITOR opener and
		// rate 10, addressed to the receiver by class name.
		return new Intent().setComponent(new ComponentName(app(), "ccc71.bmw.icons.tma.bmw_notification"))
				.putExtra("title", "Battery").putExtra("text", consume + "mA").putExtra("consume", consume)
				.putExtra("intent", MONITOR).putExtra("rate", 10);
	}

	static void send(Intent intent) throws Exception {
		app().sendBroadcast(intent);
		flush();
	}

	/**
	 * Returns the active notification with id 1, or null when none is posted.
	 */
	static Notification posted() {
		for (StatusBarNotification sbn : app().getSystemService(NotificationManager.class).getActiveNotifications())
			if (sbn.getId() == 1)
				return sbn.getNotification();
		return null;
	}

	static View apply(RemoteViews views) {
		// Inflates the RemoteViews into a new FrameLayout parent so that their views can be looked
		// up and checked.
		return views.apply(app(), new FrameLayout(app()));
	}
}
