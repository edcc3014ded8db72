/*
 * Stand-in for the host framework's environment enum (the host is not in this repository).
 */
package com.alibaba.sdk.android;

public enum Environment {
    ONLINE, TEST, PRE, SANDBOX
}
