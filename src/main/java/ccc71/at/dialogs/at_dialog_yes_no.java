/*
 * Shows a confirmation or notice dialog and reports the answer through OnYesNoListener. When id is
 * not -1, a checkbox lets the user suppress future showings; the choice is stored in default
 * shared preferences under a key built from the id. A suppressed dialog is never shown and instead
 * reports yes at once from the constructor. The shorter constructors all pass through to the
 * six-argument one, using yes/no buttons and no countdown where not given. An optional countdown
 * keeps the positive button disabled for about three seconds.
 */
package ccc71.at.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import ccc71.at.icons.R;
import ccc71.at.icons.preferences;

public class at_dialog_yes_no {
    /**
     * Application context, used later by the positive-button handler to store the preference.
     */
    Context ctx;

    private static final String PREFSKEY_YESNO = "YesNo_Ask_";

    private OnYesNoListener onYesNo;
    
    public static interface OnYesNoListener {
        void OnClicked(at_dialog_yes_no dialog, boolean yes);
    }

    public at_dialog_yes_no(final Activity context, final int id, final int text_id, OnYesNoListener onYesNo) {
        this(context, id, context.getString(text_id), onYesNo);
    }
    
	public at_dialog_yes_no(final Activity context, final int id, final String text, final OnYesNoListener onYesNo) {
        this(context, id, text, onYesNo, true, false);
    }

    public at_dialog_yes_no(final Activity context, final int id, final int text_id, final OnYesNoListener onYesNo, final boolean forYesNo) {
        this(context, id, context.getString(text_id), onYesNo, forYesNo, false);
    }

    public at_dialog_yes_no(final Activity context, final int id, final int text_id, final OnYesNoListener onYesNo, final boolean forYesNo, final boolean countdown) {
        this(context, id, context.getString(text_id), onYesNo, forYesNo, countdown);
    }

	public at_dialog_yes_no(final Activity context, final int id, final String text, final OnYesNoListener onYesNo, final boolean forYesNo, final boolean countdown) {
        ctx = context.getApplicationContext();
        this.onYesNo = onYesNo;
        // Only a positive answer is reported when the dialog is suppressed, so "do not ask again"
        // effectively means "always yes".
        if (getAskYesNo(context, id) == false) {
            if (onYesNo != null)
                onYesNo.OnClicked(this,
                        true);
            return;
        }

        final CheckBox cb;
        // An id of -1 means the dialog cannot be suppressed: it gets no checkbox and uses the
        // builder's plain message instead of a custom view.
        if (id != -1) {
            cb = new CheckBox(context);
            if (forYesNo)
                cb.setText(R.string.text_yes_no_do_not_ask_again);
            else
                cb.setText(R.string.text_yes_no_do_not_say_again);
        } else {
            cb = null;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        if (cb != null) {
            // Density converts the dp paddings to pixels; for example, 12 dp at density 2.0 is 24
            // px.
            float ratio = context.getResources().getDisplayMetrics().density;

            LinearLayout ly = new LinearLayout(context);
            ly.setOrientation(LinearLayout.VERTICAL);

            int p = (int)(12. * ratio);
            ly.setPadding(p, p, p, p);

            ScrollView sv = new ScrollView(context);
            TextView tv = new TextView(context);
            // Text is parsed as HTML only when it contains both angle brackets; any other text is
            // shown literally.
            if (text.contains("<") && text.contains(">"))
            	tv.setText(Html.fromHtml(text));
            else
            	tv.setText(text);
            tv.setTextAppearance(context, android.R.style.TextAppearance_Medium);
            p = (int)(5. * ratio);
            tv.setPadding(p, p, p, p);
            sv.addView(tv);
            // Weight 1 lets the scroll view take the remaining height, so a long message scrolls
            // while the checkbox stays below it.
            ly.addView(sv, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.f));
            ly.addView(cb);

            builder.setView(ly);
        } else {
        	if (text.contains("<") && text.contains(">"))
	            builder.setMessage(Html.fromHtml(text));
	        else
	            builder.setMessage(text);
        }

        builder.setPositiveButton(forYesNo?android.R.string.yes:android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The checkbox only takes effect on the positive button; answering No
                        // leaves the dialog enabled for next time.
                        if (id != -1 && cb != null && cb.isChecked())
                            setAskYesNo(ctx, id, false);
                        if (onYesNo != null)
                            onYesNo.OnClicked(at_dialog_yes_no.this,
                                    true);
                    }
                });
        if (forYesNo) {
            builder.setNegativeButton(android.R.string.no,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if (onYesNo != null)
                                onYesNo.OnClicked(at_dialog_yes_no.this,
                                        false);
                        }
                    });
        }

        // Cancelling with back or an outside touch calls no listener, because no cancel handler is
        // set.
        AlertDialog dlg = builder.setCancelable(true).show();
        // adjust layout
        if (cb != null) {
            try {
                // Walks three parents up from the checkbox and gives that ancestor full width,
                // zero height and weight 1 so the custom view can fill the dialog; any failure,
                // such as a missing ancestor or layout params, is ignored.
                View wrapper = (View)cb.getParent();
                if (wrapper != null)
                    wrapper = (View)wrapper.getParent();
                if (wrapper != null)
                    wrapper = (View)wrapper.getParent();

                if (wrapper != null) {
                    ViewGroup.LayoutParams lp = wrapper.getLayoutParams();
                    lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    lp.height = 0;
                    if (lp instanceof LinearLayout.LayoutParams) {
                        LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams)lp;
                        llp.weight = 1.f;
                    }
                    wrapper.requestLayout();
                }
            } catch (Exception ignored) {
            }
        }

        if (countdown) {
            // keep the positive button disabled for a short countdown
    		final Button b = dlg.getButton(AlertDialog.BUTTON_POSITIVE);
    		if (b != null) {
				b.setEnabled(false);
				final Handler h = new Handler();
				h.postDelayed(new Runnable() {
					private int count = 3;

					@Override
					public void run() {
						// The first run comes after 50 ms, then one run per second: count goes 3,
						// 2, 1, labelling the button (3), (2), (1), and the fourth run, at count
						// 0, enables it and restores the plain label.
						if (count-- == 0) {
							b.setEnabled(true);
							b.setText(forYesNo?android.R.string.yes:android.R.string.ok);
						} else {
							b.setText(context.getString(forYesNo?android.R.string.yes:android.R.string.ok)+" ("+(count+1)+")");
							h.postDelayed(this, 1000);
						}
					}
				}, 50);
                 
    		}
		}
    }

    /**
     * Defaults to true, so an id that was never stored is always shown; also reassigns the shared
     * preferences.sharedPrefs field as a side effect.
     */
    public static boolean getAskYesNo(Context context, int id) {
        preferences.sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.sharedPrefs.getBoolean(PREFSKEY_YESNO + id, true);
    }

    public static void setAskYesNo(Context context, int id, boolean value) {
        preferences.sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.sharedPrefs.edit();
        editor.putBoolean(PREFSKEY_YESNO + id, value);
        // apply writes to disk asynchronously, but the in-memory value is visible to the next
        // getAskYesNo at once.
        editor.apply();
    }
}
