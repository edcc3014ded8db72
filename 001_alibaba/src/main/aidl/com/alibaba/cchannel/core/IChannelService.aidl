package com.alibaba.cchannel.core;

import com.alibaba.cchannel.lrpc.TcpResponse;

/**
 * The channel service's binder interface, served by the kernel (kernel.IChannelServiceStub).
 */
interface IChannelService {
    String getDeviceID();
    boolean addTag(String tagName);
    boolean removeTag(String tagName);
    int getAppId();
    void bindAccountWithSID(int platformId, String sid, String account);
    void _mappingMaster(int appId, String packageName);
    void reconnect(String sid);
    TcpResponse request(byte version, int platformId, String sid, String seedKey, in byte[] payload);
    void unbindAccount(String sid, int platformId);
    void unregister();
    String innerRequest(String url, String content);
    void wakeup();
    void reportMessage(long msgId, byte type, boolean accept);
    void setAcceptTime(int startHour, int startMinute, int endHour, int endMinute);
    String getMainPackageName();
    List<String> getAttachedApplications();
    byte getSDKVersion();
    void restart();
    boolean isReadyForCommunicate();
}
