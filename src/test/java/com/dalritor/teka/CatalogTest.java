/*
 * Robolectric tests drive the category grid and the product catalog against the back end that
 * AppTestBase starts, once saveServer has pointed prefs "param" at it. Each test builds a screen
 * with setup() and idles the main looper so results posted from loads reach the views. Rows are
 * read through the grid's adapter, and taps are checked through the intent the screen started.
 * Both error paths end in one check: the latest alert must carry the network_error title, and its
 * positive button must lead to HomeActivity.
 */
package com.dalritor.teka;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.dalritor.teka.activity.CatalogActivity;
import com.dalritor.teka.activity.CategoryActivity;
import com.dalritor.teka.activity.DetailActivity;
import com.dalritor.teka.activity.HomeActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class CatalogTest extends AppTestBase {

    /**
     * Asks the adapter for a new row with no recycled view, so any position can be read even if
     * the grid never laid it out.
     */
    private static String rowText(GridView grid, int position, int id) {
        View row = grid.getAdapter().getView(position, null, grid);
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Prefs are written before the build because setup() runs onCreate and its first load at once;
     * the category arrives as the extras category and category_id.
     */
    private CatalogActivity openCategory(String id) {
        saveServer();
        Intent in = new Intent().putExtra("category", "Ovens").putExtra("category_id", id);
        return Robolectric.buildActivity(CatalogActivity.class, in).setup().get();
    }

    private void assertNetworkDialogLeadsHome(Activity screen) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(screen.getString(R.string.network_error), shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Dialog button clicks reach their listener through a message on the main looper, so
        // HomeActivity is only started once the looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(HomeActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void categoriesShowAndTapOpensItsProducts() {
        saveServer();
        CategoryActivity screen = Robolectric.buildActivity(CategoryActivity.class).setup().get();
        // Idling lets the posted category result fill the grid before it is counted.
        shadowOf(Looper.getMainLooper()).idle();
        GridView grid = screen.findViewById(R.id.gvCategory);
        assertEquals(3, grid.getAdapter().getCount());
        assertEquals("Ovens", rowText(grid, 0, R.id.tvCategory));
        assertEquals("Sinks", rowText(grid, 2, R.id.tvCategory));
        // Position 1 is the second category, which must carry the name Hoods and the id "2" into
        // CatalogActivity's extras.
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(CatalogActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Hoods", next.getStringExtra("category"));
        assertEquals("2", next.getStringExtra("category_id"));
    }

    @Test
    public void categoryErrorAndOfflineShowNetworkDialog() {
        saveServer();
        // Pointing server_url at server 9 makes the category request fail, which must raise the
        // network dialog.
        RuntimeEnvironment.getApplication().getSharedPreferences("param", 0).edit()
                .putString("server_url", base + "/app_server/9").commit();
        assertNetworkDialogLeadsHome(Robolectric.buildActivity(CategoryActivity.class).setup().get());
        // The good URL comes back so the second dialog can only come from the missing network.
        saveServer();
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With both the mobile and the Wi-Fi entries cleared, the connectivity check finds no
        // network.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        assertNetworkDialogLeadsHome(Robolectric.buildActivity(CategoryActivity.class).setup().get());
    }

    @Test
    public void productPagesAppendUntilTotalPage() {
        CatalogActivity screen = openCategory("1");
        assertEquals("Ovens", ((TextView) screen.findViewById(R.id.tvHeader)).getText().toString());
        GridView grid = screen.findViewById(R.id.gvCatalog);
        // Each pass jumps to the last loaded row, which asks for the next page, then back to the
        // top so the next jump is a new scroll change; after five passes the grid must still hold
        // 10 rows and only three ProgressDialogs may have shown.
        for (int i = 0; i < 5; i++) {
            grid.setSelection(grid.getAdapter().getCount() - 1);
            shadowOf(Looper.getMainLooper()).idle();
            grid.setSelection(0);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(10, grid.getAdapter().getCount());
        String[] names = {"HLB 830", "HLB 840", "HLB 860", "HSB 630", "HSB 635", "HLF 940", "HCB 6415",
                "HCB 6525", "HBB 605", "HBB 735"};
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i], rowText(grid, i, R.id.tvName));
        }
        assertEquals(View.VISIBLE, grid.getAdapter().getView(0, null, grid).findViewById(R.id.imgNew).getVisibility());
        assertEquals(View.GONE, grid.getAdapter().getView(1, null, grid).findViewById(R.id.imgNew).getVisibility());
        assertEquals(3, ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof ProgressDialog).count());
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("1", next.getStringExtra("row_pd"));
    }

    @Test
    public void emptyCategoryShowsNoData() {
        // Category 3 has no products, so the no-data text replaces the grid.
        CatalogActivity screen = openCategory("3");
        assertEquals(View.VISIBLE, screen.findViewById(R.id.tvNodata).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.gvCatalog).getVisibility());
    }
}
