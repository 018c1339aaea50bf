/*
 * Checks that tapping the error image on ErrorScreenActivity finishes the screen only when
 * ConnectivityManager reports an active network. The same screen is tapped twice: first with no
 * active network, then with a connected Wi-Fi network set through the Robolectric shadow.
 */
package com.dalritor.teka;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.dalritor.teka.activity.ErrorScreenActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNetworkInfo;

public class ErrorScreenTest extends AppTestBase {

    @Test
    public void tapClosesTheScreenOnlyOnceOnline() {
        ErrorScreenActivity screen = Robolectric.buildActivity(ErrorScreenActivity.class).setup().get();
        ConnectivityManager cm = (ConnectivityManager) screen.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network means offline, so the first tap must leave the screen open.
        shadowOf(cm).setActiveNetworkInfo(null);
        screen.findViewById(R.id.image_error).performClick();
        assertFalse(screen.isFinishing());

        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        screen.findViewById(R.id.image_error).performClick();
        assertTrue(screen.isFinishing());
    }
}
