/*
 * Exercises HomeActivity and MainFragmentActivity on first and later starts against the test
 * server at base. The tests check which server, language and label values end up in the "param"
 * preferences and which texts the home menu shows. They also cover offline starts, a failed label
 * request, where the menu buttons lead, and the background cross-fade. Tests that skip
 * saveServer() start with no saved server. startHome pauses the choreographer and then advances
 * one second of looper time, so posted work and the first frames have run before anything is
 * asserted.
 */
package com.dalritor.teka;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalritor.teka.activity.CategoryActivity;
import com.dalritor.teka.activity.FavActivity;
import com.dalritor.teka.activity.HomeActivity;
import com.dalritor.teka.activity.SettingActivity;
import com.dalritor.teka.activity.StoreLocationActivity;
import com.dalritor.teka.activity.TubeActivity;
import com.dalritor.teka.camera.CameraActivity;
import com.dalritor.teka.ui.CustomFontTextView;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

public class HomeTest extends AppTestBase {

    private SharedPreferences param() {
        // Mode 0 is Context.MODE_PRIVATE; the name "param" must match the file the activities
        // write to.
        return RuntimeEnvironment.getApplication().getSharedPreferences("param", 0);
    }

    private HomeActivity startHome() {
        ShadowChoreographer.setPaused(true);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Advancing the paused clock by exactly one second runs that much posted work and that
        // many frames, then returns.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return home;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void firstStartStoresFirstServerAndShowsItsLabels() {
        HomeActivity home = startHome();
        SharedPreferences p = param();
        // On a first start, the first server in the list and its first language are stored, and
        // the server URL is base followed by /app_server/1.
        assertEquals("1", p.getString("server_id", null));
        assertEquals("Teka Global", p.getString("server_name", null));
        assertEquals(base + "/app_server/1", p.getString("server_url", null));
        assertEquals("1", p.getString("language_id", null));
        assertEquals("English", p.getString("language_name", null));
        assertEquals("en", p.getString("language_code", null));
        assertEquals("Catalog", p.getString("label_catalog", null));
        assertEquals("Catalog", text(home, R.id.tvCatalog));
        assertEquals("Try Me", text(home, R.id.tvTryMe));
        assertEquals("Stores", text(home, R.id.tvStore));
        assertEquals("Teka Tube", text(home, R.id.tvNews));
        // font_type is static and stays empty until setLanguagePreferences() is called; that call
        // sets the English font file.
        assertEquals("", CustomFontTextView.font_type);
        home.setLanguagePreferences();
        assertEquals("Exo-Regular.ttf", CustomFontTextView.font_type);
    }

    @Test
    public void firstStartOnFragmentBaseFillsItsServerFields() {
        // MainFragmentActivity keeps server_url and language_code in static fields, which a first
        // start fills from the same server list.
        Robolectric.buildActivity(MainFragmentActivity.class).setup();
        assertEquals(base + "/app_server/1", MainFragmentActivity.server_url);
        assertEquals("en", MainFragmentActivity.language_code);
    }

    @Test
    public void serverListWithoutServerOrLanguageStoresNothing() {
        saveServer();
        HomeActivity home = startHome();
        MainFragmentActivity fragmentBase = Robolectric.buildActivity(MainFragmentActivity.class).setup().get();
        // Three bodies that must leave the stored server unchanged: text that is not JSON, an
        // empty server list, and a server whose language list is empty.
        String[] bodies = {"not json", "{\"status\":\"ok\",\"description\":\"\",\"server_list\":[]}",
                "{\"status\":\"ok\",\"description\":\"\",\"server_list\":[{\"server_id\":\"9\","
                        + "\"server_name\":\"N\",\"server_url\":\"u\",\"language_list\":[]}]}"};
        for (String body : bodies) {
            // ProcessJsonServer is not public, so it is called by reflection on MainActivity, the
            // class HomeActivity inherits it from.
            ReflectionHelpers.callInstanceMethod(MainActivity.class, home, "ProcessJsonServer",
                    ClassParameter.from(String.class, body));
            ReflectionHelpers.callInstanceMethod(MainFragmentActivity.class, fragmentBase, "ProcessJsonServer",
                    ClassParameter.from(String.class, body));
            // After each body, server 1 and language en, written earlier, must still be stored.
            assertEquals("1", param().getString("server_id", null));
            assertEquals("en", param().getString("language_code", null));
        }
    }

    @Test
    public void laterStartKeepsSavedServerAndLanguage() {
        saveServer();
        // Language 2 with code th is saved before the start, so the start must keep it rather than
        // reset to the server's first language.
        param().edit().putString("language_id", "2").putString("language_code", "th").commit();
        HomeActivity home = startHome();
        assertEquals("th", param().getString("language_code", null));
        // The catalog label must be the server's label for code th, not the English text.
        assertEquals("\u0e41\u0e04\u0e15\u0e15\u0e32\u0e25\u0e47\u0e2d\u0e01", text(home, R.id.tvCatalog));
    }

    @Test
    public void offlineFirstStartShowsNetworkDialog() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Both the mobile and the Wi-Fi network info are removed, so the screen finds no network
        // of either type.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        HomeActivity home = startHome();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(home.getString(R.string.network_error), shadowOf(dialog).getTitle().toString());
        assertFalse(param().contains("server_id"));
        // Pressing the dialog's positive button must not close the home screen; idling runs
        // whatever the click posts.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(home.isFinishing());
    }

    @Test
    public void failedLabelRequestFallsBackToStringResources() {
        saveServer();
        // The label request fails for code xx, so no label is stored and the menu falls back to
        // the app's string resources.
        param().edit().putString("language_code", "xx").commit();
        HomeActivity home = startHome();
        assertFalse(param().contains("label_catalog"));
        assertEquals(home.getString(R.string.try_me), text(home, R.id.tvTryMe));
        assertEquals(home.getString(R.string.teka_videos), text(home, R.id.tvNews));
    }

    @Test
    public void homeMenuAndHeaderOpenTheirScreens() {
        saveServer();
        HomeActivity home = startHome();
        // ids and targets are paired by index: each click must start the activity at the same
        // position, read in order from the started-activity queue.
        int[] ids = {R.id.catalog, R.id.stores, R.id.tryme, R.id.teka_tube, R.id.tvHeaderFav, R.id.btnSetting};
        Class<?>[] targets = {CategoryActivity.class, StoreLocationActivity.class, CameraActivity.class,
                TubeActivity.class, FavActivity.class, SettingActivity.class};
        for (int i = 0; i < ids.length; i++) {
            home.findViewById(ids[i]).performClick();
            assertEquals(targets[i].getName(),
                    shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void backgroundFadesToSecondImage() {
        saveServer();
        ShadowChoreographer.setPaused(true);
        // With a frame every 100 ms, 55 steps of 100 ms move the clock 5.5 seconds, long enough
        // for the first fade to swap home_bg1 for home_bg2.
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(100));
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ImageView bg = home.findViewById(R.id.bg);
        assertNotNull(bg.getAnimation());
        assertEquals(R.drawable.home_bg1, shadowOf(bg.getDrawable()).getCreatedFromResId());
        for (int i = 0; i < 55; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertEquals(R.drawable.home_bg2, shadowOf(bg.getDrawable()).getCreatedFromResId());
        // An animation is still set after the swap, so the fade keeps going.
        assertNotNull(bg.getAnimation());
    }
}
