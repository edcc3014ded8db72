/*
 * Connect request with extended authentication and no encryption inside the body. It is written as
 * sequenceID, a version byte, appAccount, packageName, a network byte, platformId and sid, and
 * decoded in that order. Unlike Connect, it carries no seed key.
 */
package com.alibaba.cpush.codec;

import com.alibaba.cchannel.security.encryption.EncryptType;
import com.alibaba.cchannel.security.encryption.InvalidDataPacket;
import com.alibaba.cpush.codec.support.DynamicByteBuffer;
import com.alibaba.cpush.codec.support.ProtocolUtils;

public class ConnectExtAuth extends AbstractMessage {

    public byte version=1;

    public String appAccount;

    public String packageName;

    public byte network;

    public int platformId;

    public String sid;

    public ConnectExtAuth() {
        super(MessagePacket.CONNECT_EXT_AUTH);
    }

    public ConnectExtAuth(FixedHeader fixedHeader) {
        super(fixedHeader);
    }

    @Override
    public byte[] encodeBody() {
        DynamicByteBuffer data = DynamicByteBuffer.allocate(300);
        ProtocolUtils.encodeVariableNumber(data,sequenceID);
        data.put(version);

        data.put(ProtocolUtils.encodeString(appAccount));
        data.put(ProtocolUtils.encodeString(packageName));
        // network is one raw byte between the strings and platformId, and both methods must keep
        // it at this position.
        data.put(network);
        ProtocolUtils.encodeVariableNumber(data,platformId);
        data.put(ProtocolUtils.encodeString(sid));
        return data.array();
    }

    @Override
    public void decodeBody(DynamicByteBuffer buffer) throws InvalidDataPacket {
        sequenceID=(int)ProtocolUtils.decodeVariableNumber(buffer);
        version = buffer.get();

        appAccount = ProtocolUtils.decodeString(buffer);
        packageName = ProtocolUtils.decodeString(buffer);
        network = buffer.get();
        platformId = (int)ProtocolUtils.decodeVariableNumber(buffer);
        sid = ProtocolUtils.decodeString(buffer);

    }
    
    /**
     * Returns noNeed, the same as Connect, in place of the inherited symmetrical.
     */
    @Override
    public EncryptType getEncryptType() {
        return EncryptType.noNeed;
    }


}
