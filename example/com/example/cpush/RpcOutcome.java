/*
 * Records the outcome of an RPC callback as text, for a caller that polls for it.
 */
package com.example.cpush;

import com.alibaba.cchannel.rpc.ServiceInvokeException;
import com.alibaba.cchannel.rpc.ServiceRequestCallback;
import com.alibaba.cchannel.rpc.ServiceResponse;

import java.nio.charset.StandardCharsets;

/**
 * An RPC callback that keeps what it was told.
 */
public final class RpcOutcome implements ServiceRequestCallback {
    /**
     * Null until a callback runs. Each callback overwrites it while the waiting thread reads it,
     * hence volatile.
     */
    public volatile String outcome;

    @Override
    public void onSuccess(ServiceResponse response) {
        outcome = "ok: " + new String(response.getServiceRawResult(), StandardCharsets.UTF_8);
    }

    @Override
    public void onFailed(ServiceInvokeException exception) {
        outcome = "failed: " + exception.getExceptionType();
    }

    @Override
    public void networkException() {
        outcome = "network exception";
    }

    public String await() throws Exception {
        Host.await(() -> outcome != null, 20000);
        // After 20 seconds without a callback, this gives "no callback".
        return outcome == null ? "no callback" : outcome;
    }
}
