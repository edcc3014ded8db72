/*
 * Performs RPC over HTTP POST in a blocking form and a callback form, both funneled through
 * internalCall. Network work runs on a shared cached pool of daemon threads when the caller is on
 * the main looper or passes a callback. Callback results are posted back to the main thread
 * through a Handler. internalCall attaches resource metadata, sends through syncInvokeHttp and
 * post-processes the reply with the request's seed key. On INVALID_SID it calls assembleSid with
 * true and recurses once with retries disabled, and its useCallback flag decides whether failures
 * are thrown or reported.
 */
package com.alibaba.cchannel.rpc.impl;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.alibaba.cchannel.CloudChannelConstants;
import com.alibaba.cchannel.registry.metainfo.Resource;
import com.alibaba.cchannel.rpc.AbstractRPCServiceClient;
import com.alibaba.cchannel.rpc.ResourceMeta;
import com.alibaba.cchannel.rpc.ServiceInvokeException;
import com.alibaba.cchannel.rpc.ServiceRequest;
import com.alibaba.cchannel.rpc.ServiceRequestCallback;
import com.alibaba.cchannel.rpc.ServiceResponse;
import com.alibaba.cchannel.rpc.ServiceResponseUtils;
import com.alibaba.cchannel.utils.FileUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * perform rpc through HTTP channel
 * 
 */
public class HttpRPCSerivceClient extends AbstractRPCServiceClient {

    private final static String TAG = "CCP-HttpRPCClient";
    
    /**
     * Numbers pool threads for their names; the first is "http-rpc-thread-1".
     */
    private static AtomicInteger threadCounter = new AtomicInteger();
    
    /**
     * Bound to the main looper, so every callback method runs on the main thread, whichever pool
     * thread did the work.
     */
    private static Handler handler = new Handler(Looper.getMainLooper());
    
    /**
     * A cached pool reuses idle threads and creates new ones on demand with no fixed cap. Daemon
     * threads do not keep the process alive.
     */
    private final static ExecutorService executorService = Executors.newCachedThreadPool(new ThreadFactory() {
        
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "http-rpc-thread-" + threadCounter.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        }
    });
    
    @Override
    public ServiceResponse call(ServiceRequest request) throws ServiceInvokeException {
        assembleSid(request, false);
        // On the main thread, the network work moves to the pool and the caller waits for it. On
        // any other thread, the request runs inline.
        if (Looper.getMainLooper().equals(Looper.myLooper())) {
            // call in main thread, move to back ground
            Future<ServiceResponse> future = executorService.submit(getCallable(request, null, false, true));
            try {
                // Waits at most request.getTimeout() milliseconds. The HTTP connect and read
                // timeouts each use the same value, so their sum can exceed this wait, which ends
                // in a TimeoutException wrapped below.
                return future.get(request.getTimeout(), TimeUnit.MILLISECONDS);
            } catch (Exception e) {
                // Unwrapping the task's ServiceInvokeException gives callers the same type an
                // inline call would throw. Timeouts, interrupts and other causes are wrapped
                // instead.
                if (e instanceof ExecutionException) {
                    ExecutionException ee = (ExecutionException)e;
                    if (ee.getCause() instanceof ServiceInvokeException) {
                        throw (ServiceInvokeException)ee.getCause();
                    }
                }
                throw new ServiceInvokeException(e);
            }
        } else {
            // call in sub thread, invoke directly
            return internalCall(request, null, false, true);
        }
    }
    
    @Override
    public void call(final ServiceRequest request, final ServiceRequestCallback callback) {
        assembleSid(request, false);
        // Returns at once and the future is discarded, so every outcome reaches the caller only
        // through the callback.
        executorService.submit(getCallable(request, callback, true, true));
    }
    
    /**
     * With useCallback false, failures are thrown. With true, they are posted to the callback, if
     * any, and null is returned. retryInvalidSid permits one sid refresh.
     */
    private ServiceResponse internalCall(final ServiceRequest request,
            final ServiceRequestCallback callback, boolean useCallback, boolean retryInvalidSid) throws ServiceInvokeException {
        try {
            // Metadata looked up for the request is stored on it before sending and copied onto
            // the response afterwards if the response has none.
            Resource resourceMeta = ResourceMeta.getInstance().getResourceMeta(request);
            request.setResourceMeta(resourceMeta);
            // isLoggable guards the string building. The logged target mirrors the URL choice in
            // syncInvokeHttp: the region if it is non-empty, otherwise the default gateway.
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.i(TAG, "sending request:" + request + " with callback:" + callback + " "
                        + " to " + ((null == request.getRegion() || request.getRegion()
                                .equals("")) ? CloudChannelConstants.get_RPC_HTTP_GATEWAY() : request
                                .getRegion()));
            }
            ServiceResponse srcResponse = syncInvokeHttp(request);
            // The raw reply is passed through ServiceResponseUtils with the request's seed key,
            // and that processed result is what gets returned and delivered.
            final ServiceResponse response = ServiceResponseUtils.processServiceResponse(
                    srcResponse, true, request.getSeedKey());
            if (null != response && null != request.getResourceMeta()
                    && null == response.getResourceMeta()) {
                response.setResourceMeta(request.getResourceMeta());
            }

            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "receive response:" + response + " by request:" + request);
            }
            
            // The blocking paths pass a null callback, so nothing is posted for them.
            if (null != callback) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onSuccess(response);
                    }
                });
            }
            return response;
            
        } catch (UnknownHostException e) {
            // An unresolvable host is reported through networkException rather than onFailed in
            // callback mode.
            if (!useCallback) {
                throw new ServiceInvokeException(e);
            }
            
            if (null != callback) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.networkException();
                    }
                });
            }
        } catch (final ServiceInvokeException e) {
            // The recursive call passes false, so a second INVALID_SID falls through to the throw
            // or onFailed instead of looping. For example: a 401 leads to assembleSid(request,
            // true), which leads to a second call; another 401 is then reported as failed.
            if (ServiceInvokeException.ServiceInvokeExceptionType.INVALID_SID.equals(e.getExceptionType()) && retryInvalidSid) {
                assembleSid(request, true);
                return internalCall(request, callback, useCallback, false);
            }
            if (!useCallback) {
                throw e;
            }
            // When useCallback is true but no callback is given, the failure is dropped and null
            // is returned.
            if (null != callback) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onFailed(e);
                    }
                });
            }
        } catch (final Exception e) {
            if (!useCallback) {
                throw new ServiceInvokeException(e);
            }
            if (null != callback) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onFailed(new ServiceInvokeException(e));
                    }
                });
            }
        }
        // Reached only in callback mode, after a failure has been posted or dropped.
        return null;
    }
    
    /**
     * Captures the four arguments so internalCall runs on a pool thread with the same settings.
     */
    private Callable<ServiceResponse> getCallable(final ServiceRequest request,
            final ServiceRequestCallback callback, final boolean useCallback, final boolean retryInvalidSid) {
        return new Callable<ServiceResponse>() {
            @Override
            public ServiceResponse call() throws Exception {
                return internalCall(request, callback, useCallback, retryInvalidSid);
            }
        };
    }

    private static final ServiceResponse syncInvokeHttp(ServiceRequest request) throws Exception {
        HttpURLConnection connection = null;
        try {
            // A non-null, non-empty region is used as the full URL; otherwise the configured
            // gateway is used.
            connection = (HttpURLConnection) new URL(
                    ((null == request.getRegion() || request.getRegion().equals("")) ? CloudChannelConstants
                            .get_RPC_HTTP_GATEWAY() : request.getRegion())).openConnection();

            connection.setUseCaches(false);
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(request.getTimeout());
            connection.setReadTimeout(request.getTimeout());
            connection.setDoOutput(true);
            connection.setDoInput(true);

            // fall back to 1 when platformId is not available
            int platformId = CloudChannelConstants.getPlatformId();
            // A -1 platform id is replaced with 1 before being sent as a header.
            if (platformId == -1) {
                platformId = 1;
            }

            connection.setRequestProperty("platformId", String.valueOf(platformId));
            connection.setRequestProperty("sid", request.getSid());

            OutputStream outputStream = connection.getOutputStream();
            outputStream.write(request.toBytes(true));
            outputStream.flush();

            int responseCode = 0;
            try {
                // ask a second time if the first attempt fails
                responseCode = connection.getResponseCode();
            } catch (IOException e) {
                // If this second query also throws, the IOException leaves the method and the
                // finally block still disconnects.
                responseCode = connection.getResponseCode();
            }

            if (responseCode == HttpURLConnection.HTTP_OK) {
                InputStream inputStream = connection.getInputStream();
                int contentLen = connection.getContentLength();
                // The buffer is presized to a positive Content-Length. An unknown length (-1) or 0
                // falls back to 512 bytes, and the buffer grows as needed either way.
                ByteArrayOutputStream bout = new ByteArrayOutputStream(contentLen > 0 ? contentLen : 1024 / 2);
                FileUtils.copyStream(inputStream, bout, false);
                byte[] bytes = bout.toByteArray();

                // The whole body is wrapped as the response. The finally block disconnects on this
                // return and on every thrown error.
                return new ServiceResponse(bytes);
            } else {
                // A 401 becomes INVALID_SID, which internalCall retries once. Other statuses
                // become an IOException; a 500, for example, gives "status code : 500".
                if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    // probably means the sid is expired
                    throw new ServiceInvokeException(ServiceInvokeException.ServiceInvokeExceptionType.INVALID_SID);
                }
                throw new IOException("status code : " + responseCode);
            }
        } finally {
            if (null != connection) {
                connection.disconnect();
            }
        }
    }

}
