/*
 * Packs a network type and a carrier code into one byte, with the type in the high four bits and
 * the carrier in the low four. fromByte unpacks the byte through each enum's map from code to
 * constant. Example: WIFI (2) with CHINA_MOBILE (2) gives 0x22, and fromByte(0x22) returns the
 * same pair.
 */
package com.alibaba.cpush.codec.support;

import java.util.HashMap;
import java.util.Map;

public class NetworkInfo {

    public NetworkSP networkSP;
    public NetworkType networkType;

    public NetworkInfo(NetworkSP networkSP, NetworkType networkType) {

        this.networkSP = networkSP;
        this.networkType = networkType;
    }

    public byte toByte() {

        // Shifting by four leaves the low four bits free for carrier codes 0 to 15. For example,
        // G4 (5) with CHINA_TELECOM (4) gives 0x54.
        byte network = (byte) (networkType.code() << 4);
        network |= networkSP.code();
        return network;
    }

    public static NetworkInfo fromByte(byte value) {

        // from returns null for a nibble that has no matching code, such as 0, so either field of
        // the result may be null.
        return new NetworkInfo(NetworkSP.from(value & 0x0f), NetworkType.from(value >> 4));
    }

    public enum NetworkSP {
        UNKNOWN(1),
        CHINA_MOBILE(2),
        CHINA_UNICOM(3),
        CHINA_TELECOM(4);

        /**
         * Filled once by the static block after all constants exist, so from can look up a
         * constant by its code.
         */
        private static Map<Integer, NetworkSP> map = new HashMap<>();

        static {
            for (NetworkSP p : NetworkSP.values()) {
                map.put(p.code(), p);
            }
        }

        private int code;

        NetworkSP(int code) {
            this.code = code;
        }

        public static NetworkSP from(int code) {
            return map.get(code);
        }

        public int code() {
            return code;
        }
    }

    public enum NetworkType {
        UNKNOWN(1),
        WIFI(2),
        G2(3),
        G3(4),
        G4(5);


        private static Map<Integer, NetworkType> map = new HashMap<>();

        static {
            for (NetworkType p : NetworkType.values()) {
                map.put(p.code(), p);
            }
        }

        private int code;

        NetworkType(int code) {
            this.code = code;
        }

        public static NetworkType from(int code) {
            return map.get(code);
        }

        public int code() {
            return code;
        }
    }


}
