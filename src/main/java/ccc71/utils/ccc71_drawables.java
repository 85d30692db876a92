/*
 * Builds and caches drawables in one fixed default colour, 0xFF3655B3, or in a chosen colour.
 * Rectangle helpers stack a border shape under an inset fill, tint helpers replace a bitmap's
 * colour through a colour matrix, and hue helpers rewrite the hue and saturation of each pixel.
 * Recoloured images for the default colour are cached per resource id in hue_drawables until
 * deleteHueDrawables clears it. setHueDrawable runs the conversion in a task and keeps its state
 * in the ImageView's tag, so a newer request cancels an older one.
 */
package ccc71.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;

import ccc71.utils.android.ccc71_task;

public class ccc71_drawables {
	/**
	 * Only bitmaps for the default colour are stored here, keyed by resource id.
	 */
	private static SparseArray<BitmapDrawable> hue_drawables = new SparseArray<BitmapDrawable>(); 
	
	static float mat[]; 
	/**
	 * Returns null when the lookup throws, for example on an unknown id.
	 */
	public static Drawable getDrawable(Context context, int id) {
		Drawable drawable = null;
		try {
			drawable = context.getDrawable(id);
		}
		catch (Exception e) {			
		}
		return drawable;
	}

	@SuppressWarnings("deprecation")
	public static Drawable getRectDrawable(Context ctx, int color, int alpha, int margin_left) {
		
		ShapeDrawable d = new ShapeDrawable(new RectShape());
		d.getPaint().setColor(color);		
		d.setAlpha(alpha);		

		// Layer 0 is the border. getLowerColor with part -80 raises each non-zero channel of the
		// same colour by 80.
		Drawable[] layers = new Drawable[2]; 
		layers[0] = new ShapeDrawable(new RectShape()); 
		((ShapeDrawable) layers[0]).getPaint().setColor(ccc71_utils.getLowerColor(color, -80, 0));		 
		layers[0].setAlpha(alpha); 
		layers[1] = d;

        LayerDrawable res = new LayerDrawable(layers);
        
        // margin_left is applied to the top and bottom insets. The fill sits one pixel further in
        // on every side, so a one-pixel border shows.
        res.setLayerInset(0, 0, margin_left, 0, margin_left);
        res.setLayerInset(1, 1, margin_left+1, 1, margin_left+1);
		
        return res;
	}

	public static Drawable getFlatGradient(Context ctx) {
		ShapeDrawable d = new ShapeDrawable(new RectShape());
		d.getPaint().setColor(0xFF3655B3);
		return d;
	}
	
	public static Drawable getRectDrawableFree(Context ctx, int color) {
		// Halves each channel at full opacity before building the rectangle.
		return getRectDrawable(ctx, Color.argb(255, Color.red(color)/2, Color.green(color)/2, Color.blue(color)/2), 255, 0);
	}
	
	public static Drawable getRectDrawableUsed(Context ctx, int color) {
		return getRectDrawable(ctx, color, 255, 0);
	}
	
	public static Drawable getRectDrawable(Context ctx, int alpha, int margin_left) {
		return getRectDrawable(ctx, 0xFF3655B3, alpha, margin_left);
	}
	
	/**
	 * Keeps the default colour's hue and takes saturation and value from color, so a grey input
	 * gives a grey result.
	 */
	public static int getHueColor(Context ctx, int color) {
		float hsv_src[] = new float[3];
		Color.colorToHSV(0xFF3655B3, hsv_src);

		float hsv_color[] = new float[3];
		Color.colorToHSV(color, hsv_color);

		hsv_src[1] = hsv_color[1]; 
		hsv_src[2] = hsv_color[2];
		
		return Color.HSVToColor(hsv_src);
	}
	
	public static void setTintDrawable(ImageView imageView, int id) {
		imageView.setImageResource(id);
		imageView.setColorFilter(0xFF3655B3);
	}
	
	public static void setHueDrawable(Context ctx, ImageView imageView, int id) {
		setHueDrawable(ctx, imageView, id, 0);
	}
	
	public static void setHueDrawable(final Context ctx, final ImageView iv, final int id, final int color) {
		if (id == 0) return;//do nothing
		
		// When set, the tag is {task, id, color} from an earlier call.
		Object tag[] =(Object[])iv.getTag();
		if (tag != null) {
			ccc71_task<Void, Void, Void> task = (ccc71_task<Void, Void, Void>)tag[0]; 
			int last_id = (Integer)tag[1];
			int last_color = (Integer)tag[2];
			// The same id and colour are already covered by the pending or finished result.
			if ((last_id+"#"+last_color).equals(id+"#"+color)) return; //already set
			
			// Cancels the older conversion and blanks the view so the old image is not left
			// showing while the new one is built.
			if (task != null) {
				//different background
				task.cancel(true);
				iv.setImageDrawable(null);
			}
		}
		// Stores what executeUI returns. onPostExecute compares it with itself to detect a newer
		// request.
		iv.setTag(new Object[]{
		new ccc71_task<Void, Void, Void>() {
			BitmapDrawable bd = null;
			protected Void doInBackground(Void... arg0) {
				bd = getHueDrawable(ctx, id, color, this);
				return null;
			}

			protected void onPostExecute(Void param) {
				Object tag = iv.getTag();
				if (tag instanceof Object[]) {
					ccc71_task<Void, Void, Void> task = (ccc71_task<Void, Void, Void>)((Object[])tag)[0];
					if (task != this) return;
					// Skips views already detached from their parent.
					if (iv.getParent() == null) {
						//imageview is not needed anymore
						return;
					}
					iv.setImageDrawable(bd);
					iv.invalidate();
				}
			}
		}.executeUI(),
		id,color
		});
	}
	
	public static void deleteHueDrawables(Context ctx) {
		hue_drawables.clear();
	}
	
	public static BitmapDrawable getTintDrawable(Context ctx, int id) {
		return getTintDrawable(ctx, id, 0xFF3655B3);		
	}
	
	public static BitmapDrawable getTintDrawable(Context ctx, int id, int color) {
		Drawable draw = getDrawable(ctx, id);
		// Throws if the id cannot be loaded, since getDrawable then returns null.
		Bitmap b = Bitmap.createBitmap(draw.getIntrinsicWidth(),
                draw.getIntrinsicHeight(),
                Bitmap.Config.ARGB_8888);
			
		Canvas b_canvas = new Canvas(b);

	    // Each output colour channel is the constant taken from color, and alpha passes through,
	    // so every visible pixel takes color at its own alpha.
	    float mat[] =  new float[] { 
	    		0, 0, 0, 0, (color&0x00FF0000) >> 16,
	    		0, 0, 0, 0, (color&0x0000FF00) >> 8,
	    		0, 0, 0, 0,  color&0x000000FF,
	    		0, 0, 0, 1, 0};
	    
	    draw.setBounds(0, 0, draw.getIntrinsicWidth(), draw.getIntrinsicHeight());
		draw.setColorFilter(new ColorMatrixColorFilter(mat));
		draw.draw(b_canvas);
		// The filter is removed again so the resource drawable is not left filtered.
		draw.setColorFilter(null);
		@SuppressWarnings("deprecation")
		BitmapDrawable new_draw = new BitmapDrawable(ctx.getResources(), b);
		return new_draw;
	}
	
	public static BitmapDrawable getHueDrawable(Context ctx, int id) {
		return getHueDrawable(ctx, id, 0, null);
	}
	
	public static BitmapDrawable getHueDrawable(Context ctx, int id, int color) {
		return getHueDrawable(ctx, id, color, null);		
	}
	
	public static BitmapDrawable getHueDrawable(Context ctx, int id, int color, ccc71_task<Void, Void, Void> task) {
		// Zero means the default colour, which is also the only cached one.
		if (color == 0) color = 0xFF3655B3; //default color
		if (color == 0xFF3655B3) {
			//default color is cached
			BitmapDrawable bd = hue_drawables.get(id);
			if (bd != null) return bd;
		}
		
		float color_hsv[] = new float[3];
		Color.colorToHSV(color, color_hsv);

		Drawable draw = ctx.getResources().getDrawable(id);
		
		BitmapDrawable bitmap_draw = null;
		// Resources that are not bitmaps fall through to null.
		if (draw instanceof BitmapDrawable) {
			bitmap_draw = (BitmapDrawable)draw;
			
			// Zero saturation means a grey or white target, so the result is a desaturated copy
			// instead of a hue shift.
			if (color_hsv[1] == 0) {			
				//bw
				bitmap_draw.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
				
				Bitmap b = Bitmap.createBitmap(bitmap_draw.getIntrinsicWidth(),
						bitmap_draw.getIntrinsicHeight(),
						Bitmap.Config.ARGB_8888);
				Canvas b_canvas = new Canvas(b);
			    
				Paint gray = new Paint();
				ColorMatrix gray_mat = new ColorMatrix();
				gray_mat.setSaturation(0);
				ColorMatrixColorFilter grey_filter = new ColorMatrixColorFilter(gray_mat);
				gray.setColorFilter(grey_filter);
				
				Bitmap b_gray = bitmap_draw.getBitmap();
				b_canvas.drawBitmap(b_gray, 0, 0, gray);
				@SuppressWarnings("deprecation")
				BitmapDrawable new_draw = new BitmapDrawable(ctx.getResources(), b);
				
				if (color == 0xFF3655B3) {
					hue_drawables.put(id, new_draw);
				}
				return new_draw;
			}
			else {
				Bitmap b_src = bitmap_draw.getBitmap();
				// Replaces the hue, scales saturation by the target's, and keeps value.
				Bitmap resultBitmap = updateHSV(b_src, color_hsv[0], color_hsv[1], task);
				@SuppressWarnings("deprecation")
				BitmapDrawable new_draw = new BitmapDrawable(ctx.getResources(), resultBitmap);
				// A cancelled task gets the unconverted source back, which is not cached.
				if (color == 0xFF3655B3 && (task == null || !task.isCancelled())) {
					hue_drawables.put(id, new_draw);
				}
				return new_draw;
			}
		}
		return null;
	}

	/**
	 * Cancellation is checked for each visible pixel, and a cancelled task gets b_src itself back.
	 */
	public static Bitmap updateHSV(Bitmap b_src, float new_h, float new_s, ccc71_task<Void, Void, Void> task) {
		int w = b_src.getWidth();
		int h = b_src.getHeight();
		float hsv1[] = new float[3];
		int pixels[] = new int[w * h];
		b_src.getPixels(pixels, 0, w, 0, 0, w, h);
		for(int i=0;i<pixels.length;i++) {
			int color = pixels[i];
			// The arithmetic shift sign-extends, so alpha is non-zero exactly when the top byte
			// is, and fully transparent pixels are skipped.
			int alpha = color >> 24; 
			if (alpha != 0) {
				if (task != null && task.isCancelled()) {
					return b_src;
				}
				Color.colorToHSV(color, hsv1);
				hsv1[0] = new_h;
				// Grey pixels keep zero saturation and stay grey.
				if (hsv1[1] != 0) {
					hsv1[1] *= new_s; 
				}
				int rgb = Color.HSVToColor(hsv1);
				// keep the original alpha over the new color
				int new_alpha = (alpha << 24) + 0x00ffffff;

				// HSVToColor returns an opaque colour, and the mask puts back the source alpha.
				// With alpha 0x80, (-128 << 24) + 0x00FFFFFF is 0x80FFFFFF, so 0xFF123456 becomes
				// 0x80123456.
				pixels[i] = rgb & new_alpha;
			}
		}
		
		return Bitmap.createBitmap( pixels, w, h, Bitmap.Config.ARGB_8888);
	}
	
	/**
	 * Clamps to [-p_limit, p_limit]. With limit 3, 5 gives 3 and -5 gives -3.
	 */
	protected static float cleanValue(float p_val, float p_limit) {
		return Math.min(p_limit, Math.max(-p_limit, p_val));
	} 
	
	public static void setBackground(View view, Drawable drawable) {
		view.setBackground(drawable);
	}
}
