// Stand-in for the uni-app host runtime, which no registry serves: only what this project calls.
package io.dcloud.feature.uniapp;

import android.app.Application;

/**
 * An app hook the host creates by class name and calls when a process of the app starts.
 */
public interface UniAppHookProxy {
    void onCreate(Application application);

    void onSubProcessCreate(Application application);
}
