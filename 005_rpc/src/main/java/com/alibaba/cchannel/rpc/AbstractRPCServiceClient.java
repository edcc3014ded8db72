/*
 * Supplies assembleSid for RPC clients. It finds the SessionService through
 * SessionContext.appContext and obtains a sid, forcing a new one when asked. It then stores the
 * sid on the request together with the security box's seed key.
 */
package com.alibaba.cchannel.rpc;

import android.os.Looper;
import android.util.Log;

import com.alibaba.cchannel.security.encryption.SecurityBoxHolder;
import com.alibaba.cchannel.session.plugin.SessionContext;
import com.alibaba.cchannel.session.plugin.SessionService;
import com.alibaba.cchannel.utils.ThreadPoolFactory;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * Base of the RPC transports: puts the session's sid and seed key on a request.
 */
public abstract class AbstractRPCServiceClient implements RPCServiceClient {

    /**
     * Sets a non-null sid on the request or throws. On the main looper the sid is fetched on a
     * pool thread, and the main thread waits 5 seconds at most.
     */
    protected void assembleSid(final ServiceRequest request, final boolean force) {
        final SessionService sessionService = SessionContext.appContext == null ? null
                : (SessionService) SessionContext.appContext.getService(SessionService.class, null);
        // A missing app context, a missing service or an uninitialised service fails fast, before
        // any sid is requested.
        if (sessionService == null || !sessionService.isInit()) {
            throw new IllegalStateException("SessionService isn't init!");
        }
        if (force) {
            Log.w("CCP-RPCServiceClient", "force init sid for request:" + request);
        }
        String sid;
        // Comparing loopers tells whether the caller runs on the main thread.
        if (Looper.getMainLooper().equals(Looper.myLooper())) {
            Future<String> future = ThreadPoolFactory.getMultiThreadPool().getExecutorService()
                    .submit(new Callable<String>() {
                        @Override
                        public String call() throws Exception {
                            return sessionService.getSid(force, null);
                        }
                    });
            try {
                // A timeout, an interruption or an exception from getSid is rethrown as a
                // RuntimeException that wraps it.
                sid = future.get(5, TimeUnit.SECONDS);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        } else {
            sid = sessionService.getSid(force, null);
        }
        // Both the pooled and the direct path can yield null, which is rejected before the request
        // is touched.
        if (sid == null) {
            throw new IllegalStateException("sid is null!");
        }
        request.setSid(sid);
        // Set only after a sid is known, so a request that throws above carries neither value.
        request.setSeedKey(SecurityBoxHolder.getSecurityBox().getSeedKey());
    }
}
