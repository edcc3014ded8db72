/*
 * Lets the caller of an asynchronous RPC learn whether the call succeeded, failed, or never
 * reached the gateway.
 */
package com.alibaba.cchannel.rpc;

/**
 * The outcome of an asynchronous RPC call.
 */
public interface ServiceRequestCallback {

    void onSuccess(ServiceResponse response);

    void onFailed(ServiceInvokeException exception);

    /**
     * The gateway could not be reached.
     */
    void networkException();
}
