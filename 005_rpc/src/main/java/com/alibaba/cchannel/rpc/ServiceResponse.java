/*
 * Holds one RPC response. The channel status and the raw payload arrive first, and restore turns
 * the payload into a service status code and result bytes. Until restore runs,
 * getServiceStatusCode gives 0 and getServiceRawResult gives null.
 */
package com.alibaba.cchannel.rpc;

import com.alibaba.cchannel.registry.metainfo.Resource;
import com.alibaba.cchannel.security.encryption.SecurityBoxHolder;
import com.alibaba.cpush.codec.support.DynamicByteBuffer;
import com.alibaba.cpush.codec.support.ProtocolUtils;

/**
 * An RPC response. The payload, once decrypted, is the service status code as a variable-length
 * number, then the service's raw result.
 */
public class ServiceResponse {
    /** 0 delivered, 9 invoke failed, 10 invalid sid. */
    public byte channelStatusCode = 0;
    public byte[] payload;

    private int serviceStatusCode;
    private byte[] serviceRawResult;
    private Resource resourceMeta;

    public ServiceResponse() {
    }

    public ServiceResponse(byte[] payload) {
        this.payload = payload;
    }

    /**
     * Decrypts the payload when it came encrypted, then reads the status code and the result.
     */
    public void restore(boolean isSecurity, String seedKey) throws Exception {
        // Without security the payload is read as it is, and seedKey is used only when isSecurity
        // is true.
        byte[] plain = payload;
        if (isSecurity) {
            plain = SecurityBoxHolder.getSecurityBox().decryptPayload(payload, seedKey);
        }
        DynamicByteBuffer buffer = new DynamicByteBuffer(plain);
        // The status code is read as a variable-length number and narrowed to int. Every byte
        // after it becomes the raw result, so a 6-byte plain payload whose status takes 1 byte
        // leaves 5 result bytes.
        serviceStatusCode = (int) ProtocolUtils.decodeVariableNumber(buffer);
        serviceRawResult = new byte[buffer.remaining()];
        buffer.get(serviceRawResult);
    }

    public int getServiceStatusCode() {
        return serviceStatusCode;
    }

    public byte[] getServiceRawResult() {
        return serviceRawResult;
    }

    public Resource getResourceMeta() {
        return resourceMeta;
    }

    public void setResourceMeta(Resource resourceMeta) {
        this.resourceMeta = resourceMeta;
    }
}
