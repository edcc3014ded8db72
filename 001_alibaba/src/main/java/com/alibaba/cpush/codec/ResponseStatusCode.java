/*
 * Maps the numeric response codes 1 to 5 to named constants, using a static lookup table built
 * once from values().
 */
package com.alibaba.cpush.codec;

import java.util.HashMap;
import java.util.Map;

public enum ResponseStatusCode {
    /**
     * 1 成功返回
     */
    success(1),
    /**
     * 2 服务找不到
     */
    service_notfound(2),
    /**
     * 3 服务暂不可用
     */
    service_unavailable(3),
    /**
     * 4 服务响应超时
     */
    service_timeout(4),
    /**
     * 5 无效的sid
     */
    service_invalid_sid(5);

    static private Map<Integer, ResponseStatusCode> map = new HashMap<>();

    static {
        for (ResponseStatusCode statusCode : ResponseStatusCode.values()) {
            map.put(statusCode.code, statusCode);
        }
    }

    ResponseStatusCode(int code) {
        this.code = code;
    }

    private int code;

    public final int code() {
        return code;
    }

    /**
     * Returns null for any code outside 1 to 5, such as 0, because the map lookup simply misses.
     */
    public static ResponseStatusCode from(int code) {
        return map.get(code);
    }
}
