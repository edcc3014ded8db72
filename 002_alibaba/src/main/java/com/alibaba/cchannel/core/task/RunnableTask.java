/*
 * A unit of work that returns a value or throws.
 */
package com.alibaba.cchannel.core.task;

public interface RunnableTask<T>
{
  T execute() throws Exception;
}
