/*
 * Stateless singleton that returns the resource meta set on the request; callers reach it through
 * getInstance.
 */
package com.alibaba.cchannel.rpc;

import com.alibaba.cchannel.registry.metainfo.Resource;

/**
 * Finds the resource meta that a request is sent under. This version has no resource registry, so
 * it is the one that the caller set on the request, or none: the request then goes by name.
 */
public final class ResourceMeta {
    private static final ResourceMeta INSTANCE = new ResourceMeta();

    public static ResourceMeta getInstance() {
        return INSTANCE;
    }

    public Resource getResourceMeta(ServiceRequest request) {
        // Null when the caller set none.
        return request.getResourceMeta();
    }
}
