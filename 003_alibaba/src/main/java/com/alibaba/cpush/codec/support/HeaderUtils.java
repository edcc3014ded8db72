/*
 * Encodes a string-keyed map into a compact byte list and decodes it back from a
 * DynamicByteBuffer. Each entry is a one-byte key length and the UTF-8 key. A one-byte tag
 * follows: a string length, -5 for a four-byte big-endian int, or -4 for a one-byte boolean. The
 * value bytes come last. encodeHeaders appends one zero byte after all entries. decodeHeader
 * treats a zero key length as the end, so decodeHeaders loops until that terminator or until the
 * buffer runs out.
 */
package com.alibaba.cpush.codec.support;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

public class HeaderUtils {

    private static String charset = "UTF-8";

    public static byte[] encodeHeaders(Map<String, Object> headers) {

        DynamicByteBuffer buffer = DynamicByteBuffer.allocate(8);

        // A null map encodes as a single zero byte, the same output as an empty map.
        if (headers == null) {

            return new byte[1];
        }

        // Counts exactly the bytes written, so that after rewind only those are copied into the
        // result.
        int headerLength = 0;

        for (Map.Entry<String, Object> header : headers.entrySet()) {
            byte[] b = encodeHeader(header);
            if (b != null) {
                buffer.put(b);
                headerLength += b.length;
            }
        }

        byte end = 0;
        buffer.put(end);
        headerLength++;

        byte[] headerBytes = new byte[headerLength];
        buffer.rewind();
        buffer.get(headerBytes);
        return headerBytes;
    }

    /**
     * Example: key "a" with Integer 258 gives 01 61 FB 00 00 01 02, seven bytes: key length 1, the
     * key, tag 251 (-5 as a byte), then 258 in big-endian order. A null return is skipped by
     * encodeHeaders.
     */
    public static byte[] encodeHeader(Map.Entry<String, Object> header) {

        DynamicByteBuffer buffer = DynamicByteBuffer.allocate(8);
        int headerLength = 0;
        String key = header.getKey();
        int keyLength = 0;

        try {
            byte[] keyBytes = key.getBytes(charset);
            keyLength = keyBytes.length;
            // The key length is stored in one byte, which decodeHeader reads back as unsigned 0 to
            // 255.
            buffer.put((byte) keyLength);
            buffer.put(keyBytes);
        } catch (UnsupportedEncodingException e) {
            return null;
        }

        headerLength = headerLength + 1 + keyLength;

        Object value = header.getValue();
        int valueLength = 0;

        if (value instanceof Integer) {
            // marker for an int value, written as the byte -5
            valueLength = 251;
            buffer.put((byte) valueLength);
            int valueInt = (Integer) value;
            buffer.put((byte) ((valueInt & 0xff000000) >> 24));
            buffer.put((byte) ((valueInt & 0x00ff0000) >> 16));
            buffer.put((byte) ((valueInt & 0x0000ff00) >> 8));
            buffer.put((byte) (valueInt & 0x000000ff));

            headerLength = headerLength + 1 + 4;
        } else if (value instanceof Boolean) {

            // marker for a boolean value
            valueLength = -4;
            buffer.put((byte) valueLength);
            buffer.put((byte) ((boolean) value ? 1 : 0));

            headerLength = headerLength + 1 + 1;
        } else {
            // Any value that is neither Integer nor Boolean is cast to String, so other types
            // throw ClassCastException.
            try {
                byte[] valueBytes = ((String) value).getBytes(charset);
                valueLength = valueBytes.length;
                buffer.put((byte) valueLength);
                buffer.put(valueBytes);
                headerLength = headerLength + 1 + valueLength;
            } catch (UnsupportedEncodingException e) {
                return null;
            }

        }

        byte[] headerBytes = new byte[headerLength];
        buffer.rewind();
        buffer.get(headerBytes);
        return headerBytes;
    }

    /**
     * When a key is decoded more than once, putAll lets the later value replace the earlier one.
     */
    public static Map<String, Object> decodeHeaders(DynamicByteBuffer buffer) {

        Map<String, Object> headers = new HashMap<>();

        while (true) {
            Map<String, Object> header = decodeHeader(buffer);
            if (header == null) {
                return headers;
            }
            headers.putAll(header);
        }
    }

    public static Map<String, Object> decodeHeader(DynamicByteBuffer buffer) {


        if (buffer == null || !buffer.hasRemaining()) {
            return null;
        }

        Map<String, Object> header = new HashMap<>();
        String key = null;
        Object value = null;


        // Masking with 0xFF reads the length as unsigned, so a stored 200 stays 200 instead of
        // -56.
        int keyLength = buffer.get() & 0xFF;

        // a zero key length ends the header list
        if (keyLength == 0) {
            return null;
        }


        byte[] keyBytes = new byte[keyLength];

        for (int i = 0; i < keyLength; i++) {
            keyBytes[i] = buffer.get();
        }

        try {
            key = new String(keyBytes, charset);
        } catch (UnsupportedEncodingException e) {
            return null;
        }

        // The tag stays signed so the -4 and -5 markers match the cases below, and any other value
        // is taken as a string length.
        byte valueLength = buffer.get();

        switch (valueLength) {
            case -4:
                int bool = buffer.get();
                value = bool != 0;
                break;
            case -5:
                value = buffer.getInt();
                break;
            default:
                // Masking turns the signed tag back into an unsigned length; for example, byte -56
                // reads 200 value bytes.
                byte[] valueBytes = new byte[valueLength & 0xFF];

                for (int i = 0; i < valueBytes.length; i++) {

                    valueBytes[i] = buffer.get();
                }

                try {
                    value = new String(valueBytes, charset);
                } catch (UnsupportedEncodingException e) {
                    return null;
                }

                break;
        }

        header.put(key, value);
        return header;
    }
}
