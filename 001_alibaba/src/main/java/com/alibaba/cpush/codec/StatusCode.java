/*
 * Names the connection and attach result codes 0 to 10, which the ack packets write as one byte
 * and read back through from.
 */
package com.alibaba.cpush.codec;

import java.util.HashMap;
import java.util.Map;

public enum StatusCode {
    success(0),
    reject_version_mismatch(1),
    reject_identity_invalid(2),
    reject_ca_expired(3),
    reject_invalid_token(4),
    reject_untrust_data(5),
    reject_token_expired(6),
    reject_unknow_error(7),
    reject_illega_packageName(8),
    reject_rpc_invoke_fail(9),


    /**
     * 无效的sid
     */
    reject_invalid_sid(10)
    ;

    private int code;

    StatusCode(int code) {
        this.code = code;
    }

    static private Map<Integer,StatusCode> map = new HashMap<>();

    static{
        for(StatusCode statusCode:StatusCode.values()){
            map.put(statusCode.code, statusCode);
        }
    }

    public final int code() {
        return code;
    }

    /**
     * A plain map lookup, so 11 or a negative byte returns null rather than throwing.
     */
    public static StatusCode from(int code) {
        return map.get(code);
    }
}
