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

    public static final int NOTIFCATION = 0;
    public static final int MESSAGE = 1;
    public static final int SYSTEM_MESSAGE = 2;

    public static byte[] encodeNotication(byte[] body, int charSet) {
        checkParam(charSet, NOTIFCATION);
        ByteBuffer buf = ByteBuffer.allocate(1 + body.length);

        byte b = (byte) (charSet << 4 | 0);
        buf.put(b);
        buf.put(body);

        return buf.array();
    }

    public static byte[] encodeMessage(byte[] title, byte[] body, int charSet) {
        checkParam(charSet, MESSAGE);
        ByteBuffer buf = ByteBuffer.allocate(title.length + body.length + 3);

        byte b = (byte) (charSet << 4 | 1);

        buf.put(b);
        buf.put((byte) (title.length + 1));
        buf.put(title);
        buf.put(body);

        return buf.array();
    }

    public static PushMessage decodeMessage(byte[] data) {
        PushMessage pushMessage = new PushMessage();
        ByteBuffer buf = ByteBuffer.wrap(data);

        byte b = buf.get();
        pushMessage.setCharSet(b >> 4);
        int type = b & 0xF;
        pushMessage.setMsgType(type);

        if (MESSAGE == type || SYSTEM_MESSAGE == type) {
            int titleLeng = buf.get() & 0xFF;
            byte[] t = new byte[titleLeng - 1];
            buf.get(t);

            byte[] c = new byte[buf.capacity() - titleLeng - 1 - 1];
            buf.get(c);

            pushMessage.setTitle(t);
            pushMessage.setContextBody(c);
        } else if (type == NOTIFCATION) {
            byte[] c = new byte[buf.capacity() - 1];
            buf.get(c);
            pushMessage.setContextBody(c);
        }

        return pushMessage;
    }

    private static void checkParam(int charSet, int msgType) {
        if (msgType != NOTIFCATION && msgType != MESSAGE) {
            throw new IllegalArgumentException("messageType only suppor two type now, please check it" + msgType);
        }
        if (charSet != CHAR_SET_GBK && charSet != CHAR_SET_UTF8) {
            throw new IllegalArgumentException("messageType only suppor two charSet now, please check it" + charSet);
        }
    }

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
