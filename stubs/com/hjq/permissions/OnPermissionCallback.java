// Stand-in for XXPermissions' com.hjq.permissions.OnPermissionCallback.
package com.hjq.permissions;

import java.util.List;

/**
 * The answer to a permission request.
 */
public interface OnPermissionCallback {

    /** Some permissions are granted; all tells whether every requested one is. */
    void onGranted(List<String> permissions, boolean all);

    /** Some permissions are denied; never tells whether the system will no longer ask for one. */
    void onDenied(List<String> permissions, boolean never);
}
