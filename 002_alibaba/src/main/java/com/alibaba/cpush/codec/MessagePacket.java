/*
 * Lists the one-byte type code for each message and the contract every message implements.
 * encodeBody produces the body bytes, decodeBody fills the fields from a buffer, and
 * getEncryptType reports how the body is to be encrypted.
 */
package com.alibaba.cpush.codec;

import com.alibaba.cchannel.security.encryption.EncryptType;
import com.alibaba.cchannel.security.encryption.InvalidDataPacket;
import com.alibaba.cpush.codec.support.DynamicByteBuffer;

public interface MessagePacket {
    byte RESERVED_0 = 0;

    byte CONNECT = 1;
    byte CONNECT_ACK = 2;

    byte PUSH = 3;
    byte PUSH_ACK = 4;

    byte PINGREQUEST = 5;
    byte PINGREQUEST_ACK = 6;

    byte DISCONNECT = 7;

    byte ATTACH = 8;
    byte ATTACH_ACK = 9;

    byte DETACH = 10;

    byte DETACH_ACK = 11;

    byte RECONNECT = 12;
    byte RECONNECT_ACK = 13;

    byte INNER_REQUEST = 14;
    byte INNER_RESPONSE = 15;

    byte UNKNOWN_SESSION = 16;

    byte REQUEST = 17;
    byte RESPONSE = 18;
    
    //login且扩展认证
    byte CONNECT_EXT_AUTH = 19;
    //attach扩展认证
    byte ATTACH_EXT_AUTH = 20;

    byte[] encodeBody();

    void decodeBody(DynamicByteBuffer buffer) throws InvalidDataPacket;

    /**
     * connect 不加密
     */
    EncryptType getEncryptType();

}
