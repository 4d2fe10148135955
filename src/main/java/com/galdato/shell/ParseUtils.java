/*
 * Lenient parsing helpers: number parsers that return a caller default instead of throwing, and a
 * reader for key=value text whose map feeds the props getters.
 */
package com.galdato.shell;

import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeMap;

public class ParseUtils {
	
	static public float parseFloat(String s, float default_value) {
		if (s == null)
			return default_value;
		try {
			return Float.parseFloat(s);
		}
		catch (NumberFormatException ignored) {
		}
		return default_value;		
	}

	/**
	 * Integer.parseInt does not trim, so " 5" and "12abc" both yield default_value, as does null.
	 */
	static public int parseInt(String s, int default_value) {
		if (s == null)
			return default_value;
		try {
			return Integer.parseInt(s);
		}
		catch (NumberFormatException ignored) {
		}
		return default_value;		
	}

	static public long parseLong(String s, long default_value) {
		if (s == null)
			return default_value;
		try {
			return Long.parseLong(s);
		}
		catch (NumberFormatException ignored) {
		}
		return default_value;		
	}

	public static Map<String, String> parseProps(String content) {
		Map<String, String> mapProps = new TreeMap<String, String>();
		StringTokenizer st = new StringTokenizer(content,"\n");
		while (st.hasMoreTokens()) { 
			String line = st.nextToken().trim();
			int posEq=line.indexOf('=');
			// An empty line has no '=', so the indexOf test short-circuits before charAt(0) is
			// reached; lines starting with # are comments.
			if ((posEq==-1) || (line.charAt(0)=='#'))
				continue;
			String key = line.substring(0,posEq).trim();
			if (key.isEmpty())
				continue;
			// Only the first '=' splits, so "a = b=c" gives key "a" and value "b=c"; a repeated
			// key keeps its last value, and the TreeMap keeps keys sorted.
			mapProps.put(key, line.substring(posEq+1).trim());
	    }
		return mapProps;
	}

	static public int propsGetInt(Map<String,String> props, String key, int default_value) {
		String s = props.get(key);
		return parseInt(s, default_value);		
	}

	static public String propsGetString(Map<String,String> props, String key, String default_value) {
		String s = props.get(key);
		if (s == null)
			return default_value;
		else
			return s;
	}

}
