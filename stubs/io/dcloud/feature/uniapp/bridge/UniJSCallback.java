// Stand-in for the uni-app runtime (not served anywhere): a JavaScript callback handed to a module
// method; invoke passes one result back to the page.
package io.dcloud.feature.uniapp.bridge;

public interface UniJSCallback {
    void invoke(Object data);
}
