// Stand-in for the YouTube Android Player API's YouTubeBaseActivity (no registry serves that
// library). The app only uses it as the base class of MainActivity, so it is a plain Activity.
package com.google.android.youtube.player;

import android.app.Activity;

public class YouTubeBaseActivity extends Activity {
}
