/*
 * Host and port of a server, compared and hashed by both fields.
 */
package com.alibaba.cchannel.config;

/**
 * 服务器地址
 */
public final class ServerInfo {
    public String ip;
    public int port;

    public ServerInfo(String ip, int port) {
        this.ip = ip;
        this.port = port;
    }

    @Override
    public boolean equals(Object o) {
        // String.valueOf lets a null ip be compared and hashed without a NullPointerException.
        return o instanceof ServerInfo && port == ((ServerInfo) o).port && String.valueOf(ip).equals(String.valueOf(((ServerInfo) o).ip));
    }

    @Override
    public int hashCode() {
        return String.valueOf(ip).hashCode() * 31 + port;
    }

    @Override
    public final String toString() {
        return "ip:" + ip + ",port:" + port;
    }
}
