/*
 * Encodes and decodes the one-byte-header push payload described below. BaseBroadcastReceiver
 * calls decodeMessage and branches on the returned PushMessage's type and charset.
 */
package com.alibaba.cchannel.push.receiver;

import java.io.Serializable;
import java.nio.ByteBuffer;

/**
 * code describe <br/>
 * | charset |type | content | <br/>
 * high 4 bit (<2), for charset, utf-8, gbk<br/>
 * low 4 bit, for type, 00 notification, 01 message<br/>
 * <p/>
 * content:<br/>
 * if notification: all bytes.<br/>
 * if message: | length of title | title | body |
 */
public class CPushMessageCodec {
    /**
     * utf-8
     */
    public static final int CHAR_SET_UTF8 = 0;
    /**
     * gbk
     */
    public static final int CHAR_SET_GBK = 1;

    public static final String UTF8 = "utf-8";
    public static final String GBK = "gbk";

    /**
     * SYSTEM_MESSAGE can be decoded (same layout as MESSAGE) but checkParam refuses to encode it.
     */
    public static final int NOTIFCATION = 0;
    public static final int MESSAGE = 1;
    public static final int SYSTEM_MESSAGE = 2;

    public static byte[] encodeNotication(byte[] body, int charSet) {
        checkParam(charSet, NOTIFCATION);
        ByteBuffer buf = ByteBuffer.allocate(1 + body.length);

        // Header for a UTF-8 notification is 0x00 and for a GBK one is 0x10.
        byte header = (byte) (charSet << 4 | NOTIFCATION);
        buf.put(header);
        buf.put(body);

        return buf.array();
    }

    public static byte[] encodeMessage(byte[] title, byte[] body, int charSet) {
        checkParam(charSet, MESSAGE);
        // Three extra bytes: header, title-length byte, and one trailing zero byte that
        // decodeMessage skips.
        ByteBuffer buf = ByteBuffer.allocate(title.length + body.length + 3);

        byte header = (byte) (charSet << 4 | MESSAGE);

        buf.put(header);
        // Stores title length plus one in a single byte, so titles fit only up to 254 bytes.
        buf.put((byte) (title.length + 1));
        buf.put(title);
        buf.put(body);

        return buf.array();
    }

    public static PushMessage decodeMessage(byte[] data) {
        PushMessage pushMessage = new PushMessage();
        ByteBuffer buf = ByteBuffer.wrap(data);

        byte header = buf.get();
        // Shifting the signed byte right gives 0 or 1 for the two supported charsets.
        pushMessage.setCharSet(header >> 4);
        int type = header & 0xF;
        pushMessage.setMsgType(type);

        if (MESSAGE == type || SYSTEM_MESSAGE == type) {
            // Masked to read the length byte as 0..255.
            int titleLength = buf.get() & 0xFF;
            byte[] title = new byte[titleLength - 1];
            buf.get(title);

            // Example: 4-byte title, 10-byte body gives a 17-byte buffer with a length byte of 5;
            // the title takes 4 bytes, and the content is 17 - 5 - 2 = 10 bytes, leaving the
            // trailing zero unread.
            byte[] content = new byte[buf.capacity() - titleLength - 1 - 1];
            buf.get(content);

            pushMessage.setTitle(title);
            pushMessage.setContextBody(content);
        } else if (type == NOTIFCATION) {
            // A notification body is everything after the header byte.
            byte[] content = new byte[buf.capacity() - 1];
            buf.get(content);
            pushMessage.setContextBody(content);
        }

        return pushMessage;
    }

    /**
     * Allows only types NOTIFCATION and MESSAGE and charsets 0 and 1; anything else throws
     * IllegalArgumentException.
     */
    private static void checkParam(int charSet, int msgType) {
        if (msgType != NOTIFCATION && msgType != MESSAGE) {
            throw new IllegalArgumentException("messageType only suppor two type now, please check it" + msgType);
        }
        if (charSet != CHAR_SET_GBK && charSet != CHAR_SET_UTF8) {
            throw new IllegalArgumentException("messageType only suppor two charSet now, please check it" + charSet);
        }
    }

    /**
     * Serializable so it can travel as an intent extra on the system-message broadcast.
     */
    public static class PushMessage implements Serializable {
        private byte[] title;
        private int msgType;
        private int charSet;
        private byte[] contextBody;

        public byte[] getTitle() {
            return title;
        }

        public void setTitle(byte[] title) {
            this.title = title;
        }

        public int getMsgType() {
            return msgType;
        }

        public void setMsgType(int msgType) {
            this.msgType = msgType;
        }

        public int getCharSet() {
            return charSet;
        }

        public void setCharSet(int charSet) {
            this.charSet = charSet;
        }

        public byte[] getContextBody() {
            return contextBody;
        }

        public void setContextBody(byte[] contextBody) {
            this.contextBody = contextBody;
        }
    }
}
