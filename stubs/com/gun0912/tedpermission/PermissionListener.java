// Stand-in for TedPermission's PermissionListener (no registry serves that library): only the
// two callbacks the app implements.
package com.gun0912.tedpermission;

import java.util.List;

public interface PermissionListener {

    /** Every asked permission is held. */
    void onPermissionGranted();

    /** At least one asked permission is missing; the list holds the missing ones. */
    void onPermissionDenied(List<String> deniedPermissions);
}
