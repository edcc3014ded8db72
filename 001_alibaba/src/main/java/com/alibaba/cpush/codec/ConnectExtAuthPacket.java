/*
 * Carries an external-auth connect request (message type 19) in two layouts, chosen by the version
 * byte. Below version 19 the body holds account, package, network, platform, sid, limit and
 * keep-alive as separate fields. From version 19 on it holds platform and sid, followed by an
 * opaque payload that takes every remaining byte. It reports encryption type noNeed instead of the
 * base symmetrical default.
 */
package com.alibaba.cpush.codec;

import com.alibaba.cchannel.security.encryption.EncryptType;
import com.alibaba.cchannel.security.encryption.InvalidDataPacket;
import com.alibaba.cpush.codec.support.DynamicByteBuffer;
import com.alibaba.cpush.codec.support.NetworkInfo;
import com.alibaba.cpush.codec.support.ProtocolUtils;

public final class ConnectExtAuthPacket extends AbstractPacket {
    public byte version;
    public byte network;
    public int platformId;
    public String appAccount;
    public String packageName;
    public String sid;
    public short limit;
    public short keepAlive;
    /**
     * transient only affects Java serialization; on the wire this is written raw with no length
     * prefix, which is why decode takes whatever bytes are left.
     */
    public transient byte[] payload;

    public ConnectExtAuthPacket() {
        super(19);
        // The default version of 13 selects the older field-by-field layout in encode.
        this.version = 13;
        this.limit = 50;
    }

    public byte[] encode() {
        DynamicByteBuffer buffer = DynamicByteBuffer.allocate(300);
        ProtocolUtils.encodeVariableNumber(buffer, this.sequenceID);
        buffer.put(this.version);
        if (this.version < 19) {
            buffer.put(ProtocolUtils.encodeString(this.appAccount));
            buffer.put(ProtocolUtils.encodeString(this.packageName));
            buffer.put(this.network);
            ProtocolUtils.encodeVariableNumber(buffer, this.platformId);
            buffer.put(ProtocolUtils.encodeString(this.sid));
            ProtocolUtils.encodeVariableNumber(buffer, this.limit);
            ProtocolUtils.encodeVariableNumber(buffer, this.keepAlive);
        } else {
            ProtocolUtils.encodeVariableNumber(buffer, this.platformId);
            buffer.put(ProtocolUtils.encodeString(this.sid));
            buffer.put(this.payload);
        }

        return buffer.array();
    }

    public void decode(DynamicByteBuffer buffer) throws InvalidDataPacket {
        this.sequenceID = (int) ProtocolUtils.decodeVariableNumber(buffer);
        this.version = buffer.get();
        if (this.version < 19) {
            this.appAccount = ProtocolUtils.decodeString(buffer);
            this.packageName = ProtocolUtils.decodeString(buffer);
            this.network = buffer.get();
            this.platformId = (int) ProtocolUtils.decodeVariableNumber(buffer);
            this.sid = ProtocolUtils.decodeString(buffer);
            // The fields after sid are optional: version 11 and lower stop here, and a body that
            // ends early leaves limit and keepAlive at their current values.
            if (this.version < 12 || !buffer.hasRemaining()) {
                return;
            }

            this.limit = (short) ProtocolUtils.decodeVariableNumber(buffer);
            if (!buffer.hasRemaining()) {
                return;
            }

            this.keepAlive = (short) ProtocolUtils.decodeVariableNumber(buffer);
        } else {
            this.platformId = (int) ProtocolUtils.decodeVariableNumber(buffer);
            this.sid = ProtocolUtils.decodeString(buffer);
            // Consumes the rest of the buffer, so the payload must be the last field of the body.
            this.payload = new byte[buffer.remaining()];
            buffer.get(this.payload);
        }

    }

    public EncryptType getEncryptType() {
        return EncryptType.noNeed;
    }

    public String toString() {
        return super.toString() + "; ConnectExtAuth{" + "version=" + this.version + ", network=" + NetworkInfo.fromByte(this.network) + ", appAccount=" + this.appAccount + ",packageName:" + this.packageName + ",platformId:" + this.platformId + ",sid:" + this.sid + ",limit:" + this.limit + ",keepAlive:" + this.keepAlive + '}';
    }
}
