/*
 * Routes each RPC request to a transport chosen per call: the push service's TCP client when it
 * reports ready, otherwise a lazily created HTTP client. The blocking and callback forms both
 * attach a sid and record request details and timing to one shared action trace logger. On an
 * INVALID_SID failure, each form calls assembleSid with true and resends once through a transport
 * chosen anew. The logger and startTime are instance state shared by every call on this object.
 */
package com.alibaba.cchannel.rpc;

import android.util.Log;

import com.alibaba.cchannel.CloudChannelConstants;
import com.alibaba.cchannel.plugin.CloudPushService;
import com.alibaba.cchannel.rpc.impl.HttpRPCSerivceClient;
import com.alibaba.cchannel.security.encryption.SecurityBoxHolder;
import com.alibaba.sdk.android.AlibabaSDK;
import com.alibaba.sdk.android.trace.ActionTraceLogger;
import com.alibaba.sdk.android.trace.TraceLoggerManager;

/**
 * default RPC client, use TCP channel first, use HTTP when it's not available
 * 
 */
public class DefaultRPCServiceClient extends AbstractRPCServiceClient {
    private final static String TAG = "CCP-DefaultRPCServiceClient";
    
    /**
     * Shared by all calls on this client. call, log and getRpcServiceClient each add info entries,
     * and the call paths close a record with success() or failed().
     */
    private ActionTraceLogger cloudRPCLogger = TraceLoggerManager.INSTANCE.action("CloudRPC", "RPC");
    
    /**
     * Created on the first HTTP fallback by getHttpRpcServiceClient and reused afterwards.
     */
    private RPCServiceClient httpBasedRPCServiceClient;
    
    /**
     * Set when a call starts and read whenever cost_time is logged; in the callback form it is
     * read later, inside the asynchronous callbacks.
     */
    private long startTime;

    @Override
    public ServiceResponse call(ServiceRequest request) throws ServiceInvokeException {
        // Here the clock starts before sid assembly and logging, so cost_time includes them; the
        // callback form starts it after both.
        startTime = System.currentTimeMillis();
        try {
            // The flag is false on a first attempt; true is passed only after the server has
            // reported INVALID_SID.
            assembleSid(request, false);
            this.log(request);
            // The chosen transport is logged as conn_type, "1" for TCP and "2" for HTTP.
            ServiceResponse response = getRpcServiceClient().call(request);
            this.cloudRPCLogger.info("req_size", request.payload.length);
            this.cloudRPCLogger.info("res_size", response.payload.length);
            this.cloudRPCLogger.info("cost_time", System.currentTimeMillis() - startTime);
            this.cloudRPCLogger.success();
            return response;
        }
        catch (ServiceInvokeException e) {
            // try again when sid expired
            if (ServiceInvokeException.ServiceInvokeExceptionType.INVALID_SID.equals(e.getExceptionType())) {
                // Single retry: a second failure, including another INVALID_SID, propagates to the
                // caller from this line.
                assembleSid(request, true);
                return getRpcServiceClient().call(request);
            } else {
                // Any other error type is marked failed and rethrown unchanged.
                cloudRPCLogger.failed();
                throw e;
            }
        }
    }

    /**
     * Called before the request is sent, so these entries belong to the record that success() or
     * failed() later closes.
     */
    private void log(ServiceRequest request) {
        cloudRPCLogger.info("v", CloudChannelConstants.SDK_VERSION);
        cloudRPCLogger.info("platformId", CloudChannelConstants.getPlatformId());
        cloudRPCLogger.info("appKey", SecurityBoxHolder.getSecurityBox().getAppKey());
        cloudRPCLogger.info("time", System.currentTimeMillis());
        cloudRPCLogger.info("domain",request.getDomain());
        cloudRPCLogger.info("resource",request.getResource());
        cloudRPCLogger.info("version",request.getVersion());
    }

    @Override
    public void call(final ServiceRequest request, final ServiceRequestCallback callback) {
        // Anything thrown synchronously while assembling the sid, logging or starting the
        // transport call is caught by the outer catch and reaches the caller through onFailed,
        // wrapped in a ServiceInvokeException.
        try {
            assembleSid(request, false);
            this.log(request);
            startTime = System.currentTimeMillis();
            // Wraps the caller's callback so metrics are written before the result is handed on.
            getRpcServiceClient().call(request, new ServiceRequestCallback() {
                @Override
                public void onSuccess(ServiceResponse response) {
                    cloudRPCLogger.info("req_size", request.payload.length);
                    cloudRPCLogger.info("res_size", response.payload.length);
                    // Code "0" marks success, "1" an INVALID_SID first attempt that is about to be
                    // retried, and "2" a final failure.
                    cloudRPCLogger.info("code", "0");
                    cloudRPCLogger.info("cost_time", System.currentTimeMillis() - startTime);
                    cloudRPCLogger.success();
                    callback.onSuccess(response);
                }
                @Override
                public void onFailed(ServiceInvokeException e) {
                    // The first attempt is closed as failed with code 1. The retry then uses the
                    // caller's own callback, so its outcome reaches the caller directly, with no
                    // further metrics recorded here.
                    if (ServiceInvokeException.ServiceInvokeExceptionType.INVALID_SID.equals(e.getExceptionType())) {
                        try {
                            cloudRPCLogger.info("code", "1");
                            cloudRPCLogger.info("cost_time", System.currentTimeMillis() - startTime);
                            cloudRPCLogger.failed();
                            assembleSid(request, true);
                            getRpcServiceClient().call(request, callback);
                        } catch (Exception ex) {
                            cloudRPCLogger.info("code", "2");
                            cloudRPCLogger.info("cost_time", System.currentTimeMillis() - startTime);
                            cloudRPCLogger.failed();
                            callback.onFailed(new ServiceInvokeException(ex));
                        }
                    } else {
                        cloudRPCLogger.info("code", "2");
                        cloudRPCLogger.info("cost_time", System.currentTimeMillis() - startTime);
                        cloudRPCLogger.failed();
                        callback.onFailed(e);
                    }
                }
                @Override
                public void networkException() {
                    // Passed straight through, with no metrics recorded.
                    callback.networkException();
                }
            });
        } catch (Exception e) {
            callback.onFailed(new ServiceInvokeException(e));
        }
    }

    /**
     * Queried on every call, so a push channel that becomes ready later is picked up by the next
     * request.
     */
    private RPCServiceClient getRpcServiceClient() {
        try {
            CloudPushService cloudPushService = AlibabaSDK.getService(CloudPushService.class);
            if (null != cloudPushService && cloudPushService.isReadyForCommunicate()) {
                cloudRPCLogger.info("did", cloudPushService.getDeviceID());
                cloudRPCLogger.info("conn_type", "1");
                Log.d(TAG, "call with TCP ...");
                return cloudPushService.getTcpServiceClient();
            } else {
                cloudRPCLogger.info("conn_type", "2");
                return getHttpRpcServiceClient();
            }
        } catch (Exception e) {
            // fall back to HTTP when the push service can't be used
            cloudRPCLogger.info("conn_type", "2");
            return getHttpRpcServiceClient();
        }
    }
    
    /**
     * The first HTTP fallback creates the client; the field keeps it for later calls.
     */
    private RPCServiceClient getHttpRpcServiceClient() {
        if (null == httpBasedRPCServiceClient) {
            httpBasedRPCServiceClient = new HttpRPCSerivceClient();
        }
        Log.d(TAG, "call with HTTP ...");
        return httpBasedRPCServiceClient;
    }

}
