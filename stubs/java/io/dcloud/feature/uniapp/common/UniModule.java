// Stand-in for the uni-app host runtime, which no registry serves: only what this project calls.
package io.dcloud.feature.uniapp.common;

import io.dcloud.feature.uniapp.UniSDKInstance;

/**
 * Base of a script-callable module. The host sets mUniSDKInstance before any method is called.
 */
public abstract class UniModule {
    public UniSDKInstance mUniSDKInstance;
}
