package com.dalritor.teka;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.dalritor.teka.activity.HomeActivity;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;

/**
 * The start command (see README), not a test: with the back-end stand-in started, launches
 * HomeActivity with no saved server, prints the home screen's texts and saves a screenshot to
 * target/home.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeLauncher extends AppTestBase {

    @Test
    public void start() throws Exception {
        // The background fades without end: frames run only as far as the clock is moved.
        ShadowChoreographer.setPaused(true);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        for (int id : new int[] {R.id.tvCatalog, R.id.tvTryMe, R.id.tvStore, R.id.tvNews}) {
            TextView tv = (TextView) home.findViewById(id);
            System.out.println(home.getResources().getResourceEntryName(id) + ": " + tv.getText());
        }
        // The shot shows the background as it stands once faded in.
        home.findViewById(R.id.bg).clearAnimation();
        View root = home.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        try (FileOutputStream out = new FileOutputStream("target/home.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: target/home.png");
    }
}
