// Stand-in for Facebook SDK 3's UiLifecycleHelper (the SDK is not served usable here): only the
// lifecycle members FBActivity calls. While the activity is resumed, its callback listens to the
// active session.
package com.facebook;

import android.app.Activity;
import android.os.Bundle;

public class UiLifecycleHelper {

    private final Session.StatusCallback callback;
    private Session listenedSession;

    public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
        this.callback = callback;
    }

    /** Nothing to restore: the local user's session lives in memory. */
    public void onCreate(Bundle savedInstanceState) {
    }

    /** The callback starts listening to the active session. */
    public void onResume() {
        Session session = Session.getActiveSession();
        if (session != null && session != listenedSession) {
            stopListening();
            session.addCallback(callback);
            listenedSession = session;
        }
    }

    /** The callback stops listening. */
    public void onPause() {
        stopListening();
    }

    /** The callback stops listening. */
    public void onDestroy() {
        stopListening();
    }

    /** Nothing to save: the local user's session lives in memory. */
    public void onSaveInstanceState(Bundle outState) {
    }

    private void stopListening() {
        if (listenedSession != null) {
            listenedSession.removeCallback(callback);
            listenedSession = null;
        }
    }
}
