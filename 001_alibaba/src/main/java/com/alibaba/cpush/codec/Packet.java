/*
 * The contract each packet follows: encode to body bytes, decode from a buffer, and report how the
 * body is encrypted.
 */
package com.alibaba.cpush.codec;

import com.alibaba.cchannel.security.encryption.EncryptType;
import com.alibaba.cchannel.security.encryption.InvalidDataPacket;
import com.alibaba.cpush.codec.support.DynamicByteBuffer;

public  interface Packet {

     byte[] encode();

     void decode(DynamicByteBuffer buffer) throws InvalidDataPacket;

    EncryptType getEncryptType();
}
