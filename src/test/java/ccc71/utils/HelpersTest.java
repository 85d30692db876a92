/*
 * Checks, under Robolectric, the helpers that format frequencies and sizes, lower colours, tint
 * and hue-shift drawables, load a hue-shifted drawable on a background task, and grey a button
 * when it is disabled. Each test calls the helpers directly and asserts on strings, packed ARGB
 * ints or pixels of the bitmaps they return. The drawable tests read pixel (12, 12), which is
 * expected to take the colour, and pixel (0, 0), which is expected to stay transparent. The
 * background test waits for the task and then drains the main looper before it reads the view.
 */
package ccc71.utils;

import static org.junit.Assert.*;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.ImageView;

import ccc71.at.icons.R;
import ccc71.utils.android.ccc71_task;
import ccc71.utils.widgets.ccc71_raw_button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;

/**
 * Native graphics mode gives bitmaps real pixels, which the pixel assertions below depend on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HelpersTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void frequencyAndSizeStrings() {
		// Zero gives "n/a" and 800 stays in MHz, while 2000, 1500 and 1234 become GHz with
		// trailing zeros dropped: 1234 / 1000 = 1.234 prints as 1.23.
		assertEquals("n/a", ccc71_strings.getMhz(0));
		assertEquals("800MHz", ccc71_strings.getMhz(800));
		assertEquals("2GHz", ccc71_strings.getMhz(2000));
		assertEquals("1.5GHz", ccc71_strings.getMhz(1500));
		assertEquals("1.23GHz", ccc71_strings.getMhz(1234));
		// getAdvancedKb takes kilobytes and prints two decimals here: 2000 / 1024 = 1.953 gives
		// 1.95MB, and 1024 × 1024 KB still prints as 1024.00MB while 2048 × 1024 KB becomes
		// 2.00GB.
		assertEquals("512.00KB", ccc71_strings.getAdvancedKb(512));
		assertEquals("1.95MB", ccc71_strings.getAdvancedKb(2000));
		assertEquals("1024.00MB", ccc71_strings.getAdvancedKb(1024L * 1024));
		assertEquals("2.00GB", ccc71_strings.getAdvancedKb(2048L * 1024));
		// getAdvancedMb takes megabytes: 1024 stays a whole 1024MB, and 1536 / 1024 = 1.5 gives
		// 1.50GB.
		assertEquals("1024MB", ccc71_strings.getAdvancedMb(1024));
		assertEquals("1.50GB", ccc71_strings.getAdvancedMb(1536));
	}

	@Test
	public void lowerColourKeepsZeroChannelsAndClamps() {
		// Each non-zero channel moves by the step and zero channels stay zero: 0x80 - 0x10 = 0x70.
		// A negative step raises the channels and clamps at 0xff (0xf0 + 40 = 0x118 becomes 0xff),
		// a drop past zero clamps at 0, and the last argument takes 0x7f off alpha (0xff - 0x7f =
		// 0x80).
		assertEquals(0xff707000, ccc71_utils.getLowerColor(0xff808000, 0x10, 0));
		assertEquals(0xff2dff00, ccc71_utils.getLowerColor(0xff05f000, -40, 0));
		assertEquals(0xff000000, ccc71_utils.getLowerColor(0xff0a0000, 20, 0));
		assertEquals(0x80000010, ccc71_utils.getLowerColor(0xff000020, 0x10, 0x7f));
	}

	@Test
	public void tintAndHueDrawables() {
		// Tinting paints the opaque pixel in the given blue and leaves the transparent corner at
		// 0.
		Bitmap tint = ccc71_drawables.getTintDrawable(app, R.drawable.glevel100, 0xff0000ff).getBitmap();
		assertEquals(0xff0000ff, tint.getPixel(12, 12));
		assertEquals(0, tint.getPixel(0, 0));
		// A red target gives a hue near 0 degrees, and a grey target keeps the pixel neutral, with
		// red, green and blue all equal.
		Bitmap hue = ccc71_drawables.getHueDrawable(app, R.drawable.glevel100, 0xffff0000).getBitmap();
		assertEquals(0f, hue(hue.getPixel(12, 12)), 1f);
		int grey = ccc71_drawables.getHueDrawable(app, R.drawable.glevel100, 0xff808080).getBitmap().getPixel(12, 12);
		assertTrue(Color.red(grey) == Color.green(grey) && Color.green(grey) == Color.blue(grey));
		// Without a colour the call returns one cached instance.
		assertSame(ccc71_drawables.getHueDrawable(app, R.drawable.glevel100), ccc71_drawables.getHueDrawable(app, R.drawable.glevel100));
		// a cancelled load of the default colour leaves nothing uncoloured in the cache
		ccc71_task<Void, Void, Void> cancelled = new ccc71_task<Void, Void, Void>() {
			protected Void doInBackground(Void... params) {
				return null;
			}
		};
		// The task is cancelled before it is passed in, so the load sees it cancelled from the
		// start.
		cancelled.cancel(true);
		ccc71_drawables.getHueDrawable(app, R.drawable.glevel200, 0, cancelled);
		// The image fetched afterwards must still carry the default colouring, a hue of about 225
		// degrees.
		assertEquals(225f, hue(ccc71_drawables.getHueDrawable(app, R.drawable.glevel200).getBitmap().getPixel(12, 12)), 1f);
	}

	/**
	 * Returns the hue in degrees, from 0 to 360, through Color.colorToHSV.
	 */
	private static float hue(int color) {
		float[] hsv = new float[3];
		Color.colorToHSV(color, hsv);
		return hsv[0];
	}

	@Test
	@SuppressWarnings("unchecked")
	public void hueDrawableLoadsInTheBackground() throws Exception {
		ImageView view = new ImageView(app);
		new FrameLayout(app).addView(view);
		ccc71_drawables.setHueDrawable(app, view, R.drawable.rlevel100, 0xff00ff00);
		// setHueDrawable keeps its task as the first element of an Object[] in the view's tag, and
		// this cast depends on that.
		ccc71_task<Void, Void, Void> task = (ccc71_task<Void, Void, Void>) ((Object[]) view.getTag())[0];
		// get waits for the background work, and idling the main looper then runs the step that
		// puts the drawable on the view.
		task.get();
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		Bitmap b = ((BitmapDrawable) view.getDrawable()).getBitmap();
		// A green target should give a hue near 120 degrees.
		assertEquals(120f, hue(b.getPixel(12, 12)), 1f);
		// the same image again starts nothing
		ccc71_drawables.setHueDrawable(app, view, R.drawable.rlevel100, 0xff00ff00);
		// The tag still holds the first task, so no new load started.
		assertSame(task, ((Object[]) view.getTag())[0]);
	}

	@Test
	public void rawButtonGreysWhenDisabled() {
		ccc71_raw_button button = new ccc71_raw_button(app);
		int normal = button.getCurrentTextColor();
		button.setCompoundDrawablesWithIntrinsicBounds(R.drawable.holo_plus, 0, 0, 0);
		// Disabling turns the text grey and puts a colour filter on the left drawable.
		button.setEnabled(false);
		assertEquals(Color.GRAY, button.getCurrentTextColor());
		Drawable d = button.getCompoundDrawables()[0];
		assertNotNull(d.getColorFilter());
		// A colour set while the button is disabled does not show until it is enabled, and then it
		// replaces grey.
		button.setTextColor(Color.RED);
		assertEquals(Color.GRAY, button.getCurrentTextColor());
		button.setEnabled(true);
		assertEquals(Color.RED, button.getCurrentTextColor());
		assertNull(button.getCompoundDrawables()[0].getColorFilter());
		assertNotEquals(Color.GRAY, normal);
	}
}
