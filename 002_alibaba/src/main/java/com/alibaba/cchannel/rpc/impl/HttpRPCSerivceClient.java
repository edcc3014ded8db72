/*
 * HTTP RPC client that runs every request on a shared cached pool of daemon threads. Both call
 * overloads submit the Callable from createCallTask. That task resolves and attaches resource
 * metadata, sends the request via sendHttpRequest, post-processes the reply, and fills in missing
 * response metadata from the request. It then posts success or failure to the callback on the main
 * looper. The blocking call waits on the Future for the request timeout. sendHttpRequest builds
 * the POST with platform, session and version headers, retries the status read once, and
 * disconnects in finally on every path.
 */
package com.alibaba.cchannel.rpc.impl;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.alibaba.cchannel.CloudChannel;
import com.alibaba.cchannel.CloudChannelConstants;
import com.alibaba.cchannel.registry.metainfo.Resource;
import com.alibaba.cchannel.rpc.RPCServiceClient;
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
import java.net.URLEncoder;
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
 * http方式的实现
 *
 */
public class HttpRPCSerivceClient implements RPCServiceClient {
    /**
     * Static and bound to the main looper, so callbacks from every instance and every pool thread
     * run on the UI thread.
     */
    static Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * The cached pool creates threads on demand and reuses idle ones. The threads are daemons, so
     * pending requests never keep the process alive.
     */
    private static final ExecutorService executor = Executors
            .newCachedThreadPool(new ThreadFactory() {
                // Atomic because newThread can be invoked from several threads at once. Names run
                // http-rpc-thread-1, http-rpc-thread-2, and so on.
                private AtomicInteger threadCounter = new AtomicInteger();

                public Thread newThread(Runnable r) {
                    String threadPrefix = "http-rpc-thread-";
                    Thread t = new Thread(r, threadPrefix
                            + threadCounter.incrementAndGet());
                    t.setDaemon(true);
                    return t;
                }
            });

    @Override
    public ServiceResponse call(final ServiceRequest request) throws ServiceInvokeException {
        // No callback here, so the task posts nothing and its result or exception reaches the
        // caller only through the Future.
        Future<ServiceResponse> future = executor.submit(createCallTask(request, null));

        // The wait uses the request timeout in milliseconds, the same value the HTTP layer uses
        // per phase. A get that times out does not cancel the task, which keeps running on its
        // pool thread.
        try {
            // 等待结果
            ServiceResponse response = future.get(request.getTimeout(),
                    TimeUnit.MILLISECONDS);
            return response;
        } catch (Exception e) {
            // The Callable's exception arrives wrapped in ExecutionException. A
            // ServiceInvokeException such as INVALID_SID is rethrown as is, while timeouts,
            // interrupts and other causes are wrapped whole.
            if (e instanceof ExecutionException) {
                ExecutionException ee = (ExecutionException) e;
                if (ee.getCause() instanceof ServiceInvokeException) {
                    throw (ServiceInvokeException) ee.getCause();
                }
            }
            throw new ServiceInvokeException(e);
        }
    }

    @Override
    public void call(final ServiceRequest request, final ServiceRequestCallback callback) {
        // The Future is discarded, so results arrive only through the callback; with a null
        // callback a failure is only logged.
        executor.submit(createCallTask(request, callback));
    }

    private static Callable<ServiceResponse> createCallTask(final ServiceRequest request,
                                                            final ServiceRequestCallback callback) {
        return new Callable<ServiceResponse>() {
            public ServiceResponse call() throws Exception {
                return sendRequest();
            }

            private ServiceResponse sendRequest() throws Exception {
                try {
                    // The metadata lookup runs on the pool thread, so a slow lookup counts against
                    // the caller's get timeout.
                    Resource res = CloudChannel.getResourceMeta(request);
                    request.setResourceMeta(res);
                    // Checking isLoggable first avoids building the message string when INFO is
                    // disabled for this tag.
                    if (Log.isLoggable("CCP-HttpRPCClient",
                            Log.INFO)) {
                        Log.i("CCP-HttpRPCClient",
                                new StringBuilder()
                                        .append("sending request:")
                                        .append(request)
                                        .append(" with callback:")
                                        .append(callback)
                                        .append("  to ")
                                        .append(CloudChannelConstants
                                                .get_RPC_HTTP_GATEWAY())
                                        .toString());
                    }

                    ServiceResponse response = sendHttpRequest(request);
                    // The post-processed response replaces the raw one, and anything thrown here
                    // is handled by the catch blocks below.
                    response = ServiceResponseUtils.processServiceResponse(response, true);
                    //http,  ccp的资源和任务的资源
                    if (null != response && null != request.getResourceMeta()
                            && null == response.getResourceMeta()) {
                        response.setResourceMeta(request.getResourceMeta());
                    }

                    if (Log.isLoggable("CCP-HttpRPCClient",
                            Log.INFO)) {
                        Log.i("CCP-HttpRPCClient",
                                new StringBuilder().append("receive response:")
                                        .append(response).append(" by request:")
                                        .append(request)
                                        .toString());
                    }
                    if (callback != null) {
                        // A final copy is needed because response is reassigned above and so
                        // cannot be captured by the Runnable.
                        final ServiceResponse finalResponse = response;
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onSuccess(finalResponse);
                            }
                        });
                    }
                    return response;
                } catch (UnknownHostException e) {
                    if (callback != null) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                //表示网络异常
                                callback.networkException();
                            }
                        });
                    }
                    return null;
                } catch (final Exception e) {
                    Log.e("CCP-HttpRPCClient",
                            new StringBuilder().append(
                                    "fail to invoke http by request:")
                                    .append(request).toString(), e);
                    if (callback != null) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // A ServiceInvokeException is passed unchanged so its type
                                // survives; anything else is wrapped.
                                if (e instanceof ServiceInvokeException) {
                                    callback.onFailed((ServiceInvokeException) e);
                                } else {
                                    callback.onFailed(new ServiceInvokeException(e));
                                }
                            }
                        });
                    }
                    // On the blocking path this surfaces as the ExecutionException handled in
                    // call; on the async path the Future is dropped, so the rethrow goes nowhere
                    // further.
                    throw e;
                }
            }
        };
    }


    /**
     * Static with no instance state, so it is usable from any thread in the package.
     */
    final static ServiceResponse sendHttpRequest(ServiceRequest request) throws Exception {
        ServiceResponse result = null;
        HttpURLConnection urlConnection = null;
        OutputStream outstream = null;
        try {
            URL url = new URL(
                    CloudChannelConstants.get_RPC_HTTP_GATEWAY());
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setUseCaches(false);
            urlConnection.setRequestMethod("POST");
            urlConnection.setConnectTimeout(request.getTimeout());
            urlConnection.setReadTimeout(request.getTimeout());
            urlConnection.setDoOutput(true);
            urlConnection.setDoInput(true);
            // The platform id comes from the CloudChannel instance here, whereas HttpRPCInvoker
            // reads it from CloudChannelConstants.
            urlConnection.setRequestProperty("platformId", String.valueOf(CloudChannel.getInstance().getPlatformId()));
            urlConnection.setRequestProperty("sid", request.getSid());
            urlConnection.setRequestProperty("ccpVersion", Integer.toString(17));
            // callerVersion is sent only when set, and it is URL-encoded as UTF-8 so non-ASCII
            // characters fit in a header value.
            if (CloudChannelConstants.CALLER_VERION != null) {
                urlConnection.setRequestProperty("callerVersion", URLEncoder.encode(CloudChannelConstants.CALLER_VERION, "utf-8"));
            }

            outstream = urlConnection.getOutputStream();
            outstream.write(request.toBytes(true));
            outstream.flush();
            int httpStatusCode;
            //首次获取状态码失败时再重试一次
            try {
                // One retry of the status read; a second IOException propagates, after finally
                // disconnects.
                httpStatusCode = urlConnection.getResponseCode();
            } catch (IOException ex) {
                httpStatusCode = urlConnection.getResponseCode();
            }

            if (httpStatusCode == HttpURLConnection.HTTP_OK) {
                InputStream instream = urlConnection
                        .getInputStream();
                int contentLength = urlConnection.getContentLength();
                // The buffer is pre-sized to Content-Length when the server sends a positive one.
                // An unknown length (-1) or zero falls back to 512 bytes, and the buffer grows as
                // needed either way.
                ByteArrayOutputStream baos = new ByteArrayOutputStream(contentLength > 0 ? contentLength : 512);

                FileUtils.copyStream(instream, baos, false);
                byte[] responseBytes = baos.toByteArray();
                result = new ServiceResponse(responseBytes);
            } else {
                // Both throws happen inside the try, so finally still disconnects before the
                // exception leaves.
                if (httpStatusCode == 401) {
                    throw new ServiceInvokeException(ServiceInvokeException.ServiceInvokeExceptionType.INVALID_SID);
                } else {
                    throw new IOException("status code : " + httpStatusCode);
                }
            }
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        // Reaching this line means the status was 200, so result is non-null.
        return result;
    }
}
