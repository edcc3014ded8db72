package com.alibaba.cchannel.core.task;

public abstract interface RunnableTask<T> {
    public abstract T execute() throws Exception;
}
