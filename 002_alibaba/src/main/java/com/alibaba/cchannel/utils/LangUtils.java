package com.alibaba.cchannel.utils;

public class LangUtils {
	
	public static Integer getInteger(String s) {
		if(s == null || s.trim().equals("")) {
			return null;
		}
		
		Integer time = null;
		try {
			time = Integer.valueOf(s);
		} catch (Exception e) {
		}
		return time;
	}
	
}
