/*
 * Reply to a connect, written as sequenceID, a one-byte status, connectionToken, suggestionIPs, a
 * two-byte keepAlive, latestSDKPath and appID, and read back by decodeBody in the same order.
 */
package com.alibaba.cpush.codec;

import com.alibaba.cchannel.security.encryption.InvalidDataPacket;
import com.alibaba.cpush.codec.support.DynamicByteBuffer;
import com.alibaba.cpush.codec.support.ProtocolUtils;

public class ConnectACK extends AbstractMessage {

    /**
     * Defaults to success, unlike AttachACK and DetachACK, so a reply built without setting the
     * status reports success.
     */
    public StatusCode statusCode=StatusCode.success;

    public String connectionToken;

    public String suggestionIPs;

    /**
     * Written with putShort as two bytes, so the value must stay within the short range; 240 is
     * sent when it is not changed.
     */
    public short keepAlive = 240;

    public String latestSDKPath;

    public int appID;

    public ConnectACK() {
        super(MessagePacket.CONNECT_ACK);
    }

    public ConnectACK(FixedHeader fixedHeader) {
        super(fixedHeader);
    }

    @Override
    public byte[] encodeBody() {
        DynamicByteBuffer data = DynamicByteBuffer.allocate(256);
        ProtocolUtils.encodeVariableNumber(data,sequenceID);
        data.put((byte) statusCode.code());
        data.put(ProtocolUtils.encodeString(connectionToken));
        data.put(ProtocolUtils.encodeString(suggestionIPs));
        data.putShort(keepAlive);
        data.put(ProtocolUtils.encodeString(latestSDKPath));
        ProtocolUtils.encodeVariableNumber(data,appID);
        return data.array();
    }

    @Override
    public void decodeBody(DynamicByteBuffer buffer) throws InvalidDataPacket {
        sequenceID=(int)ProtocolUtils.decodeVariableNumber(buffer);
        statusCode = StatusCode.from(buffer.get());
        connectionToken = ProtocolUtils.decodeString(buffer);
        suggestionIPs = ProtocolUtils.decodeString(buffer);
        keepAlive = buffer.getShort();
        latestSDKPath = ProtocolUtils.decodeString(buffer);
        appID = (int)ProtocolUtils.decodeVariableNumber(buffer);
    }

    /**
     * Prints neither keepAlive nor appID, so log lines built from it do not show those two fields.
     */
    @Override
    public String toString() {
        return super.toString() + "; ConnectACK{" +
                "statusCode=" + statusCode +
                ", connectionToken='" + connectionToken + '\'' +
                ", suggestionIPs='" + suggestionIPs + '\'' +
                ",latestSDKPath:" + latestSDKPath +
                '}';
    }
}
