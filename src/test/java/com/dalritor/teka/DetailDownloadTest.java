/*
 * Robolectric tests cover the detail screen's Dimension, Manual and PDF buttons: paging through
 * image pages, saving them or a PDF under Teka/<product name>/ in external storage, and the
 * refusals when the PDF, the storage permission or the product is missing. detail() opens a
 * product and then pauses the shared ImageLoader, so shown() reads the URI each image view was
 * last given without waiting for real loads. Buttons get real touch sequences through tap() and
 * swipe(), while await() polls with real sleeps because downloads run off the main thread and
 * report back through it.
 */
package com.dalritor.teka;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.FileProvider;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.dalritor.teka.activity.DetailActivity;
import com.dalritor.teka.activity.DimensionActivity;
import com.dalritor.teka.activity.ManualActivity;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

public class DetailDownloadTest extends AppTestBase {

    // Robolectric gives each test its own external storage; FileProvider caches the first one's root.
    @After
    public void resumeImages() {
        // ImageLoader is a single instance for the whole process, so the pause set in detail()
        // would otherwise still hold in the next test.
        ImageLoader.getInstance().resume();
    }

    // Image loads then wait, so each view keeps the URI it was last given.
    private DetailActivity detail(String rowPd) {
        saveServer();
        DetailActivity d = Robolectric.buildActivity(DetailActivity.class,
                new Intent().putExtra("row_pd", rowPd)).setup().get();
        ImageLoader.getInstance().pause();
        return d;
    }

    /**
     * A touch-down and a touch-up 50 ms apart at point (1,1) give the view a whole gesture through
     * its touch path, not a bare performClick.
     */
    private static void tap(View v) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    /**
     * Events go to the activity, not a view, with a move at the midpoint after 20 ms and the lift
     * at 40 ms; swipe(a, 300, 100, 100, 110) is 200 px left and 10 px down, a sideways stroke.
     */
    private static void swipe(Activity a, float x1, float y1, float x2, float y2) {
        long t = SystemClock.uptimeMillis();
        a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1, y1, 0));
        a.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (x1 + x2) / 2, (y1 + y2) / 2, 0));
        a.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x2, y2, 0));
    }

    /**
     * At most 300 rounds of 50 ms, about 15 seconds: the sleep lets background work advance, and
     * the idle runs what it posted to the main thread; the final assertion fails the test if the
     * condition never held.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Tests of the refusal path leave this out.
     */
    private static void grantStorage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private static File saved(String path) {
        return new File(Environment.getExternalStorageDirectory(), "Teka/" + path);
    }

    /**
     * With loading paused, the URI ImageLoader holds for the view is the page most recently
     * requested.
     */
    private static String shown(Activity a, int id) {
        return ImageLoader.getInstance().getLoadingUriForView((ImageView) a.findViewById(id));
    }

    /**
     * The started intent is checked for its target class and then reused to build that activity,
     * so the extras the source screen put in reach it.
     */
    private <T extends Activity> T next(Activity from, Class<T> type) {
        Intent started = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(type, started).setup().get();
    }

    @Test
    public void dimensionImagesPageAndDownload() throws Exception {
        DetailActivity d = detail("1");
        tap(d.findViewById(R.id.btnDimension));
        DimensionActivity dim = next(d, DimensionActivity.class);
        // Product 1 has two dimension pages: Down moves to p1_d2 and Up returns to p1_d1.
        tap(dim.findViewById(R.id.btnDown));
        assertTrue(shown(dim, R.id.ivDimension).startsWith(base + "/img/p1_d2.png"));
        tap(dim.findViewById(R.id.btnUp));
        assertTrue(shown(dim, R.id.ivDimension).startsWith(base + "/img/p1_d1.png"));

        grantStorage();
        tap(dim.findViewById(R.id.btnDownload));
        // The wait needs both the second page on disk and progressdialog back to null; only then
        // is the first page checked.
        await(() -> saved("HLB 830/Dimension_2.jpg").length() > 0 && dim.progressdialog == null);
        assertTrue(saved("HLB 830/Dimension_1.jpg").length() > 0);
    }

    @Test
    public void manualOfProductOpensPagesAndDownloads() throws Exception {
        DetailActivity d = detail("1");
        tap(d.findViewById(R.id.btnManual));
        ManualActivity man = next(d, ManualActivity.class);
        tap(man.findViewById(R.id.btnDown));
        assertTrue(shown(man, R.id.ivManual).startsWith(base + "/img/p1_m2.png"));
        tap(man.findViewById(R.id.btnUp));
        assertTrue(shown(man, R.id.ivManual).startsWith(base + "/img/p1_m1.png"));

        grantStorage();
        tap(man.findViewById(R.id.btnDownload));
        await(() -> saved("HLB 830/Manual_2.jpg").length() > 0 && man.progressdialog == null);
        assertTrue(saved("HLB 830/Manual_1.jpg").length() > 0);
    }

    @Test
    public void manualPdfProductDownloadsTheManualPdf() throws Exception {
        // Product 11's manual is a PDF, so the Manual button saves Manual.pdf and hands it to a
        // viewer with the name's spaces as %20 instead of opening ManualActivity.
        grantStorage();
        DetailActivity d = detail("11");
        tap(d.findViewById(R.id.btnManual));
        await(() -> shadowOf(d).peekNextStartedActivity() != null);
        Intent view = shadowOf(d).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertTrue(view.getData().toString().endsWith("/Teka/DLH%20786%20T/Manual.pdf"));
        assertTrue(saved("DLH 786 T/Manual.pdf").length() > 0);
    }

    @Test
    public void productPdfDownloadsAndOpensThroughTheFileProvider() throws Exception {
        grantStorage();
        DetailActivity d = detail("1");
        tap(d.findViewById(R.id.btnPDF));
        await(() -> shadowOf(d).peekNextStartedActivity() != null);
        Intent view = shadowOf(d).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("content", view.getData().getScheme());
        assertEquals("com.dalritor.teka.provider", view.getData().getAuthority());
        assertEquals("application/pdf", view.getType());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        try (java.io.InputStream in = d.getContentResolver().openInputStream(view.getData())) {
            assertEquals("%PDF", new String(in.readNBytes(4), "US-ASCII"));
        }
        assertTrue(saved("HLB 830/Product.pdf").length() > 0);
    }

    @Test
    public void emptyPdfToastsAndNoPermissionSavesNothing() throws Exception {
        // Product 12 has no PDF, so the button only toasts error_no_pdf and starts nothing.
        DetailActivity d = detail("12");
        tap(d.findViewById(R.id.btnPDF));
        assertEquals(d.getString(R.string.error_no_pdf), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(d).getNextStartedActivity());

        // Storage was never granted here, so the PDF tap and the dimension download both stop at
        // the permission toast, before any progress dialog or folder exists.
        DetailActivity p1 = detail("1");
        tap(p1.findViewById(R.id.btnPDF));
        tap(p1.findViewById(R.id.btnDimension));
        DimensionActivity dim = next(p1, DimensionActivity.class);
        tap(dim.findViewById(R.id.btnDownload));
        assertEquals(d.getString(R.string.permission_storage_title), ShadowToast.getTextOfLatestToast());
        assertNull(p1.progressdialog);
        assertNull(dim.progressdialog);
        assertFalse(saved("HLB 830").exists());
    }

    @Test
    public void withoutAProductNothingOpensOrDownloads() {
        grantStorage();
        DetailActivity d = detail("999");
        // Product 999 yields nothing, and the parser is then fed a reply with an empty product
        // list, so the screen has a response but no product.
        ReflectionHelpers.callInstanceMethod(d, "ProcessJsonProduct",
                ClassParameter.from(String.class, "{\"status\":\"ok\",\"product\":[]}"));
        tap(d.findViewById(R.id.btnDimension));
        tap(d.findViewById(R.id.btnManual));
        tap(d.findViewById(R.id.btnPDF));
        assertNull(shadowOf(d).getNextStartedActivity());
        // Both screens are built with no extras, so there is no product whose pages could be
        // saved.
        for (Class<? extends MainActivity> type : java.util.List.of(DimensionActivity.class, ManualActivity.class)) {
            MainActivity screen = Robolectric.buildActivity(type).setup().get();
            tap(screen.findViewById(R.id.btnDownload));
            assertNull(screen.progressdialog);
        }
    }

    @Test
    public void manualSwipesPageVerticallyOnly() throws Exception {
        DetailActivity d = detail("5");
        tap(d.findViewById(R.id.btnManual));
        ManualActivity man = next(d, ManualActivity.class);
        // A sideways stroke leaves the page alone; a 150 px upward stroke turns to page 2 and the
        // reverse stroke turns back.
        swipe(man, 300, 100, 100, 110);
        assertTrue(shown(man, R.id.ivManual).startsWith(base + "/img/p5_m1.png"));
        swipe(man, 200, 400, 205, 250);
        assertTrue(shown(man, R.id.ivManual).startsWith(base + "/img/p5_m2.png"));
        swipe(man, 200, 250, 205, 400);
        assertTrue(shown(man, R.id.ivManual).startsWith(base + "/img/p5_m1.png"));
    }

    @Test
    public void pagingStopsAtTheEndsAndOneImageHidesTheArrows() throws Exception {
        DetailActivity d = detail("1");
        tap(d.findViewById(R.id.btnDimension));
        DimensionActivity dim = next(d, DimensionActivity.class);
        // Up on the first page stays there, and a second Down on the last page stays on p1_d2.
        tap(dim.findViewById(R.id.btnUp));
        assertTrue(shown(dim, R.id.ivDimension).startsWith(base + "/img/p1_d1.png"));
        tap(dim.findViewById(R.id.btnDown));
        tap(dim.findViewById(R.id.btnDown));
        assertTrue(shown(dim, R.id.ivDimension).startsWith(base + "/img/p1_d2.png"));

        DetailActivity d2 = detail("2");
        tap(d2.findViewById(R.id.btnDimension));
        // Product 2 has a single dimension image, so both arrows are hidden.
        DimensionActivity one = next(d2, DimensionActivity.class);
        assertEquals(View.GONE, one.findViewById(R.id.btnUp).getVisibility());
        assertEquals(View.GONE, one.findViewById(R.id.btnDown).getVisibility());
    }
}
