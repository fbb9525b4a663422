// Stand-in for the uni-app host runtime, which no registry serves: only what this project calls.
package io.dcloud.feature.uniapp.bridge;

/**
 * A script function handed to a module method. invokeAndKeepAlive calls it and keeps it usable
 * for later calls.
 */
public interface UniJSCallback {
    void invokeAndKeepAlive(Object data);
}
