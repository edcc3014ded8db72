package com.alibaba.cpush.codec;

import com.alibaba.cchannel.security.encryption.InvalidDataPacket;
import com.alibaba.cpush.codec.support.DynamicByteBuffer;
import com.alibaba.cpush.codec.support.ProtocolUtils;

/**
 * Body order: sequenceID, status byte, connectionToken, suggestionIPs, port, latestSDKPath,
 * heartbeat.
 */
public final class ConnectAckPacket extends AbstractPacket {
    public StatusCode statusCode;
    public String connectionToken;
    public String suggestionIPs;
    public short port;
    public String latestSDKPath;
    public int heartbeat;

    public ConnectAckPacket() {
        super(2);
        // Defaults are success and port 240.
        this.statusCode = StatusCode.success;
        this.port = 240;
    }

    public ConnectAckPacket(FixedHeader fixedHeader) {
        super(fixedHeader);
        this.statusCode = StatusCode.success;
        this.port = 240;
    }

    public byte[] encode() {
        DynamicByteBuffer buffer = DynamicByteBuffer.allocate(256);
        ProtocolUtils.encodeVariableNumber(buffer, (long) this.sequenceID);
        buffer.put((byte) this.statusCode.code());
        buffer.put(ProtocolUtils.encodeString(this.connectionToken));
        buffer.put(ProtocolUtils.encodeString(this.suggestionIPs));
        // Port is a fixed two-byte short, not a variable-length number. decode reads it with
        // getShort to match.
        buffer.putShort(this.port);
        buffer.put(ProtocolUtils.encodeString(this.latestSDKPath));
        ProtocolUtils.encodeVariableNumber(buffer, (long) this.heartbeat);
        return buffer.array();
    }

    public void decode(DynamicByteBuffer buffer) throws InvalidDataPacket {
        this.sequenceID = (int) ProtocolUtils.decodeVariableNumber(buffer);
        // Null when the byte matches no StatusCode.
        this.statusCode = StatusCode.from(buffer.get());
        this.connectionToken = ProtocolUtils.decodeString(buffer);
        this.suggestionIPs = ProtocolUtils.decodeString(buffer);
        this.port = buffer.getShort();
        this.latestSDKPath = ProtocolUtils.decodeString(buffer);
        this.heartbeat = (int) ProtocolUtils.decodeVariableNumber(buffer);
    }

    public String toString() {
        return super.toString() + "; ConnectACK{" + "statusCode=" + this.statusCode + ", connectionToken='" + this.connectionToken + '\'' + ", suggestionIPs='" + this.suggestionIPs + '\'' + ",latestSDKPath:" + this.latestSDKPath + '}';
    }
}
