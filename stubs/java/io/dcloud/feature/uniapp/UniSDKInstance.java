// Stand-in for the uni-app host runtime, which no registry serves: only what this project calls.
package io.dcloud.feature.uniapp;

import android.content.Context;

/**
 * The page instance a module belongs to; the host hands it the Context (its Activity).
 */
public class UniSDKInstance {
    private final Context context;

    public UniSDKInstance(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
