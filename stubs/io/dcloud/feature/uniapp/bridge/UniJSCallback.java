// Stand-in for the uni-app SDK callback, which no registry serves: the host hands the answer back
// to JavaScript.
package io.dcloud.feature.uniapp.bridge;

/**
 * Lacks uni-app's invokeAndKeepAlive.
 */
public interface UniJSCallback {
    void invoke(Object data);
}
