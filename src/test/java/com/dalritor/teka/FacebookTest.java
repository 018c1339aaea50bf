/*
 * Drives FBActivity through the Facebook SDK session flow. Other screens start FBActivity for a
 * result and pass it a COMMAND extra. Each test answers the LoginActivity that the session starts
 * with a chosen result code, then reads FBActivity's own result code. The news sharing test also
 * passes that code back to NewsDetailActivity so that it goes on to its next request. Within a
 * test, calls share the static active session, so order matters: a permission request only
 * succeeds after OPEN has opened the session.
 */
package com.dalritor.teka;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;

import com.dalritor.teka.activity.FBActivity;
import com.dalritor.teka.activity.NewsActivity;
import com.dalritor.teka.activity.NewsDetailActivity;
import com.facebook.HttpMethod;
import com.facebook.LoginActivity;
import com.facebook.Request;
import com.facebook.Session;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

public class FacebookTest extends AppTestBase {

    // The stand-in keeps the signed-in session in a static field: every test starts signed out.
    @Before
    public void signOut() {
        ReflectionHelpers.setStaticField(Session.class, "activeSession", null);
    }

    private static FBActivity fb(Intent intent) {
        // setup() runs create, start and resume, so any login the activity starts is already
        // queued on its shadow when this returns.
        return Robolectric.buildActivity(FBActivity.class, intent).setup().get();
    }

    private static FBActivity fb(String command) {
        return fb(new Intent().putExtra("COMMAND", command));
    }

    /** Answers the login screen the session started, if any; true when there was one. */
    private static boolean answerLogin(FBActivity fb, int result) {
        // Taking the next started-for-result intent removes it from the queue, so each login
        // screen can be answered once; null means no login was started.
        IntentForResult login = shadowOf(fb).getNextStartedActivityForResult();
        if (login == null) return false;
        assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
        // The result must be delivered before callers read FBActivity's result code or check
        // whether it is finishing.
        shadowOf(fb).receiveResult(login.intent, result, null);
        return true;
    }

    /** Opens the first news item and taps its Facebook button. */
    private NewsDetailActivity shareFirstNews() {
        saveServer();
        NewsActivity n = Robolectric.buildActivity(NewsActivity.class).setup().get();
        GridView grid = (GridView) n.findViewById(R.id.gvNews);
        // Position 1, not 0: cell 0 of the news grid shows a fixed drawable, so 1 is the first
        // news item.
        grid.performItemClick(null, 1, 1);
        NewsDetailActivity d = Robolectric.buildActivity(NewsDetailActivity.class,
                shadowOf(n).getNextStartedActivityForResult().intent).setup().get();
        View btn = d.findViewById(R.id.btnFB);
        long t = SystemClock.uptimeMillis();
        // A down and an up event 50 ms apart at (1,1) form a tap that reaches the button's touch
        // handling, not only its click listener.
        btn.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        btn.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        return d;
    }

    /**
     * Polls for up to about 10 seconds (200 rounds of 50 ms), idling the main looper each round so
     * that work posted from other threads runs. It returns the latest dialog only once that dialog
     * is showing the post-complete message.
     */
    private static AlertDialog awaitPosted(Activity a) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            AlertDialog last = ShadowAlertDialog.getLatestAlertDialog();
            if (last != null && last.isShowing() && a.getString(R.string.post_fb_complete).equals(shadowOf(last).getMessage())) {
                return last;
            }
        }
        throw new AssertionError("no posted dialog");
    }

    @Test
    public void facebookShareOfNewsPostsThePhotoToTheAlbumFirstAndSecondTime() throws Exception {
        NewsDetailActivity d = shareFirstNews();
        // The detail screen asks for one command at a time: OPEN, then PERMR, then PERMW. Each
        // answer is handed back with receiveResult before the next request is expected.
        for (String command : new String[] {"OPEN", "PERMR", "PERMW"}) {
            IntentForResult ask = shadowOf(d).getNextStartedActivityForResult();
            assertEquals(command, ask.intent.getStringExtra("COMMAND"));
            FBActivity fb = fb(ask.intent);
            assertTrue(answerLogin(fb, Activity.RESULT_OK));
            shadowOf(d).receiveResult(ask.intent, shadowOf(fb).getResultCode(), null);
        }
        // Pressing OK dismisses the success dialog before the second share starts.
        awaitPosted(d).getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // The session is still open with both permissions: each screen closes at once.
        NewsDetailActivity again = shareFirstNews();
        // Loops until no request is left, so the test does not fix how many requests the second
        // share makes; each must finish at once without a login.
        for (IntentForResult ask; (ask = shadowOf(again).getNextStartedActivityForResult()) != null; ) {
            FBActivity fb = fb(ask.intent);
            assertTrue(fb.isFinishing());
            assertFalse(answerLogin(fb, Activity.RESULT_OK));
            shadowOf(again).receiveResult(ask.intent, shadowOf(fb).getResultCode(), null);
        }
        awaitPosted(again);
        // Reads the albums back through the same open session to confirm the photo went to the
        // named album.
        String albums = new Request(Session.getActiveSession(), "me/albums", null, HttpMethod.GET)
                .executeAndWait().getGraphObject().getInnerJSONObject().toString();
        assertTrue(albums.contains("\"name\":\"Teka Mobile App\""));
    }

    @Test
    public void commandsOpenTheSessionAskPermissionsOrCancel() {
        FBActivity open = fb("OPEN");
        assertTrue(answerLogin(open, Activity.RESULT_OK));
        assertTrue(open.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(open).getResultCode());
        assertTrue(Session.getActiveSession().isOpened());

        FBActivity read = fb("PERMR");
        assertTrue(answerLogin(read, Activity.RESULT_OK));
        assertTrue(read.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(read).getResultCode());
        assertTrue(FBActivity.hasPermission(FBActivity.readPermission));

        FBActivity write = fb("PERMW");
        assertTrue(answerLogin(write, Activity.RESULT_OK));
        assertEquals(Activity.RESULT_OK, shadowOf(write).getResultCode());
        assertTrue(FBActivity.hasPermission(FBActivity.publishPermission));

        // With both permissions already held, repeating either request returns RESULT_OK at once
        // and starts no login.
        for (String held : new String[] {"PERMR", "PERMW"}) {
            FBActivity again = fb(held);
            assertTrue(again.isFinishing());
            assertEquals(Activity.RESULT_OK, shadowOf(again).getResultCode());
            assertFalse(answerLogin(again, Activity.RESULT_OK));
        }

        // SHARE is not one of the handled commands, so it ends cancelled without starting
        // anything.
        FBActivity other = fb("SHARE");
        assertTrue(other.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(other).getResultCode());
        assertNull(shadowOf(other).getNextStartedActivityForResult());
    }

    @Test
    public void cancelledLoginOrNoSessionReportsCanceled() {
        // With no session, a permission request is cancelled at once instead of opening a login.
        FBActivity perm = fb("PERMR");
        assertTrue(perm.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(perm).getResultCode());
        assertTrue(!answerLogin(perm, Activity.RESULT_OK));

        FBActivity open = fb("OPEN");
        assertTrue(answerLogin(open, Activity.RESULT_CANCELED));
        assertTrue(open.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(open).getResultCode());
        assertTrue(!Session.getActiveSession().isOpened());

        NewsDetailActivity d = shareFirstNews();
        IntentForResult ask = shadowOf(d).getNextStartedActivityForResult();
        FBActivity login = fb(ask.intent);
        answerLogin(login, Activity.RESULT_CANCELED);
        shadowOf(d).receiveResult(ask.intent, shadowOf(login).getResultCode(), null);
        // A cancelled first step ends the chain: the detail screen makes no further request.
        assertNull(shadowOf(d).getNextStartedActivityForResult());
    }
}
