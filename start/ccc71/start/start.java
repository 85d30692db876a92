/*
 * The start. Android starts this app from its manifest; here Robolectric plays Android, and this
 * class does only the host's part: it starts the manifest's launcher activity and saves the
 * screen as a PNG, then sends the manifest's receiver the broadcast that the monitor app sends,
 * with the extras given as name=value arguments (title, text, consume, intent, rate, recording),
 * lets the receiver's background work finish, starts the service the app asked for, and prints
 * what the notification manager holds. It is not a test: the test command does not run it.
 */
package ccc71.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RemoteViews;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.FutureTask;

/**
 * The Robolectric runner builds the Android environment, and main reaches it through JUnitCore.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class start {
	static final File OUT = new File("target/start");

	/**
	 * Each argument must contain '=': otherwise indexOf returns -1 and substring(0, -1) throws.
	 * Only the first '=' splits, so "title=a=b" sets start.title to "a=b".
	 */
	public static void main(String[] args) {
		for (String arg : args) {
			int eq = arg.indexOf('=');
			System.setProperty("start." + arg.substring(0, eq), arg.substring(eq + 1));
		}
		// A run through JUnitCore gets the Robolectric environment. Failures print their traces,
		// and the exit status is 1 if any test failed.
		org.junit.runner.Result result = JUnitCore.runClasses(start.class);
		for (Failure failure : result.getFailures())
			System.err.println(failure.getTrace());
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	@SuppressWarnings("unchecked")
	public void run() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		PackageManager pm = app.getPackageManager();
		OUT.mkdirs();

		Intent launch = pm.getLaunchIntentForPackage(app.getPackageName());
		// The launch intent comes from the manifest's launcher activity. setup then takes the
		// activity through create, start and resume, so its decor view has content to draw.
		Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
		save(activity.getWindow().getDecorView(), new File(OUT, "screen.png"));

		// Only the first receiver that the package declares gets the broadcast.
		String receiver = pm.getPackageInfo(app.getPackageName(), PackageManager.GET_RECEIVERS).receivers[0].name;
		Intent reading = new Intent().setComponent(new ComponentName(app.getPackageName(), receiver));
		for (String name : new String[]{"title", "text", "intent"})
			if (System.getProperty("start." + name) != null)
				reading.putExtra(name, System.getProperty("start." + name));
		// These extras are ints, and a value that is not a number throws NumberFormatException.
		for (String name : new String[]{"consume", "rate"})
			if (System.getProperty("start." + name) != null)
				reading.putExtra(name, Integer.parseInt(System.getProperty("start." + name)));
		// parseBoolean gives true only for "true", in any case, and false for any other value.
		if (System.getProperty("start.recording") != null)
			reading.putExtra("recording", Boolean.parseBoolean(System.getProperty("start.recording")));
		app.sendBroadcast(reading);
		// Each round drains the main looper, then queues a marker on the serial executor and waits
		// for it, so every task queued before it has finished. The next round's idle delivers
		// their results, which may queue more work, so three rounds allow a chain up to three
		// steps deep.
		for (int i = 0; i < 3; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			FutureTask<Void> marker = new FutureTask<>(() -> null);
			AsyncTask.SERIAL_EXECUTOR.execute(marker);
			marker.get();
		}
		shadowOf(Looper.getMainLooper()).idle();

		// Only the first recorded service start is run, with create and then startCommand using
		// flags 0 and startId 1.
		Intent started = shadowOf(app).getNextStartedService();
		if (started != null) {
			Robolectric.buildService((Class<? extends android.app.Service>) Class.forName(started.getComponent().getClassName()), started)
					.create().startCommand(0, 1);
			System.out.println("service: " + started.getComponent().getClassName() + " runs");
		} else
			System.out.println("service: not running");

		NotificationManager nm = app.getSystemService(NotificationManager.class);
		for (StatusBarNotification sbn : nm.getActiveNotifications()) {
			Notification n = sbn.getNotification();
			// getResId works only if the small icon was built from a resource.
			System.out.println("notification " + sbn.getId()
					+ ": title=" + n.extras.getCharSequence(Notification.EXTRA_TITLE)
					+ " text=" + n.extras.getCharSequence(Notification.EXTRA_TEXT)
					+ " icon=" + app.getResources().getResourceEntryName(n.getSmallIcon().getResId())
					+ " channel=" + n.getChannelId()
					+ " ongoing=" + ((n.flags & Notification.FLAG_ONGOING_EVENT) != 0)
					+ " contentIntent=" + (n.contentIntent != null));
			// Every notification writes the same two files, so the last one's images remain; a
			// null view writes nothing.
			save(n.contentView, new File(OUT, "notification.png"));
			save(n.bigContentView, new File(OUT, "notification_big.png"));
		}
		if (nm.getActiveNotifications().length == 0)
			System.out.println("no notification");
	}

	private static void save(RemoteViews views, File file) throws Exception {
		if (views == null)
			return;
		Application app = RuntimeEnvironment.getApplication();
		FrameLayout parent = new FrameLayout(app);
		// apply inflates the remote views against a parent that is thrown away afterwards, which
		// gives them layout params to measure with.
		save(views.apply(app, parent), file);
	}

	private static void save(View view, File file) throws Exception {
		int width = view.getResources().getDisplayMetrics().widthPixels;
		int height = view.getResources().getDisplayMetrics().heightPixels;
		// Views that ask to match their parent get exactly the screen height. Any other view may
		// take up to the screen height and is sized to its content.
		boolean whole = view.getLayoutParams() != null && view.getLayoutParams().height == ViewGroup.LayoutParams.MATCH_PARENT;
		view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
				whole ? View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY)
						: View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST));
		view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
		// The height is at least 1 because createBitmap rejects a zero height, which a view with
		// no content can measure to.
		Bitmap bitmap = Bitmap.createBitmap(view.getMeasuredWidth(), Math.max(1, view.getMeasuredHeight()), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so the quality argument 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("saved " + file);
	}
}
