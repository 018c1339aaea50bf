/*
 * Checks the shared header and bottom menu on the catalog screens. The header back button and the
 * Back key must each close all four screens listed. The bottom menu buttons must start the
 * category or video screen and close the current one.
 */
package com.dalritor.teka;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;

import com.dalritor.teka.activity.CatalogActivity;
import com.dalritor.teka.activity.CategoryActivity;
import com.dalritor.teka.activity.DetailActivity;
import com.dalritor.teka.activity.FavActivity;
import com.dalritor.teka.activity.TubeActivity;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

public class NavigationTest extends AppTestBase {

    private Activity open(Class<? extends Activity> screen) {
        saveServer();
        // One intent with a category, a category id and a product row serves all four screens.
        Intent in = new Intent().putExtra("category", "Ovens").putExtra("category_id", "1").putExtra("row_pd", "1");
        return Robolectric.buildActivity(screen, in).setup().get();
    }

    @Test
    public void headerBackAndBackKeyCloseTheScreen() {
        List<Class<? extends Activity>> screens = Arrays.asList(CategoryActivity.class, CatalogActivity.class,
                DetailActivity.class, FavActivity.class);
        for (Class<? extends Activity> screen : screens) {
            Activity a = open(screen);
            a.findViewById(R.id.tvBtnBack).performClick();
            assertTrue(screen.getSimpleName(), a.isFinishing());
            // A fresh screen is opened for the Back key test because the first one is already
            // finishing.
            a = open(screen);
            // A full down and up pair is sent, as a real key press produces.
            a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            assertTrue(screen.getSimpleName(), a.isFinishing());
        }
    }

    @Test
    public void bottomMenuOpensCategoriesOrVideosAndCloses() {
        Activity a = open(CatalogActivity.class);
        a.findViewById(R.id.btnProducts).performClick();
        assertEquals(CategoryActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
        a = open(DetailActivity.class);
        a.findViewById(R.id.btnTekatube).performClick();
        assertEquals(TubeActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }
}
