/*
 * Converts org.json values into plain Java collections, recursively turning objects into HashMaps
 * and arrays into ArrayLists, with JSONObject.NULL mapped to Java null. toJson goes the other way
 * for a single map.
 */
package com.taldetor.android.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class JsonUtils { 
	
	public static HashMap toMapWithThrows(JSONObject jsonObject) throws JSONException {
		return toMap(jsonObject);
	}
	
	public static JSONObject toJson(HashMap map) {
		return new JSONObject(map);
	}

	private static HashMap toMap(JSONObject jsonObject) throws JSONException { 
		HashMap map = new HashMap();
		Iterator keys = jsonObject.keys(); 
		while (keys.hasNext()) { 
			String key = (String) keys.next(); 
			map.put(key, toMapOrList(jsonObject.opt(key))); 
		} 
		
		return map; 
	}

	private static ArrayList toList(JSONArray jsonArray) throws JSONException { 
		ArrayList list = new ArrayList(); 
		for (int i = 0; i < jsonArray.length(); i++) { 
			list.add(toMapOrList(jsonArray.opt(i))); 
		} 
		
		return list; 
	}

	/**
	 * Handles one value. For example, {"a":[1,null]} becomes a map from a to the list [1, null],
	 * while strings, numbers and booleans pass through unchanged.
	 */
	private static Object toMapOrList(Object obj) throws JSONException { 
		if (JSONObject.NULL.equals(obj)) 
			return null; 
		
		if (obj instanceof JSONArray) 
			return toList((JSONArray) obj); 
		
		if (obj instanceof JSONObject) 
			return toMap((JSONObject) obj); 
		
		return obj; 
	}
}
