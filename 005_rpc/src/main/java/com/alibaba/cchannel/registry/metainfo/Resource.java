/*
 * Serializable holder of a gateway resource id, set once at construction.
 */
package com.alibaba.cchannel.registry.metainfo;

import java.io.Serializable;

/**
 * A service registered at the gateway, sent by its id instead of its name.
 */
public class Resource implements Serializable {
    private final int resourceId;

    public Resource(int resourceId) {
        this.resourceId = resourceId;
    }

    public int getResourceId() {
        return resourceId;
    }
}
