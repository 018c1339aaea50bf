/*
 * Robolectric tests, drawn with real native pixels, for the try-me photo feature: the camera
 * screen, the decor screen, the tutorial gate in front of them, the sample-size helper and the
 * pin-board view's hit testing and delete gestures. PhotoCamera replaces the camera shadow so the
 * shutter yields a real JPEG. The first test saves tempfile.jpg and a "response" extra that the
 * decor screen consumes. The static helpers build solid-colour images, read drawable pixels, send
 * touch events and poll the main looper while images load off it.
 */
package com.dalritor.teka;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;

import com.dalritor.teka.activity.TutorialActivity;
import com.dalritor.teka.camera.CameraActivity;
import com.dalritor.teka.camera.CameraDecorActivity;
import com.dalritor.teka.camera.PinBoardBitmap;
import com.dalritor.teka.camera.PinBoardImageView;
import com.dalritor.teka.http.HttpCall;
import com.dalritor.teka.http.HttpRQListener;
import com.dalritor.teka.model.InputItem;
import com.dalritor.teka.ui.HorizontalListView;

/**
 * Native graphics mode gives bitmaps real pixel data, which getPixel and compress below need; the
 * Config line applies PhotoCamera to every test in this class.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = TryMeTest.PhotoCamera.class)
public class TryMeTest extends AppTestBase {

    /** Robolectric's camera hands the picture callback no bytes; this one hands it a real JPEG. */
    @Implements(Camera.class)
    public static class PhotoCamera extends ShadowCamera {
        /**
         * Only the JPEG callback is called, with a 160×120 blue picture and a null Camera; the
         * shutter and raw callbacks are ignored.
         */
        @Implementation
        protected void takePicture(Camera.ShutterCallback s, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            jpeg.onPictureTaken(image(160, 120, Bitmap.CompressFormat.JPEG), null);
        }
    }

    /**
     * Fills a w×h bitmap with opaque blue and compresses it at quality 100. PNG keeps that blue
     * exactly, which the equality check against Color.BLUE in the decor test needs; JPEG is lossy.
     */
    private static byte[] image(int w, int h, Bitmap.CompressFormat format) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.BLUE);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(format, 100, out);
        return out.toByteArray();
    }

    /**
     * Assumes the view shows a BitmapDrawable; any other drawable throws ClassCastException, so
     * callers check the drawable type first when it may not be loaded yet.
     */
    private static int pixel(ImageView v, int x, int y) {
        return ((BitmapDrawable) v.getDrawable()).getBitmap().getPixel(x, y);
    }

    /**
     * Reads the middle pixel, e.g. (120, 120) for a 240×240 bitmap.
     */
    private static int centre(ImageView v) {
        Bitmap b = ((BitmapDrawable) v.getDrawable()).getBitmap();
        return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
    }

    /**
     * Checks the condition before each wait, so a true condition costs no sleep; otherwise sleeps
     * 25 ms and runs pending main-looper work, up to 400 rounds (about 10 s). The final assert
     * fails the test if the condition never became true.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Down time is always 0 and event time is the current uptime, so under idleFor the clock gap
     * between two calls is the time held.
     */
    private static void touch(View v, int action, float x, float y) {
        v.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0));
    }

    /**
     * Down and up at (1, 1) with no time passing between them, so the press is never long.
     */
    private static void tap(View v) {
        touch(v, MotionEvent.ACTION_DOWN, 1, 1);
        touch(v, MotionEvent.ACTION_UP, 1, 1);
    }

    /**
     * Lays the view out as 320×480 before the bitmap is added, so the probes below work in that
     * frame, whose centre is (160, 240).
     */
    private static PinBoardImageView board(int bitmapWidth, int bitmapHeight) {
        PinBoardImageView v = new PinBoardImageView(RuntimeEnvironment.getApplication());
        v.layout(0, 0, 320, 480);
        addRed(v, bitmapWidth, bitmapHeight);
        return v;
    }

    /**
     * Fills a w×h bitmap with opaque red, so an alpha of 255 at a point shows the bitmap is still
     * drawn there and 0 shows it is gone.
     */
    private static void addRed(PinBoardImageView v, int w, int h) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.RED);
        v.addBitmap(b);
    }

    /**
     * Clears any earlier selection first, so each probe reports only whether (x, y) itself hits a
     * bitmap.
     */
    private static boolean hits(PinBoardImageView v, float x, float y) {
        v.resetSelected();
        v.setSelected(x, y);
        return v.hasSelected();
    }

    @Test
    public void tutorialFirstThenProductOnOverlayAndShutterSavesMergedPhotoForDecor() throws Exception {
        saveServer();
        CameraActivity first = Robolectric.buildActivity(CameraActivity.class).setup().get();
        // With no "tutorial" preference stored, the camera screen sends the user to the tutorial
        // first.
        assertEquals(TutorialActivity.class.getName(), shadowOf(first).getNextStartedActivity().getComponent().getClassName());

        // Marks the tutorial as seen before the second camera screen is built, so it opens the
        // camera instead of redirecting again.
        RuntimeEnvironment.getApplication().getSharedPreferences("tutorial", 0).edit().putString("tutorial", "shown").commit();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class).setup().get();
        HorizontalListView products = camera.findViewById(R.id.menuProductList);
        assertEquals(3, products.getAdapter().getCount());
        PinBoardImageView overlay = camera.findViewById(R.id.overlay);
        products.performItemClick(null, 0, 0);
        // Picking the first product loads its image into the overlay off the main thread, so the
        // test polls until the overlay holds a bitmap whose centre is opaque, not merely
        // transparent.
        waitFor(() -> overlay.getDrawable() instanceof BitmapDrawable && Color.alpha(centre(overlay)) == 255);

        SurfaceView preview = (SurfaceView) ((ViewGroup) camera.findViewById(R.id.camera_preview)).getChildAt(0);
        // the system creates the preview surface, which opens the camera; Robolectric does not
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback c : holder.getCallbacks()) {
            c.surfaceCreated(holder);
        }
        // The shutter goes through PhotoCamera, so the photo is the blue JPEG with the overlay
        // drawn over it.
        camera.findViewById(R.id.shutter_button).performClick();
        Bitmap saved = BitmapFactory.decodeFile(Environment.getExternalStorageDirectory() + "/Teka/tempfile.jpg");
        // The saved image is as wide as the preview and as high as the preview minus the header,
        // so it covers only the area under the header; its centre holds the overlay's centre
        // colour.
        assertEquals(preview.getWidth(), saved.getWidth());
        assertEquals(preview.getHeight() - camera.findViewById(R.id.header).getHeight(), saved.getHeight());
        assertEquals(centre(overlay), saved.getPixel(saved.getWidth() / 2, saved.getHeight() / 2));
        Intent decor = shadowOf(camera).getNextStartedActivity();
        assertEquals(CameraDecorActivity.class.getName(), decor.getComponent().getClassName());
        // The camera screen hands the decor screen a "response" extra, and that text names
        // p11.png.
        assertTrue(decor.getStringExtra("response").contains("p11.png"));
    }

    @Test
    public void decorAddsStampSavesMergedImageAndUndoClears() throws Exception {
        saveServer();
        File dir = new File(Environment.getExternalStorageDirectory(), "Teka");
        dir.mkdirs();
        Files.write(new File(dir, "tempfile.jpg").toPath(), image(100, 100, Bitmap.CompressFormat.PNG));
        String[] answer = new String[1];
        // The response is read straight after the call, so this relies on onComplete having run
        // before RQ_POST returns; otherwise the decor screen would get a null extra.
        HttpCall.RQ_POST(base + "/app_server/1/camera.php", new ArrayList<>(Arrays.asList(new InputItem("language_code", "en"))),
                new HttpRQListener() {
                    @Override
                    public void onComplete(int code, String body, Object tag) {
                        answer[0] = body;
                    }
                }, null);
        CameraDecorActivity decor = Robolectric.buildActivity(CameraDecorActivity.class,
                new Intent().putExtra("response", answer[0])).setup().get();
        assertEquals(Color.BLUE, pixel(decor.findViewById(R.id.cameraPreview), 50, 50));
        HorizontalListView stamps = decor.findViewById(R.id.menuTextList);
        assertEquals(3, stamps.getAdapter().getCount());
        PinBoardImageView overlay = decor.findViewById(R.id.overlay);
        // Picks the second stamp and waits until the overlay is opaque at (50, 50).
        stamps.performItemClick(null, 1, 1);
        waitFor(() -> overlay.getDrawable() instanceof BitmapDrawable && Color.alpha(pixel(overlay, 50, 50)) == 255);

        tap(decor.findViewById(R.id.btnSave));
        // The regex matches only all-digit .jpg names, so tempfile.jpg is excluded and exactly one
        // new save must exist.
        File[] saved = dir.listFiles((d, name) -> name.matches("\\d+\\.jpg"));
        assertEquals(1, saved.length);
        Bitmap merged = BitmapFactory.decodeFile(saved[0].getPath());
        assertEquals(100, merged.getWidth());
        // The merged file keeps the 100-pixel photo width and at (50, 50) holds the overlay's
        // colour, so the stamp was drawn into the saved photo.
        assertEquals(pixel(overlay, 50, 50), merged.getPixel(50, 50));
        AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(done.isShowing());
        assertEquals(decor.getString(R.string.save_image_complete), shadowOf(done).getMessage());

        // Undo clears the overlay (alpha 0 at (50, 50)) and finishes the screen.
        tap(decor.findViewById(R.id.btnUndo));
        assertEquals(0, Color.alpha(pixel(overlay, 50, 50)));
        assertTrue(decor.isFinishing());

        // With no response extra, or one that is not JSON, setup still completes without throwing
        // and progressdialog stays null.
        for (Intent broken : new Intent[] {new Intent(), new Intent().putExtra("response", "not json")}) {
            assertNull(Robolectric.buildActivity(CameraDecorActivity.class, broken).setup().get().progressdialog);
        }
    }

    @Test
    public void closingTutorialByButtonOrBackKeyLetsTheCameraOpen() {
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("tutorial", 0);
        TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class).setup().get();
        tutorial.findViewById(R.id.btnClose).performClick();
        assertTrue(tutorial.isFinishing());
        // Closing by button stores a non-empty tutorial value; the back key path is checked below
        // by the camera screen not redirecting.
        assertFalse(prefs.getString("tutorial", "").isEmpty());

        // Clears the stored value so the back-key case starts again from an unseen tutorial.
        prefs.edit().clear().commit();
        TutorialActivity backed = Robolectric.buildActivity(TutorialActivity.class).setup().get();
        backed.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        backed.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(backed.isFinishing());
        saveServer();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityController<CameraActivity> controller = Robolectric.buildActivity(CameraActivity.class).setup();
        CameraActivity camera = controller.get();
        // No redirect and no finish means the back key also stored the tutorial value.
        assertNull(shadowOf(camera).getNextStartedActivity());
        assertFalse(camera.isFinishing());
        // After pause and resume the preview container still has exactly one child, so resuming
        // does not add a second preview.
        controller.pause().resume();
        assertEquals(1, ((ViewGroup) camera.findViewById(R.id.camera_preview)).getChildCount());
    }

    @Test
    public void sampleSizeHalvesWhileBothSidesStayAboveTheRequest() {
        // Request is 1280×720. 4000×3000 expects 2: its half, 2000×1500, still covers 1280×720 at
        // size 1, but 1000×750 at size 2 does not. 8000×6000 expects 4 by one more halving.
        // 640×480 is already below. 3000×1000 halves to 500 high and 720×5000 to 360 wide, so
        // these stay at 1.
        int[][] cases = {{4000, 3000, 2}, {8000, 6000, 4}, {640, 480, 1}, {3000, 1000, 1}, {720, 5000, 1}};
        for (int[] c : cases) {
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.outWidth = c[0];
            o.outHeight = c[1];
            // The "WxH" message names the failing case.
            assertEquals(c[0] + "x" + c[1], c[2], CameraActivity.calculateInSampleSize(o, 1280, 720));
        }
    }

    @Test
    public void hitTestFollowsScaleTranslateAndRotate() {
        // A 240×60 red bitmap on the 320×480 view. Each hit and miss pair brackets an edge after
        // the transform just applied, so hit testing must use the bitmap's current scale, offset
        // and rotation.
        PinBoardImageView v = board(240, 60);
        assertTrue(hits(v, 160, 240));
        PinBoardBitmap b = v.getSelectedBitmap();
        assertFalse(hits(v, 160, 100));
        b.multiplyScale(0.5f);
        assertTrue(hits(v, 20, 240));
        assertFalse(hits(v, 5, 240));
        assertFalse(hits(v, 160, 290));
        b.translate(100, 0);
        assertFalse(hits(v, 40, 240));
        // x = 350 lies beyond the 320-wide view yet still hits, so hit testing is not clipped to
        // the view bounds.
        assertTrue(hits(v, 350, 240));
        b.rotate(45);
        assertTrue(hits(v, 280, 310));
        assertFalse(hits(v, 280, 170));
    }

    @Test
    public void longPressOrDropInTopRightCornerDeletes() {
        PinBoardImageView v = board(240, 240);
        // A drag from the centre, then a quick tap, must not delete the bitmap.
        touch(v, MotionEvent.ACTION_DOWN, 160, 240);
        touch(v, MotionEvent.ACTION_MOVE, 200, 300);
        touch(v, MotionEvent.ACTION_UP, 200, 300);
        touch(v, MotionEvent.ACTION_DOWN, 160, 240);
        touch(v, MotionEvent.ACTION_UP, 160, 240);
        assertEquals(255, Color.alpha(centre(v)));
        // idleFor advances Robolectric's clock and runs delayed tasks due within it, so timers
        // from the earlier touches have run before the next press.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        touch(v, MotionEvent.ACTION_DOWN, 160, 240);
        // Held 500 ms: the up event's time is 500 ms after the down, and the bitmap must survive.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        touch(v, MotionEvent.ACTION_UP, 160, 240);
        assertEquals(255, Color.alpha(centre(v)));

        touch(v, MotionEvent.ACTION_DOWN, 160, 240);
        // Held 1100 ms: this counts as a long press and the bitmap is deleted, so its threshold
        // lies between 500 and 1100 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        touch(v, MotionEvent.ACTION_UP, 160, 240);
        assertEquals(0, Color.alpha(centre(v)));

        addRed(v, 240, 240);
        touch(v, MotionEvent.ACTION_DOWN, 160, 240);
        // Dropping at (300, 30), in the top-right corner of the 320-wide view, deletes the newly
        // added bitmap.
        touch(v, MotionEvent.ACTION_MOVE, 300, 30);
        touch(v, MotionEvent.ACTION_UP, 300, 30);
        assertEquals(0, Color.alpha(centre(v)));
    }
}
