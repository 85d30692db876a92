/*
 * Sends monitor readings to the receiver and checks the notification it posts: title, text, level
 * icon, ongoing flag and opener. It also covers persistent mode through a foreground service,
 * cancelling, graph mode with its history and custom views, the two alert levels, feed-only and
 * the graph bitmap. host.send delivers each reading and runs the queued work, so every check sees
 * the state after the receiver has finished. The static fields of notification are reset before
 * and after each test because they outlive a single test.
 */
package ccc71.at.icons;

import static ccc71.at.icons.host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.TextView;

import ccc71.at.db.at_graph_data;
import ccc71.at.db.at_graph_data_db;
import ccc71.bmw.icons.tma.bmw_notification;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class ReadingTest {
	@Before
	public void setUp() throws Exception {
		reset();
	}

	@After
	public void tearDown() throws Exception {
		reset();
	}

	@Test
	public void readingPostsOngoingNotification() throws Exception {
		send(reading(-350));
		Notification n = posted();
		assertEquals("Battery", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("-350mA", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(R.drawable.rlevel350, n.getSmallIcon().getResId());
		assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		// The content intent opens the component named in the reading's intent extra.
		assertEquals("com.example.monitor", shadowOf(n.contentIntent).getSavedIntent().getComponent().getPackageName());
	}

	@Test
	public void openerTargetingThisAppIsNotTaken() throws Exception {
		// An opener that names this app by component or by package is ignored, and the opener from
		// the earlier reading stays.
		send(reading(100));
		send(reading(100).putExtra("intent", "intent:#Intent;component=ccc71.bmw.icons.tma/ccc71.at.icons.preferences;end"));
		assertEquals("com.example.monitor", shadowOf(posted().contentIntent).getSavedIntent().getComponent().getPackageName());
		send(reading(100).putExtra("intent", "intent:#Intent;package=ccc71.bmw.icons.tma;end"));
		assertEquals("com.example.monitor", shadowOf(posted().contentIntent).getSavedIntent().getComponent().getPackageName());
	}

	@Test
	public void iconStepsAndClamp() {
		notification n = new bmw_notification();
		// Pairs of consume and expected icon: the level is rounded down to a step that grows with
		// size (15 to 10, 99 to 90, 1234 to 1200, 10500 to 10000) and is held at 19000; the sign
		// picks rlevel or glevel.
		Object[][] cases = {{0, "glevel0"}, {7, "glevel7"}, {-7, "rlevel7"}, {15, "glevel10"}, {99, "glevel90"},
				{-157, "rlevel150"}, {1234, "glevel1200"}, {2001, "glevel2000"}, {9999, "glevel9900"},
				{10500, "glevel10000"}, {15000, "glevel15000"}, {25000, "glevel19000"}, {-25000, "rlevel19000"}};
		for (Object[] c : cases) {
			n.prepareData(app(), new Intent().putExtra("consume", (Integer) c[0]), false);
			assertEquals(c[1], app().getResources().getResourceEntryName(notification.icon));
		}
		// Every level from -19000 to 19000 must resolve to a non-zero resource id.
		for (int level = -19000; level <= 19000; level++) {
			n.prepareData(app(), new Intent().putExtra("consume", level), false);
			assertNotEquals("level " + level, 0, notification.icon);
		}
	}

	@Test
	public void persistentModePostsThroughForegroundService() throws Exception {
		// With persistent on, the receiver starts service; starting it by hand must put it in the
		// foreground under id 1 with the reading's title.
		prefs(preferences.PREFS_PERSISTENT, true);
		send(reading(-350));
		Intent started = shadowOf(app()).getNextStartedService();
		assertEquals(service.class.getName(), started.getComponent().getClassName());
		Service s = Robolectric.buildService(service.class, started).create().startCommand(0, 1).get();
		assertEquals("Battery", shadowOf(s).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));
		assertEquals(1, shadowOf(s).getLastForegroundNotificationId());
		// before any opener has come, the notification opens nothing
		reset();
		// reset has cleared open_intent, and this reading carries a null intent extra, so no
		// opener is available.
		send(reading(-350).putExtra("intent", (String) null));
		Intent next = shadowOf(app()).getNextStartedService();
		s = Robolectric.buildService(service.class, next).create().startCommand(0, 1).get();
		assertNull(shadowOf(s).getLastForegroundNotification().contentIntent);
	}

	@Test
	public void cancelRemovesNotificationAndStopsService() throws Exception {
		send(reading(-350));
		assertNotNull(posted());
		// A reading without the title extra acts as a cancel and removes notification id 1.
		Intent cancel = reading(-350);
		cancel.removeExtra("title");
		send(cancel);
		assertNull(posted());
		// In persistent mode the same cancel stops service instead.
		prefs(preferences.PREFS_PERSISTENT, true);
		reset();
		send(reading(-350));
		send(cancel);
		assertEquals(service.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void graphModeKeepsHistoryAndShowsCustomViews() throws Exception {
		prefs(preferences.PREFS_ENABLED, true);
		prefs(preferences.PREFS_LEGEND, true);
		send(reading(-350));
		Notification n = posted();
		assertEquals(R.layout.new_custom_notification, n.contentView.getLayoutId());
		assertEquals(R.layout.new_custom_notification_v31_big, n.bigContentView.getLayoutId());
		android.view.View v = apply(n.contentView);
		assertEquals("-350mA", ((TextView) v.findViewById(R.id.text_min)).getText().toString());
		assertEquals("-350mA", ((TextView) v.findViewById(R.id.text_max)).getText().toString());
		// One reading stores one history row in the database.
		assertNotNull(notification.bitmap);
		assertEquals(1, stored());
		// a reading within the same interval adds no point; 35 s later, three
		send(reading(-200));
		assertEquals(1, notification.history.size());
		// lastUpdate is a private static long; moving it back by 35000 ms through reflection makes
		// the next reading see that time as passed, taking history and stored rows from 1 to 4.
		host.field(notification.class, "lastUpdate").set(null, (Long) host.field(notification.class, "lastUpdate").get(null) - 35000L);
		send(reading(-200));
		assertEquals(4, notification.history.size());
		assertEquals(4, stored());
	}

	/**
	 * Opens its own store, counts up to 100 rows with the second flag false, and closes it so its
	 * hold on the shared handle is released.
	 */
	private static int stored() {
		at_graph_data_db db = new at_graph_data_db(app());
		int rows = db.getHistory(100, false).size();
		db.close();
		return rows;
	}

	@Test
	public void alertsFollowTheTwoTriggerLevels() throws Exception {
		prefs("trigger1Level", 100);
		prefs("trigger2Level", 1000);
		// Readings rise through 100 and 1000 and then fall back: the channel follows the level
		// both ways, but only the two rises leave FLAG_ONLY_ALERT_ONCE clear.
		int[] levels = {50, 500, 1500, 500, 50};
		String[] channels = {"3C-Icons", "3C-Alert-0", "3C-Alert-1", "3C-Alert-0", "3C-Icons"};
		// only the updates that cross a trigger upwards may sound
		boolean[] alerts = {false, true, true, false, false};
		for (int i = 0; i < levels.length; i++) {
			send(reading(levels[i]));
			assertEquals("level " + levels[i], channels[i], posted().getChannelId());
			assertEquals("level " + levels[i], alerts[i], (posted().flags & Notification.FLAG_ONLY_ALERT_ONCE) == 0);
		}
	}

	@Test
	public void feedOnlyShowsNoNotification() throws Exception {
		send(reading(-350));
		assertNotNull(posted());
		// With feed-only on, the next reading leaves no notification posted.
		prefs(preferences.PREFS_ONLY_FEED, true);
		send(reading(-300));
		assertNull(posted());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void graphBaselineSitsAtZero() {
		// min_level and max_level still hold the largest and smallest int from reset here; data
		// holds a single point of 50.
		notification.width = 20;
		notification.strokes = 2;
		notification.use_graph_color = 0xff00ff00;
		ArrayList<at_graph_data> data = new ArrayList<>();
		at_graph_data point = new at_graph_data();
		point.data1 = 50;
		data.add(point);
		// -50..50: the bar for 50 rises from row 64 to the top
		Bitmap b = notification.drawBitmap(data, true);
		// Checks the bar's column at x 15: green near the top, clear near the bottom, and the
		// pixel at (5, 64) on the zero line is drawn.
		assertEquals(0xff00ff00, b.getPixel(15, 10));
		assertEquals(0, b.getPixel(15, 100));
		assertNotEquals(0, b.getPixel(5, 64));
		// 20..80: bars rise from the bottom
		notification.min_level = 20;
		notification.max_level = 80;
		Bitmap c = notification.drawBitmap(data, false);
		// With the range 20 to 80 and false, the bar fills from the bottom, so row 100 is green
		// and row 10 is clear.
		assertEquals(0xff00ff00, c.getPixel(15, 100));
		assertEquals(0, c.getPixel(15, 10));
	}
}
