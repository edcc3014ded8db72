/*
 * Checked exception for a packet that cannot be accepted; the string constants are fixed reason
 * codes that can be passed in as its message.
 */
package com.alibaba.cchannel.security.encryption;

/**
 * 数据包数据异常
 * 
 */
public class InvalidDataPacket extends Exception {

    private static final long serialVersionUID = 1L;

    public InvalidDataPacket(String message) {
        // Passes a null cause so that both constructors end in the same super call.
        this(message, null);
    }

    public InvalidDataPacket(String message, Throwable cause) {
        super(message, cause);
    }

    // 未知的数据包表识
    public static final String UNKNOW_PACKET  = "unknow_packet";
    // 不完整的数据包
    public static final String INCOMPLETE_PACKET = "incomplete_packet";
    // 未知的消息类型
    public static final String UNKNOWN_MESSAGETYPE = "unknown_messageType";
    // 不可信的消息
    public static final String UNTRUST_MESSAGE = "untrust_message";
}
