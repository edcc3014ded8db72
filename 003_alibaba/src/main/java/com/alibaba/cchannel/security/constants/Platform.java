/*
 * Maps the integer codes 0 to 2 to the Platform constants; from() reads a static map built once
 * when the class loads, so an unknown code returns null rather than throwing.
 */
package com.alibaba.cchannel.security.constants;

import java.util.HashMap;
import java.util.Map;

public enum Platform {

    ccp(0),
    taobao(1),
    aliyun(2),
	;

    private int code;
    private Platform(int code){
        this.code = code;
    }

    public int code(){
        return code;
    }

    private static Map<Integer,Platform> map = new HashMap<Integer, Platform>();

    public static Platform from(int code){
        return map.get(code);
    }

    static {
        for(Platform p : Platform.values()){
            map.put(p.code,p);
        }
    }
}
