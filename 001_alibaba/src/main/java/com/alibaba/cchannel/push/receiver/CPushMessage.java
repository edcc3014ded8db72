/*
 * Mutable bean for a pushed message: its message id, app id, title and raw content bytes. The
 * setter stores, and the getter returns, the very byte array given, with no copy.
 */
package com.alibaba.cchannel.push.receiver;

/**
 * A plain message pushed to the app: its ids, title and raw content.
 */
public class CPushMessage {
    private long messageId;
    private int appId;
    private String title;
    /**
     * Kept as bytes; this class never decodes it.
     */
    private byte[] content;

    public long getMessageId() {
        return messageId;
    }

    public void setMessageId(long messageId) {
        this.messageId = messageId;
    }

    public int getAppId() {
        return appId;
    }

    public void setAppId(int appId) {
        this.appId = appId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public byte[] getContent() {
        return content;
    }

    public void setContent(byte[] content) {
        this.content = content;
    }
}
