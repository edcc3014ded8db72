/*
 * Holds one process-wide SecurityBox. init sets it only the first time. getSecurityBox(int) falls
 * back to a StubSecurityBox when nothing is set. The no-argument getSecurityBox throws until one
 * of the other two has filled it.
 */
package com.alibaba.cchannel.security.encryption;

import com.alibaba.cchannel.security.encryption.stub.StubSecurityBox;

/**
 * 用于支持SDK框架内部自行安全服务类初始化
 * 
 * 
 */
public class SecurityBoxHolder {

    private static SecurityBox box;

    public static void init(SecurityBox securityBox) {
        // Later init calls are ignored, including after the stub fallback has filled the slot.
        if (box == null) {
            box = securityBox;
        }
    }

    /**
     * 返回安全信箱，未初始化时创建默认实现
     * 
     * @param platformId
     */
    public static SecurityBox getSecurityBox(int platformId) {
        if (box == null) {
            box = new StubSecurityBox();
        }

        return box;
    }

    public static SecurityBox getSecurityBox() {
        if (box == null) {
            throw new IllegalStateException("securityBox isn't inited!");
        }

        return box;
    }
}
