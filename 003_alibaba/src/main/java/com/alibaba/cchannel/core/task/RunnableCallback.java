/*
 * Receives the result of an asynchronous task through onSuccess, or through onFailed with the
 * exception that ended it.
 */
package com.alibaba.cchannel.core.task;

public interface RunnableCallback<T> {

	void onSuccess(T t);

	void onFailed(Exception e);
}
