package com.alibaba.cchannel.core.task;

public abstract interface  RunnableTask<T>
{
  T execute() throws Exception;
}
