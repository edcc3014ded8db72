/*
 * Encodes and decodes the reply to a connect request (message type 2), carrying a status, a
 * connection token, suggested addresses, the keep-alive and an SDK path. Decode mirrors encode
 * field by field, so a change to one must be made in the other.
 */
package com.alibaba.cpush.codec;

import com.alibaba.cchannel.security.encryption.InvalidDataPacket;
import com.alibaba.cpush.codec.support.DynamicByteBuffer;
import com.alibaba.cpush.codec.support.ProtocolUtils;

/**
 * Body order: sequenceID, status byte, connectionToken, suggestionIPs, keepAlive, latestSDKPath,
 * appID.
 */
public final class ConnectAckPacket extends AbstractPacket {
    public StatusCode statusCode;
    public String connectionToken;
    public String suggestionIPs;
    /**
     * Written with putShort, so it holds a signed 16-bit value; the default of 240 fits easily.
     */
    public short keepAlive;
    public String latestSDKPath;
    public int appID;

    public ConnectAckPacket() {
        super(2);
        // Defaults are success and a keep-alive of 240 seconds.
        this.statusCode = StatusCode.success;
        this.keepAlive = 240;
    }

    /**
     * Sets the same defaults as the no-arg constructor; this form is used when the header has
     * already been parsed, and decode then overwrites both fields.
     */
    public ConnectAckPacket(FixedHeader fixedHeader) {
        super(fixedHeader);
        this.statusCode = StatusCode.success;
        this.keepAlive = 240;
    }

    public byte[] encode() {
        DynamicByteBuffer buffer = DynamicByteBuffer.allocate(256);
        ProtocolUtils.encodeVariableNumber(buffer, this.sequenceID);
        buffer.put((byte) this.statusCode.code());
        buffer.put(ProtocolUtils.encodeString(this.connectionToken));
        buffer.put(ProtocolUtils.encodeString(this.suggestionIPs));
        // keepAlive is a fixed two-byte short, not a variable-length number. decode reads it with
        // getShort to match.
        buffer.putShort(this.keepAlive);
        buffer.put(ProtocolUtils.encodeString(this.latestSDKPath));
        ProtocolUtils.encodeVariableNumber(buffer, this.appID);
        return buffer.array();
    }

    public void decode(DynamicByteBuffer buffer) throws InvalidDataPacket {
        this.sequenceID = (int) ProtocolUtils.decodeVariableNumber(buffer);
        // A status byte with no StatusCode match gives null here rather than an exception.
        this.statusCode = StatusCode.from(buffer.get());
        this.connectionToken = ProtocolUtils.decodeString(buffer);
        this.suggestionIPs = ProtocolUtils.decodeString(buffer);
        this.keepAlive = buffer.getShort();
        this.latestSDKPath = ProtocolUtils.decodeString(buffer);
        this.appID = (int) ProtocolUtils.decodeVariableNumber(buffer);
    }

    public String toString() {
        // keepAlive and appID are left out of the printed form.
        return super.toString() + "; ConnectACK{" + "statusCode=" + this.statusCode + ", connectionToken='" + this.connectionToken + '\'' + ", suggestionIPs='" + this.suggestionIPs + '\'' + ",latestSDKPath:" + this.latestSDKPath + '}';
    }
}
