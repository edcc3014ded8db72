/*
 * Serialises the reply to a connect (type 2). After the sequenceID come the status, connection
 * token, suggested addresses, heartbeat interval, SDK path and appID. statusCode defaults to
 * success and heartbeatInterval defaults to 240 (4 * 60).
 */
package com.alibaba.cpush.codec;

import com.alibaba.cchannel.security.encryption.InvalidDataPacket;
import com.alibaba.cpush.codec.support.ByteCodec;
import com.alibaba.cpush.codec.support.PacketBuffer;

/**
 * 建立连接应答包
 */
public final class ConnectAckPacket extends AbstractPacket {

    /**
     * 状态码
     */
    public StatusCode statusCode = StatusCode.success;
    /**
     * 连接token
     */
    public String connectionToken;
    /**
     * 服务地址
     */
    public String suggestionIPs;
    /**
     * 心跳间隔
     */
    public short heartbeatInterval = 4 * 60;
    /**
     * 最新的SDK地址
     */
    public String latestSDKPath;
    /**
     * 应用ID
     */
    public int appID;

    /**
     * 构造方法
     */
    public ConnectAckPacket() {
        super(2);
    }

    /**
     * 构造方法
     *
     * @param header 消息头
     */
    public ConnectAckPacket(FixedHeader header) {
        super(header);
    }

    @Override
    public byte[] encode() {
        // The order must match decode: sequenceID, status byte, connectionToken, suggestionIPs,
        // heartbeatInterval, latestSDKPath, appID.
        PacketBuffer connectAckPacket = PacketBuffer.allocate(256);
        ByteCodec.writeVarint(connectAckPacket, this.sequenceID);
        // The status code is narrowed to one byte, and decode turns that byte back into a
        // StatusCode with StatusCode.from.
        connectAckPacket.writeByte((byte) this.statusCode.code());
        connectAckPacket.writeBytes(ByteCodec.encodeString(this.connectionToken));
        connectAckPacket.writeBytes(ByteCodec.encodeString(this.suggestionIPs));
        // heartbeatInterval is written with writeShort instead of as a varint like the fields
        // around it, so decode must read it with readShort to keep the fields after it aligned.
        connectAckPacket.writeShort(this.heartbeatInterval);
        connectAckPacket.writeBytes(ByteCodec.encodeString(this.latestSDKPath));

        ByteCodec.writeVarint(connectAckPacket, this.appID);
        return connectAckPacket.toByteArray();
    }

    @Override
    public void decode(PacketBuffer buffer) throws InvalidDataPacket {
        this.sequenceID = (int) ByteCodec.readVarint(buffer);
        this.statusCode = StatusCode.from(buffer.readByte());
        this.connectionToken = ByteCodec.decodeString(buffer);
        this.suggestionIPs = ByteCodec.decodeString(buffer);
        // This must stay readShort to match the writeShort in encode; a varint read here would
        // shift latestSDKPath and appID.
        this.heartbeatInterval = buffer.readShort();
        this.latestSDKPath = ByteCodec.decodeString(buffer);
        // There is no version check here, so appID is always expected.
        this.appID = (int) ByteCodec.readVarint(buffer);
    }


    @Override
    public String toString() {
        // The text leaves out heartbeatInterval and appID, so log lines built from it will not
        // show them.
        return super.toString() + "; ConnectACK{" +
            "statusCode=" + statusCode +
            ", connectionToken='" + connectionToken + '\'' +
            ", suggestionIPs='" + suggestionIPs + '\'' + ",latestSDKPath:" + latestSDKPath
            + '}';
    }
}
