/*
 * Parses decimal text to an Integer, returning null for null, blank, space-padded or unparseable
 * input.
 */
package com.alibaba.cchannel.utils;

public class LangUtils {
	
	public static Integer getInteger(String s) {
		if(s == null || s.trim().equals("")) {
			return null;
		}
		
		Integer value = null;
		try {
			value = Integer.valueOf(s);
		} catch (Exception e) {
		}
		return value;
	}
	
}
