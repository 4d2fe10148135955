package com.galdato.stbapi.enums;

import java.lang.reflect.Method;
import java.util.Map;

public class DuneJSEnums {
	/**
	 * Puts each value's string form into dst, mapped to the result of its getCode() method.
	 */
	public static<T> void fill_map( T[] values, Map<String, Integer> dst ) {
		T value;
		try {
			// getCode is found through values[0], so an empty array throws. Any exception is only
			// printed, leaving dst partly filled.
			Method getCode = values[0].getClass().getMethod("getCode");
			for(int i=0, l=values.length; i<l; i++) {
				value = values[i];
				Integer code = (Integer) getCode.invoke(value);
				dst.put("" + value, code);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}
}
