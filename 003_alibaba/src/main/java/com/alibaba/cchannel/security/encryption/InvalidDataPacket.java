/*
 * Checked exception whose message is one of the reason constants below, optionally wrapping the
 * cause; the blackbox provider throws it with UNTRUST_MESSAGE whenever RSA or AES decryption
 * fails.
 */
package com.alibaba.cchannel.security.encryption;

public class InvalidDataPacket extends Exception {

    /**
     * 未知的消息包
     */
    public static final String UNKNOW_PACKET = "unknow_packet";
    
    /**
     * 字节数不够
     */
    public static final String INCOMPLETE_PACKET = "incomplete_packet";

    /**
     * 未知消息类型
     */
    public static final String UNKNOWN_MESSAGETYPE = "unknown_messageType";
    
    /**
     * 不能解析的数据包
     */
    public static final String UNTRUST_MESSAGE = "untrust_message";

    private static final long serialVersionUID = 1L;
    
	public InvalidDataPacket(String reason){
		this(reason,null);
	}
	
	public InvalidDataPacket(String reason,Throwable throwable) {
		super(reason,throwable);
	}
}
