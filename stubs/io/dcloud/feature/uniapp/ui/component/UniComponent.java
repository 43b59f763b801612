// Stand-in for the host app runtime (io.dcloud.feature.uniapp), which no registry serves:
// the base of a page component, holding its instance and the view it made.
package io.dcloud.feature.uniapp.ui.component;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;

public abstract class UniComponent<T extends View> {

    protected UniSDKInstance mUniSDKInstance;
    private T mHost;

    public UniComponent(UniSDKInstance instance, AbsVContainer parent, AbsComponentData componentData) {
        mUniSDKInstance = instance;
    }

    protected abstract T initComponentHostView(Context context);

    /** The host's call: has the component make its view in the instance's context. */
    public void createView() {
        mHost = initComponentHostView(mUniSDKInstance.getContext());
    }

    public T getHostView() {
        return mHost;
    }

    public void onActivityResume() {
    }

    public void onActivityPause() {
    }

    public void onActivityDestroy() {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
