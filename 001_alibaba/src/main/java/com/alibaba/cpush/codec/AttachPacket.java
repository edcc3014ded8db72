/*
 * Builds and parses the attach request (message type 8): sequence ID, version byte, appID, three
 * strings and a limit. Both constructors set version 13 and limit 50. Decode reads the fields in
 * encode's order, but it takes the limit only when the received version is 12 or higher.
 */
package com.alibaba.cpush.codec;

import com.alibaba.cchannel.security.encryption.InvalidDataPacket;
import com.alibaba.cpush.codec.support.DynamicByteBuffer;
import com.alibaba.cpush.codec.support.ProtocolUtils;

public final class AttachPacket extends AbstractPacket {
    public int appID;
    public byte version;
    public String appSecret;
    public String appAccount;
    public String packageName;
    /**
     * Held as a short but written as a variable-length number, so a decoded value wider than a
     * short is cut down by the cast.
     */
    public short limit;

    public AttachPacket() {
        super(8);
        this.version = 13;
        this.limit = 50;
    }

    public AttachPacket(FixedHeader fixedHeader) {
        super(fixedHeader);
        this.version = 13;
        this.limit = 50;
    }

    public byte[] encode() {
        DynamicByteBuffer buffer = DynamicByteBuffer.allocate(256);
        ProtocolUtils.encodeVariableNumber(buffer, this.sequenceID);
        buffer.put(this.version);
        ProtocolUtils.encodeVariableNumber(buffer, this.appID);
        buffer.put(ProtocolUtils.encodeString(this.appSecret));
        buffer.put(ProtocolUtils.encodeString(this.appAccount));
        buffer.put(ProtocolUtils.encodeString(this.packageName));
        ProtocolUtils.encodeVariableNumber(buffer, this.limit);
        return buffer.array();
    }

    public void decode(DynamicByteBuffer buffer) throws InvalidDataPacket {
        this.sequenceID = (int) ProtocolUtils.decodeVariableNumber(buffer);
        this.version = buffer.get();
        this.appID = (int) ProtocolUtils.decodeVariableNumber(buffer);
        this.appSecret = ProtocolUtils.decodeString(buffer);
        this.appAccount = ProtocolUtils.decodeString(buffer);
        this.packageName = ProtocolUtils.decodeString(buffer);
        // Senders below version 12 send no limit field, so limit keeps the constructor default of
        // 50.
        if (this.version >= 12) {
            this.limit = (short) ProtocolUtils.decodeVariableNumber(buffer);
        }

    }

    public String toString() {
        return super.toString() + "; Attach{" + "version=" + this.version + ", appID='" + this.appID + '\'' + ", appSecret='" + this.appSecret + '\'' + ", appAccount='" + this.appAccount + ", packageName=" + this.packageName + ",limit:" + this.limit + '}';
    }
}
