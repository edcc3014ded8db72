/*
 * Encodes and decodes an external-auth request (message type 20): sequence ID, version, account
 * and package strings, platform id, sid and limit. The constructor sets version 13 and limit 50.
 * Unlike ConnectExtAuthPacket it has no network byte, keep-alive or payload layout, and encode
 * always writes the limit.
 */
package com.alibaba.cpush.codec;

import com.alibaba.cchannel.security.encryption.InvalidDataPacket;
import com.alibaba.cpush.codec.support.DynamicByteBuffer;
import com.alibaba.cpush.codec.support.ProtocolUtils;

public final class ExtAuthPacket extends AbstractPacket {
    public byte version;
    public int platformId;
    public String appAccount;
    public String packageName;
    public String sid;
    public short limit;

    public ExtAuthPacket() {
        super(20);
        this.version = 13;
        this.limit = 50;
    }

    public byte[] encode() {
        DynamicByteBuffer buffer = DynamicByteBuffer.allocate(256);
        ProtocolUtils.encodeVariableNumber(buffer, this.sequenceID);
        buffer.put(this.version);
        buffer.put(ProtocolUtils.encodeString(this.appAccount));
        buffer.put(ProtocolUtils.encodeString(this.packageName));
        // platformId follows the two strings directly here, while ConnectExtAuthPacket puts a
        // network byte between them; each class must keep its own order.
        ProtocolUtils.encodeVariableNumber(buffer, this.platformId);
        buffer.put(ProtocolUtils.encodeString(this.sid));
        ProtocolUtils.encodeVariableNumber(buffer, this.limit);
        return buffer.array();
    }

    public void decode(DynamicByteBuffer buffer) throws InvalidDataPacket {
        this.sequenceID = (int) ProtocolUtils.decodeVariableNumber(buffer);
        this.version = buffer.get();
        this.appAccount = ProtocolUtils.decodeString(buffer);
        this.packageName = ProtocolUtils.decodeString(buffer);
        this.platformId = (int) ProtocolUtils.decodeVariableNumber(buffer);
        this.sid = ProtocolUtils.decodeString(buffer);
        // Senders below version 12 leave out the limit, so it keeps the default of 50.
        if (this.version >= 12) {
            this.limit = (short) ProtocolUtils.decodeVariableNumber(buffer);
        }

    }

    public String toString() {
        // The printed label reads AttachExtAuth, not the class name, after the base prefix.
        return super.toString() + "; AttachExtAuth{" + "version=" + this.version + ", appAccount=" + this.appAccount + ",packageName:" + this.packageName + ",platformId:" + this.platformId + ",sid:" + this.sid + ",limit:" + this.limit + '}';
    }
}
