/*
 * Serializes a String-keyed map as a run of entries ended by a zero byte. Each entry is a one-byte
 * key length, the UTF-8 key, and then a value whose first byte tags it. The tag -5 marks a
 * four-byte big-endian Integer and -4 a one-byte Boolean; any other byte is the length of a UTF-8
 * string value. decodeMap reads entries until the zero terminator, the end of the buffer, or an
 * entry too short to finish, and merges them into one HashMap.
 */
package com.alibaba.cpush.codec.support;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public final class MapCodec {
    /**
     * Charset for both keys and string values.
     */
    private static String charsetName = "UTF-8";

    public static byte[] encodeMap(Map<String, Object> map) {
        // Counts the bytes written so the result array can be sized exactly.
        int index = 0;
        PacketBuffer buffer = PacketBuffer.allocate(8);
        if (null == map) {
            // A null map encodes as a lone zero byte, which decodeMap reads as an empty map.
            return new byte[1];
        } else {
            Set<Map.Entry<String, Object>> entries = map.entrySet();
            Iterator<Map.Entry<String, Object>> iterator = entries.iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, Object> entry = iterator.next();
                byte[] result = encodeEntry(entry);
                // An entry whose encoding returns null is left out, and the rest of the map is
                // still written.
                if (null != result) {
                    buffer.writeBytes(result);
                    index += result.length;
                }
            }
            // The terminator byte: decodeEntry stops when it reads a key length of 0.
            buffer.writeByte((byte)0);
            byte[] results = new byte[index + 1];
            // Flipped to read back from the start. index + 1 counts the entry bytes plus the
            // terminator.
            buffer.flip();
            buffer.readBytes(results);
            return results;
        }
    }

    private static byte[] encodeEntry(Map.Entry<String, Object> entry) {
        int index = 0;
        PacketBuffer buffer = PacketBuffer.allocate(8);
        String key = entry.getKey();
        try {
            byte[] bytes = key.getBytes(charsetName);
            // Keys must be 1–255 UTF-8 bytes to round-trip. An empty key writes 0, which decoding
            // takes as the end of the map.
            byte keyLength = (byte)bytes.length;
            buffer.writeByte(keyLength);
            buffer.writeBytes(bytes);
            index += 1 + bytes.length;
        } catch (UnsupportedEncodingException e) {
            return null;
        }


        Object value = entry.getValue();

        // 对于不同的类型，处理不同
        if (value instanceof Integer) {
            // Tag -5 marks a four-byte Integer.
            buffer.writeByte((byte) -5);
            int i = ((Integer) value).intValue();
            // Big-endian order, so 258 becomes 00 00 01 02.
            buffer.writeByte((byte) ((i & 0xFF000000) >> 24));
            buffer.writeByte((byte) ((i & 0x00FF0000) >> 16));
            buffer.writeByte((byte) ((i & 0x0000FF00) >> 8));
            buffer.writeByte((byte) ((i & 0x000000FF)));
            index += 1 + 4;
        } else if (value instanceof Boolean) {
            // Tag -4 marks a Boolean, stored as 1 or 0.
            buffer.writeByte((byte) -4);
            buffer.writeByte((byte) (((Boolean) value).booleanValue() ? 1 : 0));
            index += 1 + 1;
        } else {
            // Any value that is neither Integer nor Boolean must be a String, because this cast
            // throws ClassCastException for other types.
            String string = (String) value;
            try {
                byte[] bytes = string.getBytes(charsetName);
                int length = bytes.length;
                // The length byte shares its values with the tags. Lengths 251 and 252 cast to -5
                // and -4, so string values must stay at or below 250 bytes to decode as strings.
                buffer.writeByte((byte) length);
                buffer.writeBytes(bytes);
                index += 1 + length;
            } catch (UnsupportedEncodingException e) {
                return null;
            }
        }
        byte[] results = new byte[index];
        buffer.flip();
        buffer.readBytes(results);
        return results;
    }


    public static Map<String, Object> decodeMap(PacketBuffer buffer) {
        Map<String, Object> map = new HashMap<String, Object>();
        Map<String, Object> entryMap = null;
        // Merging each entry in turn means a repeated key keeps the value read last.
        while (null != (entryMap = decodeEntry(buffer))) {
            map.putAll(entryMap);
        }

        return map;
    }

    private static Map<String, Object> decodeEntry(PacketBuffer buffer) {

        // Running out of bytes ends the map just as the terminator does.
        if (null == buffer || !buffer.hasRemaining()) {
            return null;
        }
        Map<String, Object> map = new HashMap<String, Object>();



        // Read as unsigned, so key lengths range from 1 to 255, and 0 is the terminator.
        int keyLength = buffer.readByte() & 0xFF;
        if (keyLength == 0) {
            return null;
        } else {
            // A truncated key ends decoding quietly, and the entries already read are kept.
            if (buffer.remaining() < keyLength) {
                return null;
            }
            byte[] keyBytes = new byte[keyLength];

            for (int i = 0; i < keyLength; i++) {
                keyBytes[i] = buffer.readByte();
            }
            String key = null;
            try {
                key = new String(keyBytes, charsetName);
            } catch (UnsupportedEncodingException e) {
                return null;
            }

            // This byte is either a type tag (-5 or -4) or, for strings, the value's length.
            byte length =  buffer.readByte();
            Object value = null;
            switch (length) {
                case -5: {
                    value = buffer.readInt();
                    break;
                }
                case -4: {
                    value =  buffer.readByte() != 0;
                    break;
                }
                default:{
                    // Masked to unsigned so that lengths above 127 do not turn negative.
                    int valueLength = length & 0xFF;
                    if (buffer.remaining() < valueLength) {
                        return null;
                    }
                    byte[] valueBytes = new byte[valueLength];
                    for (int i = 0; i < valueLength; i++) {
                        valueBytes[i] = buffer.readByte();
                    }
                    try {
                        value = new String(valueBytes, charsetName);
                    } catch (UnsupportedEncodingException e) {
                        return null;
                    }
                    break;
                }
            }
            map.put(key, value);

            return map;
        }

    }

}
