// Stand-in for TedPermission (no registry serves that library): only the builder chain the app
// calls, with(Context).setPermissionListener(..).setDeniedMessage(..).setPermissions(..).check().
// check() does not ask the user; it reports which permissions the context already holds.
package com.gun0912.tedpermission;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Process;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class TedPermission {

    private final Context context;
    private PermissionListener listener;
    private String deniedMessage;
    private String[] permissions = new String[0];

    private TedPermission(Context context) {
        this.context = context;
    }

    public static TedPermission with(Context context) {
        return new TedPermission(context);
    }

    public TedPermission setPermissionListener(PermissionListener listener) {
        this.listener = listener;
        return this;
    }

    public TedPermission setDeniedMessage(String deniedMessage) {
        this.deniedMessage = deniedMessage;
        return this;
    }

    public TedPermission setPermissions(String... permissions) {
        this.permissions = permissions == null ? new String[0] : permissions;
        return this;
    }

    /**
     * All permissions held: onPermissionGranted(). Otherwise the denied message is shown as a
     * Toast and onPermissionDenied gets the missing permissions.
     */
    public void check() {
        List<String> denied = new ArrayList<String>();
        for (String permission : permissions) {
            if (context.checkPermission(permission, Process.myPid(), Process.myUid())
                    != PackageManager.PERMISSION_GRANTED) {
                denied.add(permission);
            }
        }
        if (denied.isEmpty()) {
            if (listener != null) listener.onPermissionGranted();
            return;
        }
        if (deniedMessage != null && deniedMessage.length() > 0) {
            Toast.makeText(context, deniedMessage, Toast.LENGTH_LONG).show();
        }
        if (listener != null) listener.onPermissionDenied(denied);
    }
}
