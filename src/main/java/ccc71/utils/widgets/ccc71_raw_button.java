/*
 * Extends the app-compat button so its compound drawables come from resource ids read directly
 * from the XML attributes and are recoloured after every change. init loads those ids, installs
 * the text colour list and filters the drawables. Each compound-drawable setter and setEnabled
 * then calls updateDrawables or updateDrawablesV17, which apply colour filters and write the
 * result back through the superclass setter. The integer-id setters remember the ids in int_ds
 * and, when usage_color is non-zero, load tinted copies through ccc71_drawables. Start and end
 * drawables take the relative path, and left and right take the absolute one.
 */
package ccc71.utils.widgets;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

import ccc71.utils.ccc71_drawables;

/*
 * Button that greys out its text and compound drawables when disabled.
 */

public class ccc71_raw_button extends AppCompatButton {
    public ccc71_raw_button(Context context) {
        super(context);
        init(null);
    }

    public ccc71_raw_button(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    /**
     * Resource ids in start (or left), top, end (or right), bottom order. A 0 means no drawable in
     * that slot.
     */
    private int[] int_ds;

    private void init(AttributeSet attrs) {
        if (attrs != null) {
            int_ds = new int[4];
            // Only values of "@" followed by a decimal resource id are taken. Anything that fails
            // to parse leaves the slot at 0.
            String str = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "drawableStart");
            if (str != null && str.startsWith("@")) {
                try {
                    int_ds[0] = Integer.parseInt(str.substring(1));
                } catch (NumberFormatException ignored) {
                }
            }
            str = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "drawableTop");
            if (str != null && str.startsWith("@")) {
                try {
                    int_ds[1] = Integer.parseInt(str.substring(1));
                } catch (NumberFormatException ignored) {
                }
            }
            str = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "drawableEnd");
            if (str != null && str.startsWith("@")) {
                try {
                    int_ds[2] = Integer.parseInt(str.substring(1));
                } catch (NumberFormatException nfe) {
                }
            }
            str = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "drawableBottom");
            if (str != null && str.startsWith("@")) {
                try {
                    int_ds[3] = Integer.parseInt(str.substring(1));
                } catch (NumberFormatException nfe) {
                }
            }

            // Left and right are only read when neither start nor end was given. They then fill
            // the same slots and switch to the absolute setter, while top and bottom keep what was
            // read above.
            boolean relative = true;
            if (int_ds[0] == 0 && int_ds[2] == 0) {
                str = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "drawableLeft");
                if (str != null && str.startsWith("@")) {
                    try {
                        int_ds[0] = Integer.parseInt(str.substring(1));
                    } catch (NumberFormatException nfe) {
                    }
                }
                str = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "drawableRight");
                if (str != null && str.startsWith("@")) {
                    try {
                        int_ds[2] = Integer.parseInt(str.substring(1));
                    } catch (NumberFormatException nfe) {
                    }
                }
                relative = false;
            }
            if (relative) {
                // Goes through this class's override, so the ids are stored, tinted when
                // usage_color is set and filtered for the enabled state.
                this.setCompoundDrawablesRelativeWithIntrinsicBounds(int_ds[0], int_ds[1], int_ds[2], int_ds[3]);
            } else {
                this.setCompoundDrawablesWithIntrinsicBounds(int_ds[0], int_ds[1], int_ds[2], int_ds[3]);
            }
        }
        // Captures the colour from the XML style before the list below replaces it.
        int color = this.getTextColors().getDefaultColor();
        // ColorStateList uses the first spec that matches, so the disabled entry must come before
        // the catch-all entry.
        int[][] states = new int[][]{
                new int[]{-android.R.attr.state_enabled}, // disabled
                new int[]{0} // default/enabled
        };
        int[] colors = new int[]{
                Color.GRAY,
                color //default
        };
        ColorStateList myList = new ColorStateList(states, colors);
        // This is the ColorStateList overload, so the int override below is not involved.
        this.setTextColor(myList);
        this.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
        updateDrawables(isEnabled());
    }

    @Override
    protected void finalize() throws Throwable {

        super.finalize();
        super.setCompoundDrawables(null, null, null, null);
    }

    @Override
    public void setEnabled(boolean enabled) {
        // The superclass runs first so that isEnabled reports the new state before the drawables
        // are refiltered. The text colour switches through its state list.
        super.setEnabled(enabled);
        updateDrawables(enabled);
    }

    @Override
    public void setTextColor(int color) {
        // Wraps a plain colour in the same list, so text coloured from code still turns grey when
        // disabled.
        int[][] states = new int[][]{
                new int[]{-android.R.attr.state_enabled}, // disabled
                new int[]{0} // default/enabled
        };
        int[] colors = new int[]{
                Color.GRAY,
                color //default
        };
        ColorStateList myList = new ColorStateList(states, colors);
        super.setTextColor(myList);
    }

    @Override
    public void setCompoundDrawables(Drawable left, Drawable top, Drawable right, Drawable bottom) {
        // Refiltering after every set keeps a newly supplied drawable in step with the enabled
        // state.
        super.setCompoundDrawables(left, top, right, bottom);
        updateDrawables(isEnabled());
    }

    private int usage_color;

    @Override
    public void setCompoundDrawablesWithIntrinsicBounds(int left, int top, int right, int bottom) {
        int_ds = new int[]{left, top, right, bottom};
        // Tinted copies are skipped in the layout editor, where isInEditMode is true. A zero id
        // leaves its slot null and empty.
        if (!isInEditMode() && usage_color != 0) {
            Drawable ds[] = new Drawable[4];
            if (left != 0)
                ds[0] = ccc71_drawables.getTintDrawable(getContext(), left, usage_color);
            if (top != 0)
                ds[1] = ccc71_drawables.getTintDrawable(getContext(), top, usage_color);
            if (right != 0)
                ds[2] = ccc71_drawables.getTintDrawable(getContext(), right, usage_color);
            if (bottom != 0)
                ds[3] = ccc71_drawables.getTintDrawable(getContext(), bottom, usage_color);

            super.setCompoundDrawablesWithIntrinsicBounds(ds[0], ds[1], ds[2], ds[3]);
        } else {
            super.setCompoundDrawablesWithIntrinsicBounds(left, top, right, bottom);
        }
        updateDrawables(isEnabled());
    }

    @Override
    public void setCompoundDrawablesWithIntrinsicBounds(Drawable left, Drawable top, Drawable right, Drawable bottom) {
        super.setCompoundDrawablesWithIntrinsicBounds(left, top, right, bottom);
        updateDrawables(isEnabled());
    }

    @Override
    public void setCompoundDrawablesRelative(Drawable start, Drawable top, Drawable end, Drawable bottom) {
        super.setCompoundDrawablesRelative(start, top, end, bottom);
        updateDrawablesV17(isEnabled());
    }

    @Override
    public void setCompoundDrawablesRelativeWithIntrinsicBounds(int start, int top, int end, int bottom) {
        int_ds = new int[]{start, top, end, bottom};

        // Unlike the absolute variant, this one has no edit-mode check, so tinting also runs in
        // the layout editor.
        if (usage_color != 0) {
            Drawable ds[] = new Drawable[4];
            if (start != 0)
                ds[0] = ccc71_drawables.getTintDrawable(getContext(), start, usage_color);
            if (top != 0)
                ds[1] = ccc71_drawables.getTintDrawable(getContext(), top, usage_color);
            if (end != 0)
                ds[2] = ccc71_drawables.getTintDrawable(getContext(), end, usage_color);
            if (bottom != 0)
                ds[3] = ccc71_drawables.getTintDrawable(getContext(), bottom, usage_color);

            super.setCompoundDrawablesRelativeWithIntrinsicBounds(ds[0], ds[1], ds[2], ds[3]);
        } else {
            super.setCompoundDrawablesRelativeWithIntrinsicBounds(start, top, end, bottom);
        }
        updateDrawablesV17(isEnabled());
    }

    @Override
    public void setCompoundDrawablesRelativeWithIntrinsicBounds(Drawable start, Drawable top, Drawable end, Drawable bottom) {
        super.setCompoundDrawablesRelativeWithIntrinsicBounds(start, top, end, bottom);
        updateDrawablesV17(isEnabled());
    }

    /**
     * Works on the left, top, right, bottom drawables. mutate gives each drawable its own state,
     * so the filter does not alter other users of the same resource. Disabled drawables are
     * multiplied by grey, and enabled ones have any filter removed. Results go back through
     * super.setCompoundDrawables, because this class's override calls this method and would
     * recurse.
     */
    protected void updateDrawables(boolean enable) {
        Drawable[] arrDrawable = getCompoundDrawables();
        for (int i = 0; i < arrDrawable.length; ++i) {
            Drawable d = arrDrawable[i];
            if (d != null) {
                d = d.mutate();
                if (enable) {
                    d.setColorFilter(null);
                } else {
                    d.setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);
                }
                arrDrawable[i] = d;
            }
        }
        super.setCompoundDrawables(arrDrawable[0], arrDrawable[1], arrDrawable[2], arrDrawable[3]);
    }


    /**
     * Relative counterpart working on start, top, end, bottom. Enabled drawables are tinted with
     * usage_color in SRC_IN mode, which keeps each drawable's alpha shape and replaces its colour,
     * or are left unfiltered when usage_color is 0. Disabled ones get grey in SRC_ATOP. Results go
     * back through super.setCompoundDrawablesRelative so the override is not re-entered.
     */
    protected void updateDrawablesV17(boolean enable) {
        Drawable[] arrDrawable = getCompoundDrawablesRelative();
        for (int i = 0; i < arrDrawable.length; ++i) {
            Drawable d = arrDrawable[i];
            if (d != null) {
                d = d.mutate();
                if (enable) {
                    if (usage_color != 0)
                        d.setColorFilter(usage_color, PorterDuff.Mode.SRC_IN);
                    else
                        d.setColorFilter(null);
                } else {
                    d.setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_ATOP);
                }
                arrDrawable[i] = d;
            }
        }
        super.setCompoundDrawablesRelative(arrDrawable[0], arrDrawable[1], arrDrawable[2], arrDrawable[3]);
    }

}
