/*
 * Full-screen error image that closes when tapped, but only if the device has a network connection
 * at that moment; otherwise the screen stays.
 */
package com.dalritor.teka.activity;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.dalritor.teka.R;

public class ErrorScreenActivity extends Activity {
    ImageView img_error;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_error_screen);

        img_error = (ImageView) findViewById(R.id.image_error);
        img_error.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(isOnline()){
                    ErrorScreenActivity.this.finish();
                }
            }
        });
    }

    /**
     * getActiveNetworkInfo returns null when there is no active network, which gives false.
     * Otherwise the result is true while that network is connected or still connecting.
     */
    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnectedOrConnecting())
            return true;
        else
            return false;
    }
}
