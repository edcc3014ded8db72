package com.alibaba.cchannel.address;

/**
 * 服务器地址
 */
public final class Address {
    public String ip;
    public int port;

    public Address(String ip, int port) {
        this.ip = ip;
        this.port = port;
    }

    @Override
    public final String toString() {
        return "ip:" + ip + ",port:" + port;
    }
}
