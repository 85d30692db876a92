/*
 * Exercises the side panel path: a COCKTAIL_UPDATE broadcast to the app's receiver for panel id 7,
 * then reads back the RemoteViews the receiver gave the panel manager. It covers the no-data
 * layouts when no sender is installed or one is installed but has sent nothing, the standard
 * layout after a reading, and the custom graph layout once the panel has been made visible. Static
 * state is reset before and after each test so panel, notification and preference values do not
 * carry over.
 */
package ccc71.at.icons;

import static ccc71.at.icons.host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.samsung.android.sdk.look.cocktailbar.SlookCocktailManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PanelTest {
	@Before
	public void setUp() throws Exception {
		reset();
	}

	@After
	public void tearDown() throws Exception {
		reset();
	}

	/** The Edge panel host asks the manifest's receiver to fill panel 7 and returns what it shows. */
	private RemoteViews update() throws Exception {
		send(new Intent("com.samsung.android.cocktail.action.COCKTAIL_UPDATE")
				.setComponent(new ComponentName(app(), "ccc71.bmw.icons.tma.bmw_notification"))
				.putExtra("cocktailIds", new int[]{7}));
		return shown();
	}

	@SuppressWarnings("unchecked")
	private RemoteViews shown() throws Exception {
		SlookCocktailManager manager = SlookCocktailManager.getInstance(app());
		// Reads the manager's private views map by reflection; entry 7 is the last RemoteViews
		// given for panel 7, or null if there are none.
		return ((SparseArray<RemoteViews>) field(SlookCocktailManager.class, "views").get(manager)).get(7);
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	@Test
	public void noDataWhenNoSenderIsInstalled() throws Exception {
		RemoteViews views = update();
		// With no sender package installed the panel shows the not-installed text and feed-only
		// stays unset.
		assertEquals(R.layout.icon_cocktail_no_data, views.getLayoutId());
		assertEquals(app().getString(R.string.no_data_not_installed), text(apply(views), R.id.id_text));
		assertFalse(preferences.isOnlyFeedSet(app()));
	}

	@Test
	public void waitingAsksTheInstalledSender() throws Exception {
		// Once a package with this name is installed, the panel shows the waiting text and the
		// last broadcast is a register request naming this app's package.
		PackageInfo info = new PackageInfo();
		info.packageName = "ccc71.bmw.pro";
		shadowOf(app().getPackageManager()).installPackage(info);
		RemoteViews views = update();
		assertEquals(app().getString(R.string.no_data_waiting), text(apply(views), R.id.id_text));
		List<Intent> sent = shadowOf(app()).getBroadcastIntents();
		Intent request = sent.get(sent.size() - 1);
		assertEquals("ccc71.at.register.bmw_notification", request.getAction());
		assertEquals("ccc71.bmw.icons.tma", request.getStringExtra("ccc71.at.packagename"));
		// the requested data then feeds the panel only
		assertTrue(preferences.getOnlyFeed(app()));
	}

	@Test
	public void readingShowsInPanel() throws Exception {
		// The reading is sent between two updates; the second must show the standard layout with
		// the reading's text and the rlevel350 icon.
		update();
		send(reading(-350));
		RemoteViews views = update();
		assertEquals(R.layout.icon_cocktail_standard, views.getLayoutId());
		View v = apply(views);
		assertEquals("-350mA", text(v, R.id.text));
		assertEquals(R.drawable.rlevel350, shadowOf(((ImageView) v.findViewById(R.id.icon)).getDrawable()).getCreatedFromResId());
	}

	@Test
	public void graphShowsInPanel() throws Exception {
		// Graph and legend on select the custom layout.
		prefs(preferences.PREFS_ENABLED, true);
		prefs(preferences.PREFS_LEGEND, true);
		update();
		// The visibility broadcast marks panel 7 as shown; no further update broadcast follows, so
		// what shown() returns comes from the readings alone.
		send(new Intent("com.samsung.android.cocktail.action.COCKTAIL_VISIBILITY_CHANGED")
				.setComponent(new ComponentName(app(), "ccc71.bmw.icons.tma.bmw_notification"))
				.putExtra("cocktailId", 7).putExtra("cocktailVisibility", SlookCocktailManager.COCKTAIL_VISIBILITY_SHOW));
		// the panel, once visible, follows each reading
		send(reading(-350));
		// After -350 and then 120, the legend gives -350mA as the minimum and 120mA as the
		// maximum, and a graph image is set.
		send(reading(-350).putExtra("consume", 120).putExtra("text", "120mA"));
		RemoteViews views = shown();
		assertEquals(R.layout.icon_cocktail_custom, views.getLayoutId());
		View v = apply(views);
		assertEquals("120mA", text(v, R.id.text));
		assertEquals("-350mA", text(v, R.id.text_min));
		assertEquals("120mA", text(v, R.id.text_max));
		assertNotNull(((ImageView) v.findViewById(R.id.image)).getDrawable());
	}
}
