// Stand-in for the uni-app runtime (a host program that no registry reached here serves): the base
// of a module. The host creates the module, hands it its page with setUniSDKInstance and forwards
// the Activity's events to the hooks below.
package io.dcloud.feature.uniapp.common;

import android.content.Intent;

public abstract class UniModule {
    protected UniSDKInstance mUniSDKInstance;

    public void setUniSDKInstance(UniSDKInstance instance) {
        mUniSDKInstance = instance;
    }

    public void onActivityCreate() {
    }

    public void onActivityDestroy() {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }
}
