/*
 * Robolectric tests for the video list, the store list, the settings screen and the network-error
 * dialog these screens share. Each screen reads its server and labels from the "param"
 * preferences, which the tests seed and then inspect. favs joins the four favourite keys so one
 * assertion checks the whole favourite list. assertNetworkDialogGoesHome checks that a failed or
 * offline request ends in the error dialog and that its OK button opens the home screen.
 */
package com.dalritor.teka;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import com.dalritor.teka.activity.DetailActivity;
import com.dalritor.teka.activity.HomeActivity;
import com.dalritor.teka.activity.SettingActivity;
import com.dalritor.teka.activity.StoreLocationActivity;
import com.dalritor.teka.activity.TubeActivity;

public class TubeStoreSettingTest extends AppTestBase {

    /**
     * The "param" preferences: the tests write server_url and label_get_direction here, and read
     * back the fav_* keys and the saved server and language.
     */
    private static SharedPreferences param() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("param", 0);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Each key holds a comma-separated list, one entry per favourite in the same order; joining
     * with "|" gives e.g. "product|1|HLB 830|" for a single product favourite with an empty
     * thumbnail.
     */
    private static String favs() {
        SharedPreferences p = param();
        return p.getString("fav_type", "") + "|" + p.getString("fav_id", "") + "|" + p.getString("fav_name", "") + "|"
                + p.getString("fav_thumb", "");
    }

    /**
     * Takes the latest dialog, so it checks the one from the screen just built. After OK, idling
     * the looper lets the click handler run before the started activity is read.
     */
    private static void assertNetworkDialogGoesHome(Activity screen) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(screen.getString(R.string.network_error), shadowOf(dialog).getTitle());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(HomeActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void videosOpenPlayerAndProductAndToggleFavourite() {
        saveServer();
        // Seeds one product favourite with an empty thumbnail, so the toggle below can be seen
        // appending to and removing from existing lists.
        param().edit().putString("fav_type", "product").putString("fav_id", "1").putString("fav_name", "HLB 830")
                .putString("fav_thumb", "").commit();
        TubeActivity tube = Robolectric.buildActivity(TubeActivity.class).setup().get();
        ListView list = tube.findViewById(R.id.lvTube);
        View row = list.getChildAt(0);
        assertEquals("HLB 830 in action", text(row, R.id.tvTitle));
        assertEquals("Model : HLB 830", text(row, R.id.tvModel));

        // A video id becomes Const.PATH_TUBE + id, while row 1's full link is opened as given.
        list.performItemClick(row, 0, 0);
        Intent play = shadowOf(tube).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals(Const.PATH_TUBE + "a1B2c3D4e5F", play.getDataString());
        list.performItemClick(list.getChildAt(1), 1, 1);
        assertEquals("http://v.youku.com/v_show/id_XNTI2MDk1NjQw.html", shadowOf(tube).getNextStartedActivity().getDataString());
        // The product image opens the detail screen with the product's row id as row_pd.
        row.findViewById(R.id.ivProduct).performClick();
        Intent detail = shadowOf(tube).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("1", detail.getStringExtra("row_pd"));

        row.findViewById(R.id.ivFav).performClick();
        // The tube entry is appended after the seeded product in every key, including its
        // thumbnail URL after the product's empty one.
        assertEquals("product,tube|1,1|HLB 830,HLB 830 in action|," + base + "/img/t1.png", favs());
        shadowOf(Looper.getMainLooper()).idle();
        // The row is looked up again after idling, so the click goes to the row as now shown; a
        // second click removes the tube entry and restores the seed.
        list.getChildAt(0).findViewById(R.id.ivFav).performClick();
        assertEquals("product|1|HLB 830|", favs());

        // A tube_id extra narrows the list to that one video.
        TubeActivity one = Robolectric.buildActivity(TubeActivity.class, new Intent().putExtra("tube_id", "2")).setup().get();
        ListView single = one.findViewById(R.id.lvTube);
        assertEquals(1, single.getAdapter().getCount());
        assertEquals("Cleaning the DLH 786 T", text(single.getChildAt(0), R.id.tvTitle));
    }

    @Test
    public void storesListAndGetDirectionOpensMap() {
        saveServer();
        // labels as home stored them; this screen only reads them
        param().edit().putString("label_get_direction", "Get Direction").commit();
        StoreLocationActivity stores = Robolectric.buildActivity(StoreLocationActivity.class).setup().get();
        ListView list = stores.findViewById(R.id.lvStore);
        assertEquals(3, list.getAdapter().getCount());
        View row = list.getChildAt(1);
        assertEquals("Teka Dealer Chiang Mai", text(row, R.id.tvName));
        assertEquals("45 Nimman Rd, Chiang Mai 50200", text(row, R.id.tvAddress));
        assertEquals("053-000-002", text(row, R.id.tvTelephone));
        assertEquals("Get Direction", text(row, R.id.tvGetDirection));

        row.findViewById(R.id.tvGetDirection).performClick();
        Intent map = shadowOf(stores).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        // Passing the data string as the message shows the actual URI if the prefix check fails.
        assertTrue(map.getDataString(), map.getDataString().startsWith("geo:18.796,98.968"));
    }

    @Test
    public void settingsStoreSecondServerInThaiAndReloadLabels() {
        saveServer();
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
        Spinner location = setting.findViewById(R.id.spLocation);
        Spinner language = setting.findViewById(R.id.spLanguage);
        // Two servers, with the first preselected, and two languages for it.
        assertEquals(2, location.getCount());
        assertEquals("Teka Global", location.getSelectedItem());
        assertEquals(2, language.getCount());

        // Choosing the second server and idling refreshes the language spinner to that server's
        // single language, Thai.
        location.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, language.getCount());
        assertEquals("ภาษาไทย", language.getSelectedItem());
        setting.findViewById(R.id.tvOK).performClick();
        SharedPreferences p = param();
        // OK stores the server's id, name and URL and the language's id, name and code, then
        // reloads labels in Thai (label_catalog) and finishes.
        assertEquals("2|Teka Thailand|" + base + "/app_server/2|2|ภาษาไทย|th",
                p.getString("server_id", "") + "|" + p.getString("server_name", "") + "|" + p.getString("server_url", "") + "|"
                        + p.getString("language_id", "") + "|" + p.getString("language_name", "") + "|"
                        + p.getString("language_code", ""));
        assertEquals("แคตตาล็อก", p.getString("label_catalog", ""));
        assertTrue(setting.isFinishing());
    }

    @Test
    public void offlineOrFailedRequestShowsNetworkDialogWhoseOkGoesHome() {
        saveServer();
        // An unknown tube id, then a server_url naming an unknown server, make the request fail
        // and show the dialog.
        assertNetworkDialogGoesHome(Robolectric.buildActivity(TubeActivity.class, new Intent().putExtra("tube_id", "99")).setup().get());
        param().edit().putString("server_url", base + "/app_server/9").commit();
        assertNetworkDialogGoesHome(Robolectric.buildActivity(StoreLocationActivity.class).setup().get());

        // Restores the server before the offline case, so only the missing network can cause the
        // dialog.
        saveServer();
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With neither mobile nor Wi-Fi network info present, all three screens show the dialog.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        assertNetworkDialogGoesHome(Robolectric.buildActivity(TubeActivity.class).setup().get());
        assertNetworkDialogGoesHome(Robolectric.buildActivity(StoreLocationActivity.class).setup().get());
        assertNetworkDialogGoesHome(Robolectric.buildActivity(SettingActivity.class).setup().get());
    }
}
