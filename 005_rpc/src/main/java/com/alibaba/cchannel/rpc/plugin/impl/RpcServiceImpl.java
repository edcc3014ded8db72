/*
 * Carries out both RPC calls by passing them to one DefaultRPCServiceClient held in a static
 * field. The asynchronous call wraps the caller's callback and forwards each outcome only when
 * that callback is non-null. The synchronous call hands the request straight to the client.
 */
package com.alibaba.cchannel.rpc.plugin.impl;

import android.util.Log;

import com.alibaba.cchannel.rpc.DefaultRPCServiceClient;
import com.alibaba.cchannel.rpc.RPCServiceClient;
import com.alibaba.cchannel.rpc.ServiceInvokeException;
import com.alibaba.cchannel.rpc.ServiceRequest;
import com.alibaba.cchannel.rpc.ServiceRequestCallback;
import com.alibaba.cchannel.rpc.ServiceResponse;
import com.alibaba.cchannel.rpc.plugin.RpcService;

public class RpcServiceImpl implements RpcService {
    /**
     * Static, so every RpcServiceImpl instance sends its calls through this same client.
     */
    private static RPCServiceClient rpcClient = new DefaultRPCServiceClient();

    @Override
    public void call(ServiceRequest request, final ServiceRequestCallback callback) {
        try {
            // The wrapper lets callers pass a null callback: success, failure and network errors
            // are each dropped instead of raising a NullPointerException.
            rpcClient.call(request, new ServiceRequestCallback() {
                @Override
                public void onSuccess(ServiceResponse response) {
                    if (callback != null) {
                        callback.onSuccess(response);
                    }
                }

                @Override
                public void onFailed(ServiceInvokeException e) {
                    if (callback != null) {
                        callback.onFailed(e);
                    }
                }

                @Override
                public void networkException() {
                    if (callback != null) {
                        callback.networkException();
                    }
                }
            });
        } catch (Exception e) {
            // An exception thrown while starting the call is logged under tag "CCP" and swallowed,
            // so the caller sees neither an exception nor any callback.
            Log.e("CCP", "", e);
        }
    }

    @Override
    public ServiceResponse call(ServiceRequest request) throws ServiceInvokeException {
        // Nothing is wrapped here, so a ServiceInvokeException from the client reaches the caller.
        return rpcClient.call(request);
    }
}
