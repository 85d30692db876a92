/*
 * Runs the settings screen for a graph notification: it reads and writes options in the default
 * SharedPreferences and copies each change into static fields of the notification class so a
 * preview bitmap can be redrawn at once. The static getters lazily cache one SharedPreferences
 * instance in sharedPrefs, so they work with any Context even before this activity has run;
 * onCreate sets that cache again before wiring the views. Color changes go through a
 * ccc71_color_dialog whose callback updates notification, redraws through replaceDrawing and then
 * persists the key. Alarm trigger rows come from a notification subclass loaded by reflection, and
 * each row's views carry an Object[] tag of {id, label, notification} that the small tag helpers
 * unpack.
 */
package ccc71.at.icons;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationManagerCompat;

import ccc71.at.db.at_graph_data;
import ccc71.at.dialogs.at_dialog_yes_no;
import ccc71.at.dialogs.ccc71_color_dialog;
import ccc71.utils.ccc71_utils;

import com.samsung.android.sdk.look.Slook;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Date;
import java.util.Random;

/**
 * The activity is its own listener for the checkboxes, seek bars and buttons, and each callback
 * tells its source apart by view id.
 */
public class preferences extends AppCompatActivity implements CompoundButton.OnCheckedChangeListener, SeekBar.OnSeekBarChangeListener, View.OnClickListener {
    public static final String id_2 = "PLACEHOLDER_APP_ID";

    static final String PREFS_COLOR = "prefsColor";
    static final String PREFS_COLOR2 = "prefsColor2";
    static final String PREFS_BACK_COLOR = "prefsBackColor";
    static final String PREFS_ICON_COLOR = "prefsIconColor";
    static final String PREFS_STROKE = "prefsStroke";
    static final String PREFS_ENABLED = "prefsEnabled";
    static final String PREFS_LEGEND = "prefsLegend";
    static final String PREFS_HIDE_ICON = "prefsHideIcon";
    static final String PREFS_ONLY_FEED = "prefsOnlyFeed"; //show only in expanded feed (Galaxy Edge)
    static final String PREFS_PERSISTENT = "prefsPersistent";

    /**
     * Both arrays are indexed by trigger id, which is 0 or 1 in the two rows built by
     * addAlarmPreferences; any other id throws ArrayIndexOutOfBoundsException in the getters and
     * setters.
     */
    static final String[] PREFS_TRIGGER_LEVEL = new String[]{"trigger1Level", "trigger2Level"};
    static final String[] PREFS_TRIGGER_SOUND = new String[]{"trigger1Sound", "trigger2Sound"};
    /**
     * Preview data, which is either freshly generated random samples or the very same list object
     * as notification.history; callers pass "fake_history != notification.history" to drawBitmap,
     * so the reference comparison is what tells synthetic data from live data.
     */
    static ArrayList<at_graph_data> fake_history = new ArrayList<at_graph_data>();

    /**
     * Holds the bitmap now shown in the preview; replaceDrawing recycles the previous one, so
     * nothing else may keep drawing an old reference.
     */
    private static Bitmap bitmap = null;
    private static float density = 1f;

    /**
     * Shared cache filled on first use by any getter; the color callbacks and onCheckedChanged use
     * it without a null check, so they rely on onCreate having set it.
     */
    public static SharedPreferences sharedPrefs = null;
    /**
     * Set from the "light" intent extra in onCreate; it stays at its last value across later
     * launches because it is static.
     */
    public static boolean isLight = false;

    /**
     * Like the other boolean getters, this returns false when the key has never been written.
     */
    static boolean getGraphEnabled(Context ctx) {
        if (preferences.sharedPrefs == null)
            preferences.sharedPrefs = PreferenceManager.getDefaultSharedPreferences(ctx);

        return preferences.sharedPrefs.getBoolean(preferences.PREFS_ENABLED, false);
    }

    static boolean getLegendEnabled(Context ctx) {
        if (preferences.sharedPrefs == null)
            preferences.sharedPrefs = PreferenceManager.getDefaultSharedPreferences(ctx);

        return preferences.sharedPrefs.getBoolean(preferences.PREFS_LEGEND, false);
    }

    static boolean getHideIcon(Context ctx) {
        if (preferences.sharedPrefs == null)
            preferences.sharedPrefs = PreferenceManager.getDefaultSharedPreferences(ctx);

        return preferences.sharedPrefs.getBoolean(preferences.PREFS_HIDE_ICON, false);
    }

    static boolean getOnlyFeed(Context ctx) {
        if (preferences.sharedPrefs == null)
            preferences.sharedPrefs = PreferenceManager.getDefaultSharedPreferences(ctx);

        return preferences.sharedPrefs.getBoolean(preferences.PREFS_ONLY_FEED, false);
    }

    /**
     * Uses contains rather than getBoolean, so it tells a value never written apart from a stored
     * false.
     */
    static boolean isOnlyFeedSet(Context ctx) {
        if (preferences.sharedPrefs == null)
            preferences.sharedPrefs = PreferenceManager.getDefaultSharedPreferences(ctx);

        return preferences.sharedPrefs.contains(preferences.PREFS_ONLY_FEED);
    }

    /**
     * Only ever writes true; apply updates the in-memory map at once and writes to disk in the
     * background.
     */
    static void setOnlyFeed(Context ctx) {
        if (preferences.sharedPrefs == null)
            preferences.sharedPrefs = PreferenceManager.getDefaultSharedPreferences(ctx);

        SharedPreferences.Editor editor = preferences.sharedPrefs.edit();
        editor.putBoolean(preferences.PREFS_ONLY_FEED, true);
        editor.apply();
    }

    static boolean getPersistent(Context ctx) {
        if (preferences.sharedPrefs == null)
            preferences.sharedPrefs = PreferenceManager.getDefaultSharedPreferences(ctx);

        return preferences.sharedPrefs.getBoolean(preferences.PREFS_PERSISTENT, false);
    }

    /**
     * The stroke defaults to 5, which the width seek bar shows at progress 4.
     */
    static int getGraphStroke(Context ctx) {
        if (preferences.sharedPrefs == null)
            preferences.sharedPrefs = PreferenceManager.getDefaultSharedPreferences(ctx);

        return preferences.sharedPrefs.getInt(preferences.PREFS_STROKE, 5);
    }

    static int getBackColor(Context ctx) {
        if (preferences.sharedPrefs == null)
            preferences.sharedPrefs = PreferenceManager.getDefaultSharedPreferences(ctx);

        return preferences.sharedPrefs.getInt(preferences.PREFS_BACK_COLOR, 0);
    }

    /**
     * With no stored icon color this falls back to the stored graph color, so the icon follows the
     * graph color until a different one is picked; widget_icon_color_changed removes the key to
     * restore that link.
     */
    static int getIconColor(Context ctx) {
        if (preferences.sharedPrefs == null)
            preferences.sharedPrefs = PreferenceManager.getDefaultSharedPreferences(ctx);

        return preferences.sharedPrefs.getInt(preferences.PREFS_ICON_COLOR, getGraphColor(ctx));
    }

    /**
     * The default is the current static notification.graph_color, and onCreate then copies this
     * result back into that same field.
     */
    static int getGraphColor(Context ctx) {
        if (preferences.sharedPrefs == null)
            preferences.sharedPrefs = PreferenceManager.getDefaultSharedPreferences(ctx);

        return preferences.sharedPrefs.getInt(preferences.PREFS_COLOR, notification.graph_color);
    }

    static int getGraphColor2(Context ctx) {
        if (preferences.sharedPrefs == null)
            preferences.sharedPrefs = PreferenceManager.getDefaultSharedPreferences(ctx);

        return preferences.sharedPrefs.getInt(preferences.PREFS_COLOR2, notification.graph_color2);
    }

    /**
     * Integer.MAX_VALUE marks a trigger that was never set; any level above the data range's upper
     * bound is shown as disabled.
     */
    public static int getTriggerLevel(Context ctx, int id) {
        if (preferences.sharedPrefs == null)
            preferences.sharedPrefs = PreferenceManager.getDefaultSharedPreferences(ctx);

        return preferences.sharedPrefs.getInt(preferences.PREFS_TRIGGER_LEVEL[id], Integer.MAX_VALUE);
    }

    /**
     * Null means no sound was chosen, and the pre-26 row then shows the vibrate label.
     */
    public static String getTriggerSound(Context ctx, int id) {
        if (preferences.sharedPrefs == null)
            preferences.sharedPrefs = PreferenceManager.getDefaultSharedPreferences(ctx);

        return preferences.sharedPrefs.getString(preferences.PREFS_TRIGGER_SOUND[id], null);
    }

    protected void setTriggerLevel(int id, int level) {
        if (preferences.sharedPrefs == null)
            preferences.sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);

        SharedPreferences.Editor editor = preferences.sharedPrefs.edit();
        editor.putInt(preferences.PREFS_TRIGGER_LEVEL[id], level);
        editor.apply();
    }

    /**
     * Sets both graph_color and use_graph_color, recolors the icon background and redraws the
     * preview before persisting. icon_color is read again after the write so that, when no
     * separate icon color is stored, it takes the new graph color.
     */
    final ccc71_color_dialog.OnColorChangedListener widget_graph_color_changed = graph_color -> {
        Log.w("at_icons", "New color= " + graph_color);

        notification.graph_color = graph_color;
        notification.use_graph_color = graph_color;
        ImageView v = findViewById(R.id.icon_background);
        v.setColorFilter(preferences.getIconColor(this));
        replaceDrawing(notification.drawBitmap(fake_history, preferences.fake_history != notification.history));

        SharedPreferences.Editor editor = preferences.sharedPrefs.edit();
        editor.putInt(preferences.PREFS_COLOR, graph_color);
        editor.apply();
        notification.icon_color = preferences.getIconColor(this);
    };

    /**
     * Same flow as the first color, for the second series; the icon tint is left alone.
     */
    final ccc71_color_dialog.OnColorChangedListener widget_second_color_changed = graph_color -> {
        Log.w("at_icons", "New color= " + graph_color);

        notification.graph_color2 = graph_color;
        notification.use_graph_color2 = graph_color;
        replaceDrawing(notification.drawBitmap(fake_history, preferences.fake_history != notification.history));

        SharedPreferences.Editor editor = preferences.sharedPrefs.edit();
        editor.putInt(preferences.PREFS_COLOR2, graph_color);
        editor.apply();
    };

    /**
     * The new background reaches the preview twice: through drawBitmap and through the ImageView
     * background that replaceDrawing sets.
     */
    final ccc71_color_dialog.OnColorChangedListener widget_back_color_changed = back_color -> {
        Log.w("at_icons", "New back color= " + back_color);

        notification.back_color = back_color;
        replaceDrawing(notification.drawBitmap(fake_history, preferences.fake_history != notification.history));

        SharedPreferences.Editor editor = preferences.sharedPrefs.edit();
        editor.putInt(preferences.PREFS_BACK_COLOR, back_color);
        editor.apply();
    };

    /**
     * Picking a color equal to use_graph_color removes the stored key rather than saving a copy,
     * so later graph color changes carry through to the icon again.
     */
    final ccc71_color_dialog.OnColorChangedListener widget_icon_color_changed = color -> {
        Log.w("at_icons", "New icon color= " + color);
        ImageView v = findViewById(R.id.icon_background);
        v.setColorFilter(color);

        SharedPreferences.Editor editor = preferences.sharedPrefs.edit();
        if (color == notification.use_graph_color)
            editor.remove(preferences.PREFS_ICON_COLOR);
        else
            editor.putInt(preferences.PREFS_ICON_COLOR, color);
        editor.apply();
        notification.icon_color = preferences.getIconColor(this);
    };

    /**
     * Builds the whole screen from stored settings; setTheme runs before setContentView so the
     * light theme applies to the inflated layout.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setTitle(R.string.app_name);

        boolean is_slook = false;
        // The Slook check runs only when the edge_screen resource is true, so other devices never
        // touch that library.
        if (getResources().getBoolean(R.bool.edge_screen)) {
            is_slook = preferences.isSLookSupported(getApplicationContext());
        }

        Intent intent = getIntent();
        if (intent != null) {
            isLight = intent.getBooleanExtra("light", false);
            if (isLight) {
                setTheme(android.R.style.Theme_DeviceDefault_Light);
            }
        }

        // On API 26 and up, disabled notifications open the system settings page for this app, but
        // the screen is still built behind it.
        if (Build.VERSION.SDK_INT >= 26) {
            //check if the notifications are enabled
            if (!NotificationManagerCompat.from(this).areNotificationsEnabled()) {
                Log.w("at_icons", "Notifications are disabled for the app, opening...");
                intent = new Intent(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                intent.putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, getPackageName());
                startActivity(intent);
            }
        }

        // Reassigned without a null check, so this activity always works on a handle taken from
        // its own context.
        preferences.sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);

        setContentView(R.layout.preferences);

        boolean only_feed = preferences.getOnlyFeed(this);

        boolean graph_enabled = preferences.getGraphEnabled(this);
        boolean legend_enabled = preferences.getLegendEnabled(this);
        int stroke = preferences.getGraphStroke(this);

        CheckBox c = findViewById(R.id.cb_enable_graphics);
        c.setChecked(graph_enabled);
        c.setOnCheckedChangeListener(this);

        c = findViewById(R.id.cb_enable_legend);
        c.setChecked(legend_enabled);
        findViewById(R.id.legend).setVisibility(legend_enabled ? View.VISIBLE : View.GONE);
        c.setOnCheckedChangeListener(this);
        // Controls are only switched on here when graphics are enabled; their off state comes from
        // the layout.
        if (graph_enabled)
            c.setEnabled(true);

        c = findViewById(R.id.cb_make_persistent);
        c.setChecked(preferences.getPersistent(this));
        c.setOnCheckedChangeListener(this);
        // Persistent and hide-icon are greyed out while feed-only is on; onCheckedChanged applies
        // the same rule when the box is toggled.
        if (only_feed) c.setEnabled(false);
        else c.setEnabled(true);

        c = findViewById(R.id.cb_hide_icon);
        c.setChecked(preferences.getHideIcon(this));
        c.setOnCheckedChangeListener(this);
        if (only_feed) c.setEnabled(false);
        else c.setEnabled(true);

        c = findViewById(R.id.cb_feed_only);
        // The feed-only box is hidden unless the Slook feature check passed, and its listener is
        // attached only when it is shown.
        if (!is_slook)
            c.setVisibility(View.GONE);
        else {
            c.setChecked(only_feed);
            c.setOnCheckedChangeListener(this);
        }

        SeekBar sb = findViewById(R.id.sb_width);
        // The width bar is 0-based, and stroke = progress + 1. The default stroke 5 sits at
        // progress 4. The maximum scales with the display density.
        sb.setMax((int) (9 * getResources().getDisplayMetrics().density));
        // The listener is attached after setProgress, so loading the stored value fires no change
        // callback and writes nothing.
        sb.setProgress(stroke - 1);
        sb.setOnSeekBarChangeListener(this);

        Button b = findViewById(R.id.button_choose_color);
        b.setOnClickListener(this);
        if (graph_enabled)
            b.setEnabled(true);

        b = findViewById(R.id.button_choose_second_color);
        b.setOnClickListener(this);
        if (graph_enabled)
            b.setEnabled(true);

        if (notification.dual)
            b.setVisibility(View.VISIBLE);

        b = findViewById(R.id.button_choose_back_color);
        b.setOnClickListener(this);
        if (graph_enabled)
            b.setEnabled(true);

        b = findViewById(R.id.button_choose_icon_color);
        b.setOnClickListener(this);

        // Apps targeting below API 21 hide both the icon color button and the icon preview frame.
        if (this.getApplicationInfo().targetSdkVersion < 21) {
            b.setVisibility(View.GONE);
        }

        if (this.getApplicationInfo().targetSdkVersion < 21) {
            findViewById(R.id.icon_frame).setVisibility(View.GONE);
        }

        ImageView v = findViewById(R.id.icon_background);
        v.setColorFilter(preferences.getIconColor(this));

        v = findViewById(R.id.icon);
        v.setImageResource(getApplicationInfo().icon);

        notification.graph_color = preferences.getGraphColor(this);
        notification.back_color = preferences.getBackColor(this);

        // The preview width is the longer screen side in pixels, for example 2400 on a 1080 by
        // 2400 display, and onCreate then generates that many synthetic samples.
        DisplayMetrics dm = this.getResources().getDisplayMetrics();
        notification.width = Math.max(dm.widthPixels, dm.heightPixels);
        density = dm.density;

        notification.strokes = stroke;

        // With fewer than 64 live samples a random preview is made: 0 to 99 per series with
        // auto_scale, otherwise -50 to 49, around zero. The random generator is seeded from the
        // current time.
        if (notification.history.size() < 64) {
            fake_history = new ArrayList<at_graph_data>();
            Random r = new Random((new Date()).getTime());
            for (int i = 0; i < notification.width; i++) {
                at_graph_data dat = new at_graph_data();
                if (notification.auto_scale) {
                    dat.data1 = r.nextInt(100);
                    dat.data2 = r.nextInt(100);
                } else {
                    dat.data1 = r.nextInt(100) - 50;
                    r.nextInt();
                    dat.data2 = r.nextInt(100) - 50;
                }
                fake_history.add(dat);
            }
        } else {
            fake_history = notification.history;
        }

        if (graph_enabled) {
            // The second argument is true when the synthetic data is in use, since fake_history is
            // then a new list and not notification.history.
            replaceDrawing(notification.drawBitmap(fake_history, preferences.fake_history != notification.history));
            sb.setEnabled(true);

            b = findViewById(R.id.button_choose_icon_color);
            b.setEnabled(true);
        }

        //add custom notifications
        try {
            notification notify = null;
            Class<?> cls = null;
            // The notification subclass is looked up by name under the app's package, trying
            // pmw_notification first and then bmw_notification; if neither loads, onCreate returns
            // and no alarm rows are added.
            try {
                cls = Class.forName(getPackageName() + ".pmw_notification");
            } catch (Exception e) {
                try {
                    cls = Class.forName(getPackageName() + ".bmw_notification");
                } catch (Exception ee) {
                    Log.e("at_icons", "Failed to load notification range", ee);
                    return;
                }
            }
            // The subclass needs a public no-argument constructor; reflection failures here fall
            // to the outer catch, which only logs.
            Constructor<?> ctor = cls.getConstructor();
            notify = (notification) ctor.newInstance();

            b = findViewById(R.id.button_choose_second_color);
            // notification.dual is read again after the subclass is constructed, and the button is
            // shown if it is true at that point.
            if (notification.dual)
                b.setVisibility(View.VISIBLE);

            // The range is read as {minimum, maximum}, and a null range means no trigger rows are
            // built.
            int range[] = notify.getDataRange();

            if (range != null) {
                addAlarmPreferences(notify, range);
            } else
                Log.w("at_icons", "Notification has no range");

        } catch (Exception e) {
            Log.e("at_icons", "Failed to load notification range", e);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // A menu already holding more than four items is left as is, so the items are not inflated
        // a second time.
        if (menu.size() > 4)
            return true;
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.at_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == R.id.menu_help) {
            // The help item opens an external page through ccc71_utils.showUrl and consumes the
            // event.
            ccc71_utils.showUrl(getApplicationContext(), "http://www.maker.example/android/?q=node/2635#main-content-area");
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        int id = buttonView.getId();

        // Turning feed-only on shows a warning dialog and greys out persistent and hide-icon;
        // turning it off enables them again. The new value is stored in both cases.
        if (id == R.id.cb_feed_only) {
            if (isChecked) {
                new at_dialog_yes_no(this, 1, R.string.warning_edge_only, null);
            }
            CheckBox cb = findViewById(R.id.cb_make_persistent);
            if (isChecked) cb.setEnabled(false);
            else cb.setEnabled(true);
            cb = findViewById(R.id.cb_hide_icon);
            if (isChecked) cb.setEnabled(false);
            else cb.setEnabled(true);

            SharedPreferences.Editor editor = preferences.sharedPrefs.edit();
            editor.putBoolean(preferences.PREFS_ONLY_FEED, isChecked);
            editor.apply();
        } else if (id == R.id.cb_hide_icon) {
            SharedPreferences.Editor editor = preferences.sharedPrefs.edit();
            notification.hide_icon = isChecked;
            editor.putBoolean(preferences.PREFS_HIDE_ICON, isChecked);
            editor.apply();
        } else if (id == R.id.cb_enable_legend) {
            SharedPreferences.Editor editor = preferences.sharedPrefs.edit();
            notification.show_legend = isChecked;
            editor.putBoolean(preferences.PREFS_LEGEND, isChecked);
            editor.apply();
            findViewById(R.id.legend).setVisibility(isChecked ? View.VISIBLE : View.GONE);
        } else if (id == R.id.cb_enable_graphics) {
            if (isChecked) {
                notification.use_custom_view = true;
                findViewById(R.id.sb_width).setEnabled(true);
                findViewById(R.id.cb_enable_legend).setEnabled(true);
                findViewById(R.id.button_choose_color).setEnabled(true);
                findViewById(R.id.button_choose_second_color).setEnabled(true);
                findViewById(R.id.button_choose_back_color).setEnabled(true);
                replaceDrawing(notification.drawBitmap(fake_history, preferences.fake_history != notification.history));
            } else {
                notification.use_custom_view = false;
                findViewById(R.id.sb_width).setEnabled(false);
                findViewById(R.id.cb_enable_legend).setEnabled(false);
                findViewById(R.id.button_choose_color).setEnabled(false);
                findViewById(R.id.button_choose_second_color).setEnabled(false);
                findViewById(R.id.button_choose_back_color).setEnabled(false);
                replaceDrawing(null);
            }
            SharedPreferences.Editor editor = preferences.sharedPrefs.edit();
            editor.putBoolean(preferences.PREFS_ENABLED, isChecked);
            editor.apply();
        } else if (id == R.id.cb_make_persistent) {
            SharedPreferences.Editor editor = preferences.sharedPrefs.edit();
            notification.make_persistent = isChecked;
            editor.putBoolean(preferences.PREFS_PERSISTENT, isChecked);
            editor.apply();
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (seekBar.getId() == R.id.sb_trigger) {
            updateSeekBar(seekBar, progress);
        } else {
            notification.strokes = seekBar.getProgress() + 1;
            replaceDrawing(notification.drawBitmap(fake_history, preferences.fake_history != notification.history));
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Release does the same work as the last progress step and then, for the width bar,
        // persists the stroke.
        if (seekBar.getId() == R.id.sb_trigger) {
            updateSeekBar(seekBar, seekBar.getProgress());
        } else {
            notification.strokes = seekBar.getProgress() + 1;
            replaceDrawing(notification.drawBitmap(fake_history, preferences.fake_history != notification.history));
            SharedPreferences.Editor editor = preferences.sharedPrefs.edit();
            editor.putInt(preferences.PREFS_STROKE, notification.strokes);
            editor.apply();
        }
    }

    @Override
    public void onClick(View v) {
        ccc71_color_dialog.OnColorChangedListener listener = null;
        int initial = 0;
        int reset = 0;
        if (v.getId() == R.id.button_sound) {
            // On API 26 and up, both alert channels are created with high importance and their own
            // vibration patterns, then the system page for this trigger's channel opens; a failure
            // to start it only shows a toast.
            if (Build.VERSION.SDK_INT >= 26) {
                String CHANNEL_ID = "3C-Alert-" + getId(v);
                NotificationManager mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                if (mNM != null) {
                    String CHANNEL_NAME = "3C Alert Level 1";
                    NotificationChannel chan = new NotificationChannel("3C-Alert-0", CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);
                    chan.setDescription(CHANNEL_NAME);
                    long[] vibrationPattern = {0, 200, 200};
                    chan.setVibrationPattern(vibrationPattern);
                    mNM.createNotificationChannel(chan);
                    CHANNEL_NAME = "3C Alert Level 2";
                    chan = new NotificationChannel("3C-Alert-1", CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);
                    chan.setDescription(CHANNEL_NAME);
                    long[] vibrationPattern2 = {0, 200, 200, 200, 200};
                    chan.setVibrationPattern(vibrationPattern2);
                    mNM.createNotificationChannel(chan);
                }
                Intent intent = new Intent(android.provider.Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
                intent.putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, getPackageName());
                intent.putExtra(android.provider.Settings.EXTRA_CHANNEL_ID, CHANNEL_ID);
                try {
                    startActivity(intent);
                } catch (Exception e) {
                    Toast.makeText(getApplicationContext(), "Not available !?", Toast.LENGTH_SHORT).show();
                }
                return;
            } else {
                // Below API 26, the ringtone picker starts with the trigger id as request code,
                // the saved sound preselected and a silent choice allowed; onActivityResult stores
                // the pick.
                Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALL);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, "Pick a sound to play when alarm triggers");
                String existing = getTriggerSound(this, getId(v));
                if (existing != null)
                    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(existing));
                else
                    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, (Parcelable) null);
                startActivityForResult(intent, getId(v));
                return;
            }
        } else if (v.getId() == R.id.button_choose_color) {
            listener = widget_graph_color_changed;
            // use_graph_color wins when it is nonzero, with graph_color as the fallback.
            initial = notification.use_graph_color != 0 ? notification.use_graph_color :  notification.graph_color;
            reset = -13376075;
        } else if (v.getId() == R.id.button_choose_second_color) {
            listener = widget_second_color_changed;
            initial = notification.use_graph_color2 != 0 ? notification.use_graph_color2 : notification.graph_color2;
            reset = -1710797;
        } else if (v.getId() == R.id.button_choose_icon_color) {
            listener = widget_icon_color_changed;
            // Falls back from icon_color to use_graph_color to graph_color, taking the first
            // nonzero one; the reset button offers use_graph_color, and it is left out when that
            // value is 0.
            initial = notification.icon_color != 0 ? notification.icon_color : notification.use_graph_color != 0 ? notification.use_graph_color : notification.graph_color;
            reset = notification.use_graph_color;
        } else if (v.getId() == R.id.button_choose_back_color) {
            listener = widget_back_color_changed;
            initial = notification.back_color;
            reset = Color.WHITE;
        }
        if (listener != null) {
            ccc71_color_dialog dlg = new ccc71_color_dialog(this, listener, initial);
            dlg.show();
            if (reset != 0)
                dlg.setMiddleButton(R.string.text_reset, reset);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Any successful result is taken as a ringtone pick, with requestCode as the trigger id. A
        // null picked URI, which is what choosing silent gives, stores null, and the row then
        // reads as vibrate.
        if (resultCode == RESULT_OK) {
            // For ringtones
            Uri pickedUri = intent.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
            if (pickedUri != null) {
                setTriggerSound(requestCode, pickedUri.toString());
            } else {
                setTriggerSound(requestCode, null);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    protected void setTriggerSound(int id, String sound) {
        if (preferences.sharedPrefs == null)
            preferences.sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);

        SharedPreferences.Editor editor = preferences.sharedPrefs.edit();
        editor.putString(preferences.PREFS_TRIGGER_SOUND[id], sound);
        editor.apply();
    }

    /**
     * getApplicationInfo throws NameNotFoundException for a package that is not installed, and
     * that exception becomes false.
     */
    public static boolean isInstalled(Context ctx, String name) {
        try {
            PackageManager manager = ctx.getPackageManager();
            manager.getApplicationInfo(name, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * The old bitmap is recycled only after the ImageView points at the new one, so the view never
     * draws a recycled bitmap; passing null clears the preview.
     */
    private void replaceDrawing(Bitmap replace) {
        Bitmap old = bitmap;
        bitmap = replace;
        ImageView image = findViewById(R.id.image_graphic);
        image.setImageBitmap(bitmap);
        image.setBackgroundColor(notification.back_color);
        if (old != null) old.recycle();
    }

    private void addAlarmPreferences(notification notify, int range[]) {
        ViewGroup extra = findViewById(R.id.layoutExtra);
        // Removing existing children first keeps a rebuild from stacking duplicate rows; rows 0
        // and 1 match the two trigger preference keys.
        extra.removeAllViews();
        addAlarmSettings(extra, 0, notify, range);
        addAlarmSettings(extra, 1, notify, range);
    }

    private void addAlarmSettings(ViewGroup extra, int id, notification notify, int range[]) {
        ViewGroup item = (ViewGroup) getLayoutInflater().inflate(R.layout.custom_preferences, extra, false);
        int level = preferences.getTriggerLevel(this, id);
        SeekBar b = item.findViewById(R.id.sb_trigger);
        // The extra top position beyond the range is the disabled slot. With range {-20, 80} the
        // maximum is 101; a stored level of 10 maps to progress 30, and an unset level maps to
        // 101.
        b.setMax(range[1] - range[0] + 1);
        // The stored level is shifted so range[0] sits at progress 0. A level above the range,
        // such as the default of Integer.MAX_VALUE, takes the last position, so an unset trigger
        // starts out disabled.
        b.setProgress(level > range[1] ? b.getMax() : level - range[0]);
        b.setOnSeekBarChangeListener(this);
        TextView text = item.findViewById(R.id.text_trigger);
        if (level > range[1])
            text.setText(R.string.text_disabled);
        else
            text.setText(notify.formatData(this, level));
        // The seek bar and the sound button carry the same tag shape, so getId, getTV and
        // getNotification work for both in the shared callbacks.
        b.setTag(new Object[]{id, text, notify});
        Button button = item.findViewById(R.id.button_sound);
        button.setTag(new Object[]{id, text, notify});
        button.setOnClickListener(this);
        // Below API 26 the row shows whether the trigger plays a sound or vibrates; on newer
        // versions that choice belongs to the notification channel.
        if (Build.VERSION.SDK_INT < 26) {
            text = item.findViewById(R.id.text_sound);
            String sound = getTriggerSound(this, id);
            if (sound == null) text.setText(R.string.text_vibrate);
            else text.setText(R.string.text_play_sound);
        }
        // Each row is inserted at the index equal to its id, so row 0 has to be added before row
        // 1.
        extra.addView(item, id);
    }

    /**
     * Maps progress back to a level by adding the range minimum and stores it on every call, the
     * disabled slot included. With range {-20, 80}, progress 101 gives level 81, which is above 80
     * and so shows as disabled, now and when the row is rebuilt.
     */
    private void updateSeekBar(SeekBar seekBar, int progress) {
        int id = getId(seekBar);
        notification notify = getNotification(seekBar);
        TextView text = getTV(seekBar);
        int level = progress + notify.getDataRange()[0];
        setTriggerLevel(id, level);
        if (level > notify.getDataRange()[1])
            text.setText(R.string.text_disabled);
        else
            text.setText(notify.formatData(this, level));
    }

    /**
     * The tag helpers expect the Object[] set in addAlarmSettings, in the order {id, label,
     * notification}; a view without that tag makes them throw.
     */
    private notification getNotification(View view) {
        return (notification) ((Object[]) view.getTag())[2];
    }

    private int getId(View view) {
        return (Integer) ((Object[]) view.getTag())[0];
    }

    private TextView getTV(View view) {
        return (TextView) ((Object[]) view.getTag())[1];
    }

    /**
     * Catches Throwable, so a missing library class or a failed initialize returns false rather
     * than crashing onCreate.
     */
    public static boolean isSLookSupported(Context context) {
        Slook slook = new Slook();
        try {
            Log.v("at_icons", "Checking SLook support");
            slook.initialize(context);
            return slook.isFeatureEnabled(7);
        } catch (Throwable e) {
            Log.v("at_icons", "SLook not supported");
        }
        return false;
    }
}
