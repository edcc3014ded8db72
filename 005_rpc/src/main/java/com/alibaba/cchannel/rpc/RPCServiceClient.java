/*
 * Transport contract with a blocking call that throws ServiceInvokeException, and a callback
 * variant.
 */
package com.alibaba.cchannel.rpc;

/**
 * A transport for RPC calls.
 */
public interface RPCServiceClient {

    ServiceResponse call(ServiceRequest request) throws ServiceInvokeException;

    void call(ServiceRequest request, ServiceRequestCallback callback);
}
