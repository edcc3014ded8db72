/*
 * Maps the integer codes 0 and 1 to the two Dpa constants; from() looks a code up in a static map
 * filled once when the class loads, so any other code yields null.
 */
package com.alibaba.cchannel.security.constants;

import java.util.HashMap;
import java.util.Map;

public enum Dpa {

    blackbox(0),
    general(1),
    ;

    private int code;
    private Dpa(int code){
        this.code = code;
    }

    public int code(){
        return code;
    }

    private static Map<Integer,Dpa> map = new HashMap<Integer, Dpa>();

    public static Dpa from(int code){
        return map.get(code);
    }

    static {
        for(Dpa p : Dpa.values()){
            map.put(p.code,p);
        }
    }
}
