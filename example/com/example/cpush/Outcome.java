/*
 * Records the outcome of an SDK task callback so a caller can wait for it and print it.
 */
package com.example.cpush;

import com.alibaba.cchannel.core.task.RunnableCallback;

/**
 * A callback that keeps what it was told.
 */
public final class Outcome<T> implements RunnableCallback<T> {
    public volatile boolean done;
    public volatile T result;
    public volatile Exception failure;

    @Override
    public void onSuccess(T t) {
        result = t;
        // done is written after result, so a reader that sees done also sees the result through
        // the volatile fields.
        done = true;
    }

    @Override
    public void onFailed(Exception e) {
        failure = e;
        done = true;
    }

    /** Waits for the callback; "ok", "ok: result" or "failed: ..." */
    public String await() throws Exception {
        Host.await(() -> done, 20000);
        return !done ? "no callback" : failure != null ? "failed: " + failure : result == null ? "ok" : "ok: " + result;
    }
}
