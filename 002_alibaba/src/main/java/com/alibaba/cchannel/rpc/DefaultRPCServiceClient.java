/*
 * Sends service requests through a TCP or HTTP client chosen on each call, after stamping each
 * request with a session id (sid) from the CloudChannel initialize provider. The blocking and
 * callback forms both follow the same path: fetch the sid, send, and on an INVALID_SID failure
 * force a fresh sid and send once more. The two transport clients are fields that are created on
 * first use and reused by later calls on the same instance.
 */
package com.alibaba.cchannel.rpc;

import android.os.Looper;
import android.util.Log;

import com.alibaba.cchannel.CloudChannel;
import com.alibaba.cchannel.CloudChannelInitializeProvider;
import com.alibaba.cchannel.rpc.impl.HttpRPCSerivceClient;
import com.alibaba.cchannel.rpc.impl.TCPBasedRPCServiceClient;
import com.alibaba.cchannel.utils.ThreadPoolFactory;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class DefaultRPCServiceClient implements RPCServiceClient {

    /**
     * Created by selectClient the first time the channel reports it is ready for communication,
     * then reused.
     */
    private RPCServiceClient tcpClient;

    /**
     * Created by selectClient the first time a call finds the channel not ready, then reused.
     */
    private RPCServiceClient httpClient;

    @Override
    public ServiceResponse call(final ServiceRequest request) throws ServiceInvokeException {
        // The sid must be on the request before sending. Failures here (no provider, a null sid, a
        // timeout) are thrown as unchecked exceptions, not as ServiceInvokeException.
        ensureSid(request, false);
        try {
            return selectClient().call(request);
        } catch (final ServiceInvokeException e) {
            // Only INVALID_SID is retried, and only once: the second call sits outside the try, so
            // any further failure reaches the caller.
            if (ServiceInvokeException.ServiceInvokeExceptionType.INVALID_SID.equals(e.getExceptionType())) {
                // The transport is selected again, so the retry may use a different client than
                // the first attempt if readiness changed in between.
                ensureSid(request, true);
                return selectClient().call(request);
            }
            throw e;
        }
    }

    private void ensureSid(final ServiceRequest request, final boolean forceInit) {
        final CloudChannelInitializeProvider provider = CloudChannel.getInstance().getInitializeProvider();
        if (provider == null) {
            throw new IllegalStateException("CloudChannel's initializeProvider isn't init!");
        }
        String sid;
        if (forceInit) {
            Log.w("CCP-DefaultRPCServiceClient", "force init sid for request:" + request);
        }
        // On the main looper's thread, the provider runs on a pool thread while this thread waits
        // at most five seconds. On any other thread it runs inline.
        if (Looper.getMainLooper().equals(Looper.myLooper())) {
            final Future<String> future = ThreadPoolFactory.getMultiThreadPool().getExecutorService()
                .submit(new Callable<String>() {
                    @Override
                    public String call() throws Exception {
                        return provider.init(forceInit);
                    }
                });
            try {
                sid = future.get(5, TimeUnit.SECONDS);
            } catch (final Exception e) {
                // Timeout, interruption and any exception thrown by init are all wrapped in one
                // unchecked RuntimeException.
                throw new RuntimeException(e);
            }
        } else {
            sid = provider.init(forceInit);
        }
        // A null sid is rejected, and the request's existing sid is left unchanged.
        if (sid == null) {
            throw new IllegalStateException("sid is null!");
        }
        request.setSid(sid);
    }

    @Override
    public void call(final ServiceRequest request, final ServiceRequestCallback callback) {
        // Every synchronous failure, including those from ensureSid and selectClient, goes to
        // callback.onFailed rather than being thrown.
        try {
            ensureSid(request, false);
            selectClient().call(request, new ServiceRequestCallback() {
                @Override
                public void onSuccess(final ServiceResponse response) {
                    callback.onSuccess(response);
                }

                @Override
                public void onFailed(final ServiceInvokeException exception) {
                    if (ServiceInvokeException.ServiceInvokeExceptionType.INVALID_SID.equals(exception.getExceptionType())) {
                        try {
                            ensureSid(request, true);
                            // The retry hands the caller's own callback to the transport, so a
                            // second INVALID_SID is reported to the caller, not retried again.
                            selectClient().call(request, callback);
                        } catch (final Exception e) {
                            callback.onFailed(new ServiceInvokeException(e));
                        }
                    } else {
                        callback.onFailed(exception);
                    }
                }

                @Override
                public void networkException() {
                    callback.networkException();
                }
            });
        } catch (final Exception e) {
            callback.onFailed(new ServiceInvokeException(e));
        }
    }

    private RPCServiceClient selectClient() {
        // Readiness is checked on each call, so consecutive calls can switch between TCP and HTTP.
        if (CloudChannel.getInstance().isReadyForCommunicate()) {
            if (this.tcpClient == null) {
                this.tcpClient = new TCPBasedRPCServiceClient();
            }
            Log.d("CCP-DefaultRPCServiceClient", "call with TCP ...");
            return this.tcpClient;
        } else {
            if (this.httpClient == null) {
                this.httpClient = new HttpRPCSerivceClient();
            }
            Log.d("CCP-DefaultRPCServiceClient", "call with HTTP ...");
            return this.httpClient;
        }
    }

}
