// Stand-in for the uni-app runtime (not served anywhere): the page instance that the host hands to
// each module. Only the member the plug-in calls.
package io.dcloud.feature.uniapp;

import android.content.Context;

public class UniSDKInstance {
    private final Context context;

    public UniSDKInstance(Context context) {
        this.context = context;
    }

    /** The host Activity. */
    public Context getContext() {
        return context;
    }
}
