// Stand-in for the host app runtime (io.dcloud.feature.uniapp), which no registry serves:
// the page instance that hands its components the context they run in.
package io.dcloud.feature.uniapp;

import android.content.Context;

public class UniSDKInstance {

    private final Context context;

    public UniSDKInstance(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
