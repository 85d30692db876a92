/*
 * Opens the settings activity with chosen preferences and checks that its checkboxes, slider,
 * colour buttons and menu show the saved state. It also checks that they write back to the default
 * SharedPreferences and enable or disable the controls that depend on them. It covers the
 * feed-only warning with its box for not asking again, stroke width saved only on release, the
 * middle and OK paths of each colour dialog, and the help menu. Each test sets the preferences it
 * needs before open(), because the activity reads them while it is being set up.
 */
package ccc71.at.icons;

import static ccc71.at.icons.host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.SeekBar;

import ccc71.at.dialogs.at_dialog_yes_no;
import ccc71.at.dialogs.ccc71_color_dialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	private preferences activity;

	@Before
	public void setUp() throws Exception {
		reset();
	}

	@After
	public void tearDown() throws Exception {
		reset();
	}

	private void open() {
		activity = Robolectric.buildActivity(preferences.class).setup().get();
	}

	private SharedPreferences saved() {
		return PreferenceManager.getDefaultSharedPreferences(app());
	}

	private boolean enabled(int id) {
		return activity.findViewById(id).isEnabled();
	}

	@Test
	public void opensWithSavedState() {
		prefs(preferences.PREFS_ENABLED, true);
		prefs(preferences.PREFS_LEGEND, true);
		prefs(preferences.PREFS_PERSISTENT, true);
		// A stored stroke of 3 shows as progress 2: the slider runs one below the stroke, as
		// progress 6 giving strokes 7 below confirms.
		prefs(preferences.PREFS_STROKE, 3);
		open();
		assertTrue(((CheckBox) activity.findViewById(R.id.cb_enable_graphics)).isChecked());
		assertTrue(((CheckBox) activity.findViewById(R.id.cb_enable_legend)).isChecked());
		assertTrue(((CheckBox) activity.findViewById(R.id.cb_make_persistent)).isChecked());
		assertFalse(((CheckBox) activity.findViewById(R.id.cb_hide_icon)).isChecked());
		assertEquals(2, ((SeekBar) activity.findViewById(R.id.sb_width)).getProgress());
		assertTrue(enabled(R.id.cb_enable_legend) && enabled(R.id.sb_width) && enabled(R.id.button_choose_color));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.legend).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.cb_feed_only).getVisibility());
		assertNotNull(((ImageView) activity.findViewById(R.id.image_graphic)).getDrawable());
	}

	@Test
	public void boxesSaveAndEnableDependents() {
		open();
		// With graphics off, the dependent controls start disabled.
		assertFalse(enabled(R.id.cb_enable_legend) || enabled(R.id.button_choose_back_color));
		activity.findViewById(R.id.cb_enable_graphics).performClick();
		assertTrue(saved().getBoolean(preferences.PREFS_ENABLED, false));
		assertTrue(enabled(R.id.cb_enable_legend) && enabled(R.id.sb_width) && enabled(R.id.button_choose_back_color));
		assertNotNull(((ImageView) activity.findViewById(R.id.image_graphic)).getDrawable());
		activity.findViewById(R.id.cb_enable_legend).performClick();
		assertTrue(saved().getBoolean(preferences.PREFS_LEGEND, false));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.legend).getVisibility());
		activity.findViewById(R.id.cb_make_persistent).performClick();
		activity.findViewById(R.id.cb_hide_icon).performClick();
		assertTrue(saved().getBoolean(preferences.PREFS_PERSISTENT, false) && saved().getBoolean(preferences.PREFS_HIDE_ICON, false));
		// Turning graphics off again saves false and disables the legend box, width slider and
		// colour button.
		activity.findViewById(R.id.cb_enable_graphics).performClick();
		assertFalse(saved().getBoolean(preferences.PREFS_ENABLED, true));
		assertFalse(enabled(R.id.cb_enable_legend) || enabled(R.id.sb_width) || enabled(R.id.button_choose_color));
	}

	@Test
	public void feedOnlyWarnsUntilToldNotTo() throws Exception {
		open();
		// Ticking feed-only saves it at once, disables persistent and hide-icon, and shows a
		// warning.
		activity.findViewById(R.id.cb_feed_only).performClick();
		assertTrue(saved().getBoolean(preferences.PREFS_ONLY_FEED, false));
		assertFalse(enabled(R.id.cb_make_persistent) || enabled(R.id.cb_hide_icon));
		AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(warning.isShowing());
		((CheckBox) ((ViewGroup) shadowOf(warning).getView()).getChildAt(1)).setChecked(true);
		// The box at child 1 of the warning's view has been ticked, so pressing yes records that
		// question 1 is not to be asked again.
		warning.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		flush();
		assertFalse(at_dialog_yes_no.getAskYesNo(app(), 1));
		// told not to ask again: the same id answers yes at once
		ShadowAlertDialog.reset();
		activity.findViewById(R.id.cb_feed_only).performClick();
		assertTrue(enabled(R.id.cb_make_persistent));
		activity.findViewById(R.id.cb_feed_only).performClick();
		// Unticking re-enabled persistent; ticking again after ShadowAlertDialog.reset shows no
		// new dialog.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		boolean[] answer = {false};
		// A new yes/no dialog for id 1 answers yes through its callback straight away, with no
		// click.
		new at_dialog_yes_no(activity, 1, "?", (d, yes) -> answer[0] = yes);
		assertTrue(answer[0]);
	}

	@Test
	public void strokeRedrawsAndSavesOnRelease() {
		prefs(preferences.PREFS_ENABLED, true);
		open();
		SeekBar bar = activity.findViewById(R.id.sb_width);
		Object before = ((ImageView) activity.findViewById(R.id.image_graphic)).getDrawable();
		// Moving the slider redraws the preview and sets strokes to 7 at once, but the preference
		// is written only when tracking stops.
		bar.setProgress(6);
		assertNotSame(before, ((ImageView) activity.findViewById(R.id.image_graphic)).getDrawable());
		assertEquals(7, notification.strokes);
		assertFalse(saved().contains(preferences.PREFS_STROKE));
		activity.onStopTrackingTouch(bar);
		assertEquals(7, saved().getInt(preferences.PREFS_STROKE, 0));
	}

	@Test
	public void colourButtonsSaveThePickedColour() throws Exception {
		prefs(preferences.PREFS_ENABLED, true);
		open();
		int[] buttons = {R.id.button_choose_color, R.id.button_choose_second_color, R.id.button_choose_back_color};
		String[] keys = {preferences.PREFS_COLOR, preferences.PREFS_COLOR2, preferences.PREFS_BACK_COLOR};
		// Values the middle button is expected to save for each of the three keys, in button
		// order.
		int[] resets = {-13376075, -1710797, -1};
		for (int i = 0; i < buttons.length; i++) {
			activity.findViewById(buttons[i]).performClick();
			ccc71_color_dialog dialog = (ccc71_color_dialog) ShadowDialog.getLatestDialog();
			// The middle button saves at once, without OK.
			dialog.findViewById(R.id.button_middle).performClick();
			assertEquals(resets[i], saved().getInt(keys[i], 0));
		}
		activity.findViewById(R.id.button_choose_icon_color).performClick();
		ccc71_color_dialog dialog = (ccc71_color_dialog) ShadowDialog.getLatestDialog();
		flush();
		// A touch at x 0 on the gradient picks black with the current alpha; OK saves 0xff000000,
		// and notification.icon_color takes the same value straight away.
		dialog.findViewById(R.id.color_gradient).dispatchTouchEvent(
				android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 0, 1, 0));
		dialog.findViewById(R.id.button_ok).performClick();
		assertEquals(0xff000000, saved().getInt(preferences.PREFS_ICON_COLOR, 0));
		assertEquals(0xff000000, notification.icon_color);
	}

	@Test
	public void helpOpensTheHelpPage() {
		open();
		shadowOf(activity).clickMenuItem(R.id.menu_help);
		// Help starts an ACTION_VIEW intent whose data is a web address.
		Intent help = shadowOf(app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, help.getAction());
		assertTrue(help.getDataString().startsWith("http"));
	}
}
