/*
 * Callback contract for success, failure or cancellation, each passing an untyped result.
 */
package com.dradaria.infra.callback;

public interface Callback {
    public void onSuccess(Object result);
    public void onFailure(Object result);
    public void onCancel(Object result);
}
