/*
 * Attach request body, written as sequenceID, a version byte, appID, then appSecret, appAccount
 * and packageName as encoded strings. decodeBody must read in exactly the order encodeBody writes,
 * so a new field has to go in at the same position in both methods.
 */
package com.alibaba.cpush.codec;

import com.alibaba.cchannel.security.encryption.InvalidDataPacket;
import com.alibaba.cpush.codec.support.DynamicByteBuffer;
import com.alibaba.cpush.codec.support.ProtocolUtils;

@Deprecated
public class Attach extends AbstractMessage {
    public byte version=1;
    public int appID;
    public String appSecret;
    public String appAccount;
    public String packageName;

    public Attach() {
        super(MessagePacket.ATTACH);
    }

    public Attach(FixedHeader fixedHeader) {
        super(fixedHeader);
    }

    @Override
    public byte[] encodeBody() {
        DynamicByteBuffer data = DynamicByteBuffer.allocate(256);
        ProtocolUtils.encodeVariableNumber(data,sequenceID);
        // The version is a single raw byte between the two numbers and is 1 unless changed before
        // sending.
        data.put(version);

        ProtocolUtils.encodeVariableNumber(data,appID);
        data.put(ProtocolUtils.encodeString(appSecret));
        data.put(ProtocolUtils.encodeString(appAccount));
        data.put(ProtocolUtils.encodeString(packageName));

        return data.array();
    }

    @Override
    public void decodeBody(DynamicByteBuffer buffer) throws InvalidDataPacket {
        // decodeVariableNumber returns a long, and the cast to int keeps only its low 32 bits; for
        // example, 4294967297 becomes 1.
        sequenceID=(int)ProtocolUtils.decodeVariableNumber(buffer);
        version = buffer.get();

        appID = (int)ProtocolUtils.decodeVariableNumber(buffer);
        appSecret = ProtocolUtils.decodeString(buffer);
        appAccount = ProtocolUtils.decodeString(buffer);
        packageName = ProtocolUtils.decodeString(buffer);
    }

    @Override
    public String toString() {
        return super.toString() + "; Attach{" +
                "version=" + version +
                ", appID='" + appID + '\'' +
                ", appSecret='" + appSecret + '\'' +
                ", appAccount='" + appAccount + '\'' +
                ", packageName='" + packageName + '\'' +
                '}';
    }
}
