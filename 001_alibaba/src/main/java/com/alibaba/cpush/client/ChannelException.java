/*
 * Checked exception that carries both a message and the underlying cause.
 */
package com.alibaba.cpush.client;

/**
 * A failure of the push channel.
 */
public class ChannelException extends Exception {

    public ChannelException(String message, Throwable cause) {
        super(message, cause);
    }
}
