/*
 * Covers the news grid and the detail screen it opens for a result. It checks what the grid cells
 * show and which item reaches the detail, and that sideways swipes move between items and stop at
 * the ends. It also checks that leaving the detail returns RESULT_OK, that an error answer leaves
 * the grid empty, and that mail sharing writes a PNG and deletes it when the mail screen returns.
 * Image loading is paused once the grid is built so each view keeps its last requested URI for
 * checking, and resumeImages undoes that after every test because ImageLoader.getInstance() is
 * shared.
 */
package com.dalritor.teka;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v4.content.FileProvider;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalritor.teka.activity.NewsActivity;
import com.dalritor.teka.activity.NewsDetailActivity;
import com.dalritor.teka.model.News;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

public class NewsTest extends AppTestBase {

    // Robolectric gives each test its own external storage; FileProvider caches the first one's root.
    @After
    public void resumeImages() {
        // The loader is a single shared instance, so a pause left in place would carry into the
        // next test.
        ImageLoader.getInstance().resume();
    }

    // Image loads then wait, so each view keeps the URI it was last given.
    private NewsActivity news() {
        saveServer();
        NewsActivity n = Robolectric.buildActivity(NewsActivity.class).setup().get();
        ImageLoader.getInstance().pause();
        return n;
    }

    private NewsDetailActivity open(NewsActivity n, int cell) {
        GridView grid = (GridView) n.findViewById(R.id.gvNews);
        // The adapter's view for the cell is passed as the clicked view, and both the position and
        // the id are the cell index.
        grid.performItemClick(grid.getAdapter().getView(cell, null, grid), cell, cell);
        IntentForResult started = shadowOf(n).getNextStartedActivityForResult();
        // The grid starts the detail with request code 1.
        assertEquals(1, started.requestCode);
        return Robolectric.buildActivity(NewsDetailActivity.class, started.intent).setup().get();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString().trim();
    }

    private static void swipe(Activity a, float x1, float y1, float x2, float y2) {
        long t = SystemClock.uptimeMillis();
        a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1, y1, 0));
        // A move halfway between the two points, 20 ms after the down and 20 ms before the up,
        // gives the gesture a path.
        a.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (x1 + x2) / 2, (y1 + y2) / 2, 0));
        a.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x2, y2, 0));
    }

    private static void tap(View v) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    @Test
    public void newsGridOpensDetailThatSwipesAndReturnsOk() {
        NewsActivity n = news();
        GridView grid = (GridView) n.findViewById(R.id.gvNews);
        // Four cells: cell 0 is a header with the fixed news_first drawable, and cells 1 to 3 are
        // news items whose covers load from the server.
        assertEquals(4, grid.getAdapter().getCount());
        ImageView header = (ImageView) grid.getAdapter().getView(0, null, grid).findViewById(R.id.ivNews);
        assertEquals(R.drawable.news_first, shadowOf(header.getDrawable()).getCreatedFromResId());
        ImageView cover = (ImageView) grid.getAdapter().getView(1, null, grid).findViewById(R.id.ivNews);
        // startsWith leaves room for anything the loader adds after the image URI.
        assertTrue(ImageLoader.getInstance().getLoadingUriForView(cover).startsWith(base + "/img/n1.png"));

        NewsDetailActivity d = open(n, 2);
        assertEquals("Cooking with steam", text(d, R.id.tvTitle));
        assertEquals("Five tips for healthy steam cooking.", text(d, R.id.tvDescription));
        ImageView image = (ImageView) d.findViewById(R.id.ivNews);
        // The detail shows the item's large image, n2_l, not its grid cover.
        assertTrue(ImageLoader.getInstance().getLoadingUriForView(image).startsWith(base + "/img/n2_l.png"));
        // Dragging right to left (300 to 100) moves to the next item, and left to right moves
        // back; 10 px of vertical drift is allowed.
        swipe(d, 300, 100, 100, 110);
        assertEquals("Hood promotion", text(d, R.id.tvTitle));
        swipe(d, 100, 100, 300, 90);
        assertEquals("Cooking with steam", text(d, R.id.tvTitle));

        d.findViewById(R.id.tvBtnBack).performClick();
        assertTrue(d.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(d).getResultCode());
        shadowOf(n).receiveResult(d.getIntent(), Activity.RESULT_OK, shadowOf(d).getResultIntent());
        // Handing the result back to the grid must leave no progress dialog behind.
        assertNull(n.progressdialog);
    }

    @Test
    public void swipedItemShowsItsTextsAndStaysAfterAResume() {
        NewsActivity n = news();
        GridView grid = (GridView) n.findViewById(R.id.gvNews);
        grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, 1);
        Intent in = shadowOf(n).getNextStartedActivityForResult().intent;
        News all = (News) in.getSerializableExtra("all_news");
        // Emptying the second item's title before the detail opens shows the rule: an empty title
        // hides the title view, and the next item shows it again.
        all.newslist.get(1).title = "";
        ActivityController<NewsDetailActivity> c = Robolectric.buildActivity(NewsDetailActivity.class,
                in.putExtra("all_news", all)).setup();
        NewsDetailActivity d = c.get();
        swipe(d, 300, 100, 100, 110);
        assertEquals(View.GONE, d.findViewById(R.id.tvTitle).getVisibility());
        swipe(d, 300, 100, 100, 110);
        assertEquals(View.VISIBLE, d.findViewById(R.id.tvTitle).getVisibility());
        // Pausing and resuming must keep the item reached by swiping, not go back to the one first
        // opened.
        c.pause().resume();
        assertEquals("Hood promotion", text(d, R.id.tvTitle));
    }

    @Test
    public void swipesStopAtTheEndsAndBackKeyReturnsOk() {
        NewsActivity n = news();
        NewsDetailActivity first = open(n, 1);
        // From the first item, a backward swipe does nothing. The next swipe goes 200 px left but
        // also 200 px down, and the title stays, so such a diagonal drag is not taken as a swipe.
        swipe(first, 100, 100, 300, 100);
        swipe(first, 300, 100, 100, 300);
        assertEquals("New showroom opens", text(first, R.id.tvTitle));
        NewsDetailActivity last = open(n, 3);
        // From the last item, a forward swipe leaves the title unchanged.
        swipe(last, 300, 100, 100, 100);
        assertEquals("Hood promotion", text(last, R.id.tvTitle));

        // Only the down event is sent, and it is enough to finish with RESULT_OK.
        last.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(last.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(last).getResultCode());
    }

    @Test
    public void newsErrorAnswerLeavesTheGridEmpty() {
        saveServer();
        // With code de the news request gets an error answer, so no adapter is set and no progress
        // dialog is left.
        RuntimeEnvironment.getApplication().getSharedPreferences("param", 0).edit()
                .putString("language_code", "de").commit();
        NewsActivity n = Robolectric.buildActivity(NewsActivity.class).setup().get();
        assertNull(((GridView) n.findViewById(R.id.gvNews)).getAdapter());
        assertNull(n.progressdialog);
    }

    @Test
    public void mailSharesTheNewsOnScreenAndDeletesItsImageOnReturn() {
        NewsDetailActivity d = open(news(), 2);
        swipe(d, 300, 100, 100, 110);
        // The share toggle is the header's last child, next to the back button; clicking it shows
        // the share panel.
        ViewGroup header = (ViewGroup) d.findViewById(R.id.tvBtnBack).getParent();
        header.getChildAt(header.getChildCount() - 1).performClick();
        assertEquals(View.VISIBLE, d.findViewById(R.id.layoutShare).getVisibility());
        tap(d.findViewById(R.id.btnMail));

        // Sharing writes the image of the item on screen to this file on external storage before
        // starting the mail intent.
        File png = new File(Environment.getExternalStorageDirectory(), "Teka/TekaFile.PNG");
        assertTrue(png.length() > 0);
        IntentForResult mail = shadowOf(d).getNextStartedActivityForResult();
        assertEquals(Const.SHARE_RQ, mail.requestCode);
        assertEquals(Intent.ACTION_SEND, mail.intent.getAction());
        // The subject and text come from the item reached by the swipe, not from the cell first
        // opened.
        assertEquals("Hood promotion", mail.intent.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(mail.intent.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains("20% off"));
        Uri stream = mail.intent.getParcelableExtra(Intent.EXTRA_STREAM);
        // The attachment is a content URI from the app's FileProvider that points at the same
        // file.
        assertEquals("com.dalritor.teka.provider", stream.getAuthority());
        assertTrue(stream.getPath().endsWith("/Teka/TekaFile.PNG"));

        // Even a cancelled result for the share request deletes the file.
        shadowOf(d).receiveResult(mail.intent, Activity.RESULT_CANCELED, null);
        assertFalse(png.exists());
    }
}
