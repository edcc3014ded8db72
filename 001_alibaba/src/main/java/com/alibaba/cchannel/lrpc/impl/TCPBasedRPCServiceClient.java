/*
 * Sends a service request over the bound channel service and turns the raw channel reply into a
 * ServiceResponse, either blocking or through a callback. Both public call forms go through a
 * callRemote overload, which first checks that the session service is initialised and then hands a
 * task from createRemoteInvokeTask to the task manager owned by the CloudPushServiceImpl
 * singleton. The task resolves resource metadata, reads the stored platform key and sends the
 * serialized request with the session id and seed key. Failures reach callers as
 * ServiceInvokeException.
 */
package com.alibaba.cchannel.lrpc.impl;

import android.os.Handler;
import android.os.Looper;

import com.alibaba.cchannel.core.IChannelService;
import com.alibaba.cchannel.core.task.RunnableCallback;
import com.alibaba.cchannel.core.task.RunnableException;
import com.alibaba.cchannel.core.task.RunnableTask;
import com.alibaba.cchannel.core.task.RunnableTaskManager;
import com.alibaba.cchannel.lrpc.TcpResponse;
import com.alibaba.cchannel.plugin.impl.CloudPushServiceImpl;
import com.alibaba.cchannel.registry.metainfo.Resource;
import com.alibaba.cchannel.rpc.RPCServiceClient;
import com.alibaba.cchannel.rpc.ResourceMeta;
import com.alibaba.cchannel.rpc.ServiceInvokeException;
import com.alibaba.cchannel.rpc.ServiceRequest;
import com.alibaba.cchannel.rpc.ServiceRequestCallback;
import com.alibaba.cchannel.rpc.ServiceResponse;
import com.alibaba.cchannel.rpc.ServiceResponseUtils;
import com.alibaba.cchannel.security.encryption.SecurityBox;
import com.alibaba.cchannel.security.encryption.SecurityBoxHolder;
import com.alibaba.cchannel.session.plugin.SessionContext;
import com.alibaba.cchannel.session.plugin.SessionService;

import java.util.concurrent.TimeoutException;

public class TCPBasedRPCServiceClient implements RPCServiceClient {

    /**
     * Bound to the main looper and handed to submitTask on the asynchronous path only.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Blocking form: timeouts and task failures are both rethrown as ServiceInvokeException. A
     * RunnableException is unwrapped to its cause when it has one, so an uninitialised session
     * shows up as the IllegalAccessException and not as its wrapper.
     */
    public ServiceResponse call(final ServiceRequest request) throws ServiceInvokeException {
        try {
            return callRemote(request);
        } catch (TimeoutException te) {
            throw ServiceResponseUtils.createServiceInvokeException(te);
        } catch (RunnableException e) {
            Throwable exception = e.getCause() != null ? e.getCause() : e;
            throw ServiceResponseUtils.createServiceInvokeException(exception);
        }
    }

    /**
     * A null callback is allowed because the adapter checks it before forwarding, and the adapter
     * itself satisfies callRemote's non-null rule. Failures are wrapped as ServiceInvokeException
     * only when there is a callback to receive them.
     */
    public void call(final ServiceRequest request, final ServiceRequestCallback callback) {
        RunnableCallback<ServiceResponse> runnableCallback = new RunnableCallback<ServiceResponse>() {
            @Override
            public void onSuccess(ServiceResponse result) {
                if (callback != null) {
                    callback.onSuccess(result);
                }
            }

            @Override
            public void onFailed(Exception exception) {
                if (callback != null) {
                    ServiceInvokeException sie = ServiceResponseUtils.createServiceInvokeException(exception);
                    callback.onFailed(sie);
                }
            }
        };
        callRemote(request, runnableCallback);
    }

    /**
     * Throws instead of returning, so a failed session check travels the same RunnableException
     * path as task errors and call unwraps it the same way.
     */
    private ServiceResponse callRemote(final ServiceRequest request) throws TimeoutException, RunnableException {
        SessionService sessionService = (SessionService) SessionContext.appContext.getService(SessionService.class, null);
        if (sessionService == null || !sessionService.isInit()) {
            throw new RunnableException(new IllegalAccessException("Method 'CloudChannel.init()' must be called at first!"));
        }
        RunnableTaskManager runnableTaskManager = CloudPushServiceImpl.getInstance().getRunnableTaskManager();
        return runnableTaskManager.executeTask(createRemoteInvokeTask(request));
    }

    private void callRemote(final ServiceRequest request, final RunnableCallback<ServiceResponse> callback) {
        // call always passes its own adapter, so this only fires if the private method is called
        // directly with null.
        if (callback == null) {
            throw new IllegalArgumentException("callback can't be null.");
        }
        SessionService sessionService = (SessionService) SessionContext.appContext.getService(SessionService.class, null);
        if (sessionService == null || !sessionService.isInit()) {
            // Reported through onFailed instead of being thrown, so the asynchronous caller sees
            // it like a task failure. This happens on the calling thread, not through the handler.
            callback.onFailed(new IllegalAccessException("Method 'CloudChannel.init()' must be called at first!"));
            return;
        }
        RunnableTaskManager runnableTaskManager = CloudPushServiceImpl.getInstance().getRunnableTaskManager();
        runnableTaskManager.submitTask(handler, createRemoteInvokeTask(request), callback);
    }

    private RunnableTask<ServiceResponse> createRemoteInvokeTask(final ServiceRequest request) {
        return new RunnableTask<ServiceResponse>() {
            @Override
            public ServiceResponse execute() throws Exception {
                // The metadata is set on the request before toBytes serializes it, and is copied
                // onto the response at the end.
                Resource resourceMeta = ResourceMeta.getInstance().getResourceMeta(request);
                request.setResourceMeta(resourceMeta);

                IChannelService channelService = CloudPushServiceImpl.getInstance().getRemoteService();
                SecurityBox securityBox = SecurityBoxHolder.getSecurityBox();
                // If the stored value is null, unboxing throws NullPointerException and the task
                // fails.
                int platformKey = (Integer) securityBox.readCustomState("platformKey", Integer.class);
                TcpResponse tcpResponse = channelService.request((byte) 1, platformKey, request.getSid(), request.getSeedKey(), request.toBytes(false));
                ServiceResponse response = new ServiceResponse();
                // A null channel reply still yields a response with the default status and a null
                // payload, which processServiceResponse then judges.
                if (tcpResponse != null) {
                    response.channelStatusCode = tcpResponse.channelStatusCode;
                    response.payload = tcpResponse.payload;
                }
                response.setResourceMeta(resourceMeta);
                return ServiceResponseUtils.processServiceResponse(response, false, "");
            }
        };
    }
}
