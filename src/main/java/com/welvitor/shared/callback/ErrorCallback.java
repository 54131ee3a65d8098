/*
 * A single-method contract; what happens to the Throwable is up to each implementation.
 */
package com.welvitor.shared.callback;

/**
 * Reports an exception that the app caught and kept running after.
 */
public interface ErrorCallback {
    void reportException(Throwable e);
}
