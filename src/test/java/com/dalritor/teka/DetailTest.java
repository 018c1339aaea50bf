/*
 * Robolectric tests cover what the detail screen shows and the favourites kept in prefs "param" as
 * four parallel comma-separated lists, fav_type, fav_id, fav_name and fav_thumb, where one index
 * across all four describes one entry. storeFavs writes the four lists, and favs joins them with |
 * so a whole state is checked as one string. The detail screen's favourite toggle asks through a
 * dialog that clickFavouriteAndConfirm reads and accepts, and favIcon reads the toggle's state
 * from the button's drawable.
 */
package com.dalritor.teka;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalritor.teka.activity.DetailActivity;
import com.dalritor.teka.activity.FavActivity;
import com.dalritor.teka.activity.TubeActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class DetailTest extends AppTestBase {

    private SharedPreferences param() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("param", 0);
    }

    private void storeFavs(String type, String id, String name, String thumb) {
        param().edit().putString("fav_type", type).putString("fav_id", id).putString("fav_name", name)
                .putString("fav_thumb", thumb).commit();
    }

    /**
     * A missing key prints as null, so "|||" means all four keys exist but hold empty strings.
     */
    private String favs() {
        SharedPreferences p = param();
        return p.getString("fav_type", null) + "|" + p.getString("fav_id", null) + "|"
                + p.getString("fav_name", null) + "|" + p.getString("fav_thumb", null);
    }

    private DetailActivity openDetail(String id) {
        saveServer();
        Intent in = new Intent().putExtra("row_pd", id);
        return Robolectric.buildActivity(DetailActivity.class, in).setup().get();
    }

    private static int favIcon(DetailActivity detail) {
        ImageView icon = detail.findViewById(R.id.btnFavorite);
        // The resource the drawable came from tells the plain icon apart from the _se one.
        return shadowOf(icon.getDrawable()).getCreatedFromResId();
    }

    private static String clickFavouriteAndConfirm(DetailActivity detail) {
        detail.findViewById(R.id.btnFavorite).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The message is read before the positive click, and the looper is idled after it so the
        // click handling has run.
        String message = shadowOf(dialog).getMessage().toString();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return message;
    }

    @Test
    public void detailShowsProduct() {
        DetailActivity detail = openDetail("1");
        assertEquals("HLB 830", ((TextView) detail.findViewById(R.id.tvHeader)).getText().toString());
        // Product 1 shows the new badge and its HTML description with the Exo font from the
        // assets; product 2 shows no badge.
        assertEquals(View.VISIBLE, detail.findViewById(R.id.ivNew).getVisibility());
        String html = shadowOf((WebView) detail.findViewById(R.id.wvDescription)).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("<p>Multifunction oven, <b>70 L</b>, 8 functions.</p>"));
        assertTrue(html, html.contains("file:///android_asset/fonts/Exo-Regular.ttf"));
        assertFalse(openDetail("2").findViewById(R.id.ivNew).getVisibility() == View.VISIBLE);
    }

    @Test
    public void favouriteButtonAddsThenRemoves() {
        DetailActivity detail = openDetail("1");
        assertEquals(R.drawable.menu_detail_favorite, favIcon(detail));
        assertEquals(detail.getString(R.string.fav_complete), clickFavouriteAndConfirm(detail));
        // Adding stores the product's type, id, name and image URL; removing the only entry leaves
        // four empty strings instead of deleting the keys.
        assertEquals("product|1|HLB 830|" + base + "/img/p1.png", favs());
        assertEquals(R.drawable.menu_detail_favorite_se, favIcon(detail));
        assertEquals(detail.getString(R.string.unfav_complete), clickFavouriteAndConfirm(detail));
        assertEquals("|||", favs());
        assertEquals(R.drawable.menu_detail_favorite, favIcon(detail));
    }

    @Test
    public void favouriteListsDropEveryCopyAndAppend() {
        // Product 1 is listed twice around a tube; one removal drops both copies, leaving
        // tube|3|HydroClean|b, and adding again appends at the end.
        storeFavs("product,tube,product", "1,3,1", "HLB 830,HydroClean,HLB 830", "a,b,a");
        DetailActivity detail = openDetail("1");
        assertEquals(R.drawable.menu_detail_favorite_se, favIcon(detail));
        clickFavouriteAndConfirm(detail);
        assertEquals("tube|3|HydroClean|b", favs());
        clickFavouriteAndConfirm(detail);
        assertEquals("tube,product|3,1|HydroClean,HLB 830|b," + base + "/img/p1.png", favs());
    }

    @Test
    public void favouritesKeepEmptyValuesAlignedAndLeaveTheScreenWhenRemovedElsewhere() {
        storeFavs("tube", "3", "HydroClean", "");
        DetailActivity detail = openDetail("1");
        clickFavouriteAndConfirm(detail);
        // The tube's empty thumb stays as an empty first item, so the new thumb lands at index 1
        // beside the other index-1 values.
        assertEquals("tube,product|3,1|HydroClean,HLB 830|," + base + "/img/p1.png", favs());
        // The lists are then replaced outside the detail screen, with an empty name and thumb for
        // the tube; removing product 1 still keeps those empties, giving tube|3||.
        storeFavs("product,tube", "1,3", "HLB 830,", "a,");
        ActivityController<FavActivity> screen = Robolectric.buildActivity(FavActivity.class).setup();
        GridView grid = screen.get().findViewById(R.id.gvFav);
        assertEquals(2, grid.getAdapter().getCount());
        clickFavouriteAndConfirm(detail);
        assertEquals("tube|3||", favs());
        storeFavs("", "", "", "");
        // Pausing and resuming makes the favourites screen read the now empty lists again and show
        // nothing.
        screen.pause().resume();
        assertEquals(0, grid.getAdapter().getCount());
    }

    @Test
    public void favouritesScreenListsOpensAndDeletes() {
        saveServer();
        storeFavs("product,tube", "1,2", "HLB 830,Cleaning", "a,b");
        FavActivity screen = Robolectric.buildActivity(FavActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        GridView grid = screen.findViewById(R.id.gvFav);
        assertEquals(2, grid.getAdapter().getCount());
        assertEquals("Cleaning", ((TextView) grid.getChildAt(1).findViewById(R.id.tvName)).getText().toString());
        // A product entry opens DetailActivity with row_pd, a tube entry opens TubeActivity with
        // tube_id.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("1", next.getStringExtra("row_pd"));
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        next = shadowOf(screen).getNextStartedActivity();
        assertEquals(TubeActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("2", next.getStringExtra("tube_id"));
        grid.getChildAt(0).findViewById(R.id.imgDel).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("tube|2|Cleaning|b", favs());
        assertEquals(1, grid.getAdapter().getCount());
        // Deleting the last entry here removes the keys themselves, unlike the detail screen,
        // which left empty strings.
        grid.getChildAt(0).findViewById(R.id.imgDel).performClick();
        assertFalse(param().contains("fav_id"));
        assertEquals(0, grid.getAdapter().getCount());
    }
}
