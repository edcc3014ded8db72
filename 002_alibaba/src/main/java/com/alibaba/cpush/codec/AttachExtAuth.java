/*
 * Attach request with extended authentication, written as sequenceID, a version byte, appAccount,
 * packageName, platformId and sid, and read back by decodeBody in that same order. Unlike Attach,
 * it sends no appID or appSecret; sid is one more encoded string at the end.
 */
package com.alibaba.cpush.codec;

import com.alibaba.cchannel.security.encryption.InvalidDataPacket;
import com.alibaba.cpush.codec.support.DynamicByteBuffer;
import com.alibaba.cpush.codec.support.ProtocolUtils;

public class AttachExtAuth extends AbstractMessage {
    public byte version=1;

    public String appAccount;

    public String packageName;

    public int platformId;

    public String sid;

    public AttachExtAuth() {
        super(MessagePacket.ATTACH_EXT_AUTH);
    }

    public AttachExtAuth(FixedHeader fixedHeader) {
        super(fixedHeader);
    }

    @Override
    public byte[] encodeBody() {
        DynamicByteBuffer data = DynamicByteBuffer.allocate(256);
        ProtocolUtils.encodeVariableNumber(data,sequenceID);
        data.put(version);

        data.put(ProtocolUtils.encodeString(appAccount));
        data.put(ProtocolUtils.encodeString(packageName));
        // platformId is encoded between the string fields. Moving it on one side only would shift
        // every later field when decoding.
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
        platformId = (int)ProtocolUtils.decodeVariableNumber(buffer);
        sid = ProtocolUtils.decodeString(buffer);

    }
}
