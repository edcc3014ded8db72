/*
 * A checked exception that either wraps a cause or carries an integer error code; the code stays
 * -1 when the exception wraps a cause.
 */
package com.alibaba.cchannel.core.task;

public class RunnableException extends Exception {

	private int errorCode = -1;

	public RunnableException(Exception e) {
		super(e);
	}

	public RunnableException(int errorCode) {

		this.errorCode = errorCode;
	}
}
