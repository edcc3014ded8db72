/*
 * Names the four deployment environments and maps each one to a security-box environment value and
 * a picture suffix. TEST and SANDBOX share a security-box value, and ONLINE and PRE share the same
 * empty suffix.
 */
package com.alibaba.cchannel;

/**
 *  CloudChannel的环境变量
 *
 */
public enum CloudChannelEnv {
	/**
	 * 测试环境, 安全盒: test.
	 */
	TEST, 
	/**
	 * 线上环境, 安全盒: 线上.
	 */
	ONLINE, 
	/**
	 * 预发环境, 安全盒: 预发.
	 */
	PRE, 
	/**
	 * 沙箱环境, 安全盒: test.
	 */
	SANDBOX;

    @Override
    public final String toString() {
        // Gives the lower-case constant name; for example, PRE becomes "pre".
        return this.name().toLowerCase();
    }

    public final int getSecurityBoxEnv() {
        if (this.equals(TEST) || this.equals(SANDBOX)) return 1;
        if (this.equals(ONLINE)) return 0;
        if (this.equals(PRE)) return 2;
        // This line is unreachable while the enum has only these four constants. A new constant
        // must also be added to both methods here.
        throw new IllegalStateException("never to hare on getSecurityBoxEnv!");
    }
    
    public final String getPictureSuffix() {
        if (this.equals(TEST)) return "test";
        if (this.equals(SANDBOX)) return "sandbox";
        if (this.equals(ONLINE)) return "";
        if (this.equals(PRE)) return "";
        throw new IllegalStateException("never to hare on getPictureSuffix!");
    }
}
