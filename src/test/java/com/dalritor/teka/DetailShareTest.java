/*
 * Robolectric tests drive the share bubble of the detail screen for product 1: mail through an
 * address dialog into the back end's outbox, a send intent to the package com.facebook.katana or a
 * feed dialog when it is absent, and a view intent for the pin page. detail() opens the product
 * and shows the bubble by calling clickMenuDetail with the share button. mails() and mailTo() let
 * a test compare the outbox before and after an address is confirmed.
 */
package com.dalritor.teka;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.dalritor.teka.activity.DetailActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import appserver.AppServer;

public class DetailShareTest extends AppTestBase {

    private DetailActivity detail() {
        saveServer();
        DetailActivity d = Robolectric.buildActivity(DetailActivity.class,
                new Intent().putExtra("row_pd", "1")).setup().get();
        d.clickMenuDetail(d.findViewById(R.id.btnShare));
        return d;
    }

    private static void tap(View v) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    /**
     * listFiles returns null when the outbox folder is absent, which becomes an empty list; the
     * list is mutable because callers remove the earlier files from it.
     */
    private static List<File> mails() {
        File[] all = AppServer.outbox().listFiles();
        return all == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(all));
    }

    /**
     * The dialog's view is taken to be the EditText itself; idling after the positive click lets
     * the send run before the outbox is read.
     */
    private static void mailTo(String address) {
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(ask).getView()).setText(address);
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void mailSendsTheProductToTheGivenAddress() throws Exception {
        DetailActivity d = detail();
        assertEquals(View.VISIBLE, d.findViewById(R.id.layoutShareBubble).getVisibility());
        // Only the difference between two listings counts, since the outbox can hold mail from
        // other tests; exactly one new file must appear.
        List<File> before = mails();
        tap(d.findViewById(R.id.btnMail));
        mailTo("buyer@example.com");
        List<File> sent = mails();
        sent.removeAll(before);
        assertEquals(1, sent.size());
        String mail = new String(Files.readAllBytes(sent.get(0).toPath()), "UTF-8");
        assertTrue(mail.contains("To: buyer@example.com"));
        assertTrue(mail.contains("Subject: HLB 830"));
    }

    @Test
    public void blankAddressOrOfflineSendsNothing() throws Exception {
        DetailActivity d = detail();
        List<File> before = mails();
        tap(d.findViewById(R.id.btnMail));
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        // An address of spaces only is refused: no mail appears and no newer dialog replaces the
        // address dialog.
        mailTo("   ");
        assertEquals(before, mails());
        assertSame(ask, ShadowAlertDialog.getLatestAlertDialog());

        ConnectivityManager cm = (ConnectivityManager) d.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Clearing the active network and both typed entries takes the device offline, so Mail
        // opens no dialog.
        shadowOf(cm).setActiveNetworkInfo(null);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        tap(d.findViewById(R.id.btnMail));
        assertSame(ask, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void beforeTheProductHasLoadedNothingIsShared() {
        // Product 999 never loads, so neither the FB nor the Mail button may start an activity or
        // open a dialog.
        saveServer();
        DetailActivity d = Robolectric.buildActivity(DetailActivity.class,
                new Intent().putExtra("row_pd", "999")).setup().get();
        d.clickMenuDetail(d.findViewById(R.id.btnShare));
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        tap(d.findViewById(R.id.btnFB));
        tap(d.findViewById(R.id.btnMail));
        assertNull(shadowOf(d).getNextStartedActivity());
        assertSame(before, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void facebookAppGetsTheShareLink() {
        PackageInfo fb = new PackageInfo();
        fb.packageName = "com.facebook.katana";
        DetailActivity d = detail();
        // Once a package with that name is installed, the app aims an ACTION_SEND at it.
        shadowOf(d.getPackageManager()).installPackage(fb);
        tap(d.findViewById(R.id.btnFB));
        Intent send = shadowOf(d).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("com.facebook.katana", send.getPackage());
        Uri link = Uri.parse(send.getStringExtra(Intent.EXTRA_TEXT));
        // Without its query the link is the server's share.php; title, description and image ride
        // as query parameters, and the description is trimmed because the plain-text form of the
        // HTML description may carry whitespace.
        assertEquals(base + "/app_server/1/share.php", link.buildUpon().clearQuery().build().toString());
        assertEquals("HLB 830", link.getQueryParameter("title"));
        assertEquals("Multifunction oven, 70 L, 8 functions.", link.getQueryParameter("description").trim());
        assertEquals(base + "/img/p1.png", link.getQueryParameter("image"));
    }

    @Test
    public void withoutTheFacebookAppTheFeedDialogShowsTheLink() {
        DetailActivity d = detail();
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        // With no such package, a new dialog shows the link, the title's space encoded as %20.
        tap(d.findViewById(R.id.btnFB));
        AlertDialog feed = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(before, feed);
        assertTrue(feed.isShowing());
        assertTrue(shadowOf(feed).getMessage().toString()
                .startsWith(base + "/app_server/1/share.php?title=HLB%20830&description="));
    }

    @Test
    public void pinOpensThePinPageWithTheProductImage() {
        DetailActivity d = detail();
        tap(d.findViewById(R.id.btnPin));
        Intent pin = shadowOf(d).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, pin.getAction());
        // The pin page gets the large image p1_l.png as media, the product name plus a space
        // opening the description, and the share_link string as url.
        assertEquals(base + "/img/p1_l.png", pin.getData().getQueryParameter("media"));
        assertTrue(pin.getData().getQueryParameter("description").startsWith("HLB 830 "));
        assertEquals(d.getString(R.string.share_link), pin.getData().getQueryParameter("url"));
    }
}
