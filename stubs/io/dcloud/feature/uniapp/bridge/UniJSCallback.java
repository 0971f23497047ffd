// Stand-in for the uni-app runtime (not served anywhere): a JavaScript callback handed to a module
// method; invoke passes one result back to the page and releases the callback, invokeAndKeepAlive
// passes one and keeps it for more.
package io.dcloud.feature.uniapp.bridge;

public interface UniJSCallback {
    void invoke(Object data);

    default void invokeAndKeepAlive(Object data) {
        invoke(data);
    }
}
