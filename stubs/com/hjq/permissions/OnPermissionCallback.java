// Replacement for the XXPermissions library (not served anywhere): the answer to a request.
package com.hjq.permissions;

import java.util.List;

public interface OnPermissionCallback {
    /** all: every requested permission is granted; else permissions holds the granted part. */
    void onGranted(List<String> permissions, boolean all);

    /** doNotAskAgain: the system will not ask for these again. */
    void onDenied(List<String> permissions, boolean doNotAskAgain);
}
