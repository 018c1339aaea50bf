package com.dalritor.teka.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.dalritor.teka.R;

/**
 * Shows the try-me tutorial. However it is closed, a non-empty "tutorial" is stored in the
 * "tutorial" preferences, so CameraActivity.checkForShowTutorial opens the camera from then on.
 */
public class TutorialActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial);
    }

    public void clickTutorialClose(View v) {
        finish();
    }

    /**
     * The back key closes through finish() too, as the close control does.
     */
    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * The close control and the back key both end here.
     */
    @Override
    public void finish() {
        getSharedPreferences("tutorial", Context.MODE_PRIVATE).edit().putString("tutorial", "shown").commit();
        super.finish();
    }
}
