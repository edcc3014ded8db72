/*
 * Checked exception that either wraps a cause or carries an integer code, which stays -1 unless
 * the code constructor is used.
 */
package com.alibaba.cchannel.core.task;

public class RunnableException
  extends Exception {
  public RunnableException(Exception e) {
    super(e);
  }

  private int errorCode = -1;

  public RunnableException(int code) {
    this.errorCode = code;
  }

}
