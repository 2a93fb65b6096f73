// Stand-in for the uni-app runtime (a host program that no registry reached here serves): the
// page's JavaScript function that a module answers.
package io.dcloud.feature.uniapp.bridge;

public interface UniJSCallback {
    /** Answers once: the function is released afterwards. */
    void invoke(Object data);

    /** Answers and keeps the function for more answers. */
    void invokeAndKeepAlive(Object data);
}
