/*
 * No-op RunnableCallback that ignores both outcomes, so subclasses override only what they need.
 */
package com.alibaba.cchannel.core.task;

public class RunnableCallbackAdapter<T> implements RunnableCallback<T> {
    @Override
    public void onSuccess(T response) {

    }

    @Override
    public void onFailed(Exception error) {

    }
}
