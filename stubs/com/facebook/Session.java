// Stand-in for Facebook SDK 3's Session (the SDK is a sign-in service, not served usable here):
// only the members the app calls. A login or permission request goes through the stand-in
// LoginActivity, started for result; onActivityResult then opens the session for the local user or
// adds the asked permissions, and the session's StatusCallbacks hear it.
package com.facebook;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Session {

    /** Request code of the login activity. */
    static final int LOGIN_REQUEST_CODE = 0x4642;

    private static volatile Session activeSession;

    private volatile SessionState state = SessionState.OPENING;
    private final List<String> permissions = new CopyOnWriteArrayList<String>();
    private final List<StatusCallback> callbacks = new CopyOnWriteArrayList<StatusCallback>();
    /** Permissions asked by the pending login (empty) or permission request; null when none. */
    private List<String> pendingPermissions;
    private boolean pendingIsLogin;

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    public static class NewPermissionsRequest {
        final Activity activity;
        final List<String> permissions;

        public NewPermissionsRequest(Activity activity, String[] permissions) {
            this.activity = activity;
            this.permissions = permissions == null
                    ? new ArrayList<String>() : new ArrayList<String>(Arrays.asList(permissions));
        }
    }

    public static Session getActiveSession() {
        return activeSession;
    }

    /**
     * An already open active session is handed to the callback at once (OPENED). Otherwise, when
     * allowLoginUI, a new active session starts the login activity for result from the activity
     * and the callback hears the outcome from onActivityResult; without allowLoginUI, null.
     */
    public static Session openActiveSession(Activity activity, boolean allowLoginUI,
            StatusCallback callback) {
        Session current = activeSession;
        if (current != null && current.isOpened()) {
            if (callback != null) callback.call(current, current.state, null);
            return current;
        }
        if (!allowLoginUI) return null;
        Session session = new Session();
        if (callback != null) session.callbacks.add(callback);
        activeSession = session;
        session.startLogin(activity, true, Collections.<String>emptyList());
        return session;
    }

    public boolean isOpened() {
        SessionState now = state;
        return now == SessionState.OPENED || now == SessionState.OPENED_TOKEN_UPDATED;
    }

    /** The permissions granted so far (a copy). */
    public List<String> getPermissions() {
        return Collections.unmodifiableList(new ArrayList<String>(permissions));
    }

    public void requestNewReadPermissions(NewPermissionsRequest request) {
        requestPermissions(request);
    }

    public void requestNewPublishPermissions(NewPermissionsRequest request) {
        requestPermissions(request);
    }

    /**
     * Answer of the login activity. RESULT_OK: a login opens the session (OPENED, with
     * "public_profile"), a permission request adds its permissions (OPENED_TOKEN_UPDATED). Any
     * other result: the callbacks get a FacebookOperationCanceledException (a login becomes
     * CLOSED_LOGIN_FAILED). Returns false for another request code or nothing pending.
     */
    public boolean onActivityResult(Activity activity, int requestCode, int resultCode,
            Intent data) {
        List<String> asked;
        boolean login;
        synchronized (this) {
            if (requestCode != LOGIN_REQUEST_CODE || pendingPermissions == null) return false;
            asked = pendingPermissions;
            login = pendingIsLogin;
            pendingPermissions = null;
        }
        Exception exception = null;
        if (resultCode == Activity.RESULT_OK) {
            if (login) {
                addPermission("public_profile");
            }
            for (String permission : asked) {
                addPermission(permission);
            }
            state = login ? SessionState.OPENED : SessionState.OPENED_TOKEN_UPDATED;
        } else {
            if (login) state = SessionState.CLOSED_LOGIN_FAILED;
            exception = new FacebookOperationCanceledException(
                    login ? "Login was cancelled" : "Permission request was cancelled");
        }
        SessionState now = state;
        for (StatusCallback callback : callbacks) {
            callback.call(this, now, exception);
        }
        return true;
    }

    void addCallback(StatusCallback callback) {
        if (callback != null && !callbacks.contains(callback)) callbacks.add(callback);
    }

    void removeCallback(StatusCallback callback) {
        callbacks.remove(callback);
    }

    private void requestPermissions(NewPermissionsRequest request) {
        if (!isOpened()) {
            throw new UnsupportedOperationException(
                    "Session: new permissions can only be asked for an open session");
        }
        startLogin(request.activity, false, request.permissions);
    }

    private void startLogin(Activity activity, boolean login, List<String> asked) {
        synchronized (this) {
            pendingIsLogin = login;
            pendingPermissions = new ArrayList<String>(asked);
        }
        activity.startActivityForResult(new Intent(activity, LoginActivity.class),
                LOGIN_REQUEST_CODE);
    }

    private void addPermission(String permission) {
        if (!permissions.contains(permission)) permissions.add(permission);
    }
}
