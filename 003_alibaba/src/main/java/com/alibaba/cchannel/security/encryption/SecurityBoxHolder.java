/*
 * Holds one process-wide SecurityBox. init() assigns only while the field is still null, so the
 * first box set wins; the sessionId getter ignores its argument and falls back to a new
 * DefaultSecurityBox, while the no-argument getter throws until a box exists.
 */
package com.alibaba.cchannel.security.encryption;

import com.alibaba.cchannel.security.encryption.impl.DefaultSecurityBox;

public class SecurityBoxHolder {

    private static SecurityBox securityBox;
    
    public static void init(SecurityBox securityBox) {
        if (SecurityBoxHolder.securityBox == null) {
            SecurityBoxHolder.securityBox = securityBox; 
        }
    }

    /**
     * 获取与连接绑定的SecurityBox
     */
    public static SecurityBox getSecurityBox(int sessionId) {
    	if (securityBox == null) {
    		securityBox = new DefaultSecurityBox();
    	}
        return securityBox;
    }
    
    /**
     * 获取安全管理器
     */
    public static SecurityBox getSecurityBox() {
    	if (securityBox == null) {
    		throw new IllegalStateException("securityBox isn't inited!");
    	}
        return securityBox;
    }
}
