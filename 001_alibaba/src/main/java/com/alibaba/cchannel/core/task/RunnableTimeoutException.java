/*
 * Checked exception with the fixed message "task timed out" and no cause.
 */
package com.alibaba.cchannel.core.task;

/**
 * A pending task that the service did not run in time.
 */
public class RunnableTimeoutException extends Exception {

    public RunnableTimeoutException() {
        super("task timed out");
    }
}
