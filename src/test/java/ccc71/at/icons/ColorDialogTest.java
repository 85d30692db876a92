/*
 * Drives the colour dialog that the settings screen opens for the graph colour, through the wheel,
 * shade and alpha pickers, the four value bars and the three buttons. Each step is checked in
 * three places: the bars, the OK button's background and the saved preference. setUp puts the
 * static state back, enables graphics, opens the dialog and runs flush so work the dialog queued
 * has finished before any test looks at it.
 */
package ccc71.at.icons;

import static ccc71.at.icons.host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import ccc71.at.dialogs.ccc71_color_dialog;
import ccc71.utils.widgets.ccc71_color_view;
import ccc71.utils.widgets.ccc71_seek_value_bar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ColorDialogTest {
	private ccc71_color_dialog dialog;

	/** Opens the graph colour's dialog from the settings screen, starting at opaque blue-grey. */
	@Before
	public void setUp() throws Exception {
		reset();
		prefs(preferences.PREFS_ENABLED, true);
		prefs(preferences.PREFS_COLOR, 0xff405060);
		preferences activity = Robolectric.buildActivity(preferences.class).setup().get();
		activity.findViewById(R.id.button_choose_color).performClick();
		dialog = (ccc71_color_dialog) ShadowDialog.getLatestDialog();
		flush();
	}

	@After
	public void tearDown() throws Exception {
		reset();
	}

	private int saved() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app());
		return prefs.getInt(preferences.PREFS_COLOR, 0);
	}

	private ccc71_seek_value_bar bar(int id) {
		return dialog.findViewById(id);
	}

	/**
	 * Rebuilds ARGB from the four bars with alpha in the top byte; 0xff405060 means alpha 255, red
	 * 0x40, green 0x50, blue 0x60.
	 */
	private int argb() {
		return (bar(R.id.color_a).getValue() << 24) | (bar(R.id.color_red).getValue() << 16)
				| (bar(R.id.color_green).getValue() << 8) | bar(R.id.color_blue).getValue();
	}

	/**
	 * The OK button's background shows the colour that OK would save.
	 */
	private int ok() {
		return ((ColorDrawable) dialog.findViewById(R.id.color_ok).getBackground()).getColor();
	}

	/**
	 * Sends only ACTION_DOWN; the gradient and alpha strips treat it the same as a move.
	 */
	private void touch(int id, float x, float y) {
		View v = dialog.findViewById(id);
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
	}

	@Test
	public void pickersAndBarsStayInStep() {
		// Each bar's third child, the slider, must get at least 100 px, and each button label must
		// fit on one line.
		for (int id : new int[]{R.id.color_red, R.id.color_green, R.id.color_blue, R.id.color_a}) {
			assertTrue(bar(id).getChildAt(2).getWidth() >= 100);
		}
		for (int id : new int[]{R.id.button_cancel, R.id.button_middle, R.id.button_ok}) {
			assertEquals(1, ((TextView) dialog.findViewById(id)).getLineCount());
		}
		assertEquals(0xff405060, argb());
		View wheel = dialog.findViewById(R.id.color_wheel);
		// the ring's right edge is red; the gradient then shades red, the alpha strip fades it
		touch(R.id.color_wheel, wheel.getWidth() - 1, wheel.getHeight() / 2f);
		// Alpha stays at ff while red, green and blue become ff, 00, 00.
		assertEquals(0xffff0000, argb());
		View gradient = dialog.findViewById(R.id.color_gradient);
		// A quarter of the way along, pickColor gets unit 0.25, so p = 0.5 between black and red;
		// ave(0, 255, 0.5) rounds 127.5 to 128, which is 0x80.
		touch(R.id.color_gradient, gradient.getWidth() / 4f, 1);
		assertEquals(0xff800000, argb());
		assertEquals(0xff800000, ok());
		// At x 0 the alpha strip computes round(255 * 0 / width) = 0, so RGB 0x800000 is kept and
		// the colour becomes fully transparent.
		touch(R.id.color_alpha, 0, 1);
		assertEquals(0x00800000, argb());
		assertEquals(0x00800000, ok());
		dialog.findViewById(R.id.button_ok).performClick();
		assertEquals(0x00800000, saved());
	}

	@Test
	public void barsStepAndClampTypedValues() throws Exception {
		ccc71_seek_value_bar red = bar(R.id.color_red);
		// Child 3 steps the value up by one and child 1 down by one: 0x40 goes to 0x41, then two
		// steps down give 0x3f.
		red.getChildAt(3).performClick();
		flush();
		assertEquals(0x41, red.getValue());
		assertEquals(0xff415060, ok());
		red.getChildAt(1).performClick();
		flush();
		red.getChildAt(1).performClick();
		flush();
		assertEquals(0x3f, red.getValue());
		// Values go in through child 4's input dialog; 300 is held at the top of the range, 255,
		// and text that does not parse leaves the bar at 255 from the entry before.
		for (String typed : new String[]{"300", "abc"}) {
			red.getChildAt(4).performClick();
			AlertDialog input = ShadowAlertDialog.getLatestAlertDialog();
			((EditText) shadowOf(input).getView()).setText(typed);
			input.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			flush();
			assertEquals(255, red.getValue());
		}
		// touching the thumb at the end and letting go keeps the typed value
		View seek = red.getChildAt(2);
		for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP})
			seek.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, seek.getWidth(), 1, 0));
		flush();
		assertEquals(255, red.getValue());
		// Only the red byte has changed from the start, so 0xff405060 becomes 0xffff5060, and OK
		// saves that.
		assertEquals(0xffff5060, ok());
		dialog.findViewById(R.id.button_ok).performClick();
		assertEquals(0xffff5060, saved());
	}

	@Test
	public void wheelCentresInAWideBox() {
		// In a box wider than it is tall, the pixel at the centre (100, 50) must carry the initial
		// green, so the wheel sits in the middle of the box.
		ccc71_color_view wheel = new ccc71_color_view(app());
		wheel.setInitialColor(0xff00ff00);
		wheel.layout(0, 0, 200, 100);
		Bitmap b = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
		wheel.draw(new Canvas(b));
		assertEquals(0xff00ff00, b.getPixel(100, 50));
	}

	@Test
	public void cancelKeepsAndResetRestores() throws Exception {
		// The colour is made transparent first, so the saved value proves that cancel wrote
		// nothing.
		touch(R.id.color_alpha, 0, 1);
		dialog.findViewById(R.id.button_cancel).performClick();
		assertEquals(0xff405060, saved());
		assertFalse(dialog.isShowing());
		// setUp opens a new dialog; the middle button then saves -13376075 without OK being
		// pressed.
		setUp();
		dialog.findViewById(R.id.button_middle).performClick();
		assertEquals(-13376075, saved());
	}
}
