/*
 * Converts between org.json values, Java maps and lists, and Android Bundles. jsonToMap walks
 * nested objects and arrays recursively through the toMap/toList pair, so the result holds no
 * JSONObject or JSONArray. jsonStringToBundle parses a string and flattens each top-level value
 * into a Bundle entry. The other helpers copy maps and bundles or test whether text starts a JSON
 * object.
 */
package com.netease.advertSdk.base;

import android.os.Bundle;
import android.text.TextUtils;

import com.netease.ntunisdk.base.UniSdkUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class JsonUtils {
    public static final String TAG = "JsonUtils";

    public static Map<String, Object> jsonToMap(JSONObject json) throws JSONException {
        Map<String, Object> retMap = new HashMap<String, Object>();
        // A null or JSONObject.NULL argument gives an empty map.
        if(json != null && json != JSONObject.NULL) {
            retMap = toMap(json);
        }
        return retMap;
    }

    /**
     * Recursion with toList replaces every nested JSONObject with a HashMap and every JSONArray
     * with an ArrayList. Scalars and JSONObject.NULL are kept unchanged.
     */
    private static Map<String, Object> toMap(JSONObject object) throws JSONException {
        Map<String, Object> map = new HashMap<String, Object>();
        Iterator<String> keysItr = object.keys();
        while(keysItr.hasNext()) {
            String key = keysItr.next();
            Object value = object.get(key);

            if(value instanceof JSONArray) {
                value = toList((JSONArray) value);
            }

            else if(value instanceof JSONObject) {
                value = toMap((JSONObject) value);
            }
            map.put(key, value);
        }
        return map;
    }

    private static List<Object> toList(JSONArray array) throws JSONException {
        List<Object> list = new ArrayList<Object>();
        for(int i = 0; i < array.length(); i++) {
            Object value = array.get(i);
            if(value instanceof JSONArray) {
                value = toList((JSONArray) value);
            }

            else if(value instanceof JSONObject) {
                value = toMap((JSONObject) value);
            }
            list.add(value);
        }
        return list;
    }

    /**
     * Only String and JSONObject values survive, the latter serialized to text. Numbers, booleans,
     * lists, and the HashMaps that jsonToMap produces for nested objects are left out of the
     * result.
     */
    public static Map<String, String> obj2str(Map<String, Object> obj) {
        Map<String, String> map = new HashMap<String, String>();

        if (obj == null) {
            return map;
        }

        for (Map.Entry<String, Object> e: obj.entrySet()) {
            try {
                if (e.getValue() instanceof String) {
                    map.put(e.getKey(), (String) e.getValue());

                } else if(e.getValue() instanceof JSONObject) {
                    JSONObject json = (JSONObject) (e.getValue());
                    UniSdkUtils.d(TAG, "json value:" + json.toString());
                    map.put(e.getKey(), json.toString());
                }
            } catch (ClassCastException excep) {
                excep.printStackTrace();
            }
        }
        return map;
    }



    /**
     * Returns null when the text is not a valid JSON object; otherwise returns a Bundle, possibly
     * partial if flattening stops partway.
     */
    public static Bundle jsonStringToBundle(String str){
        Bundle data=null;
        try {
            JSONObject param=toJsonObject(str);
            data=jsonToBundle(param);
        } catch (JSONException e) {
            data=null;
        }
        return data;
    }

    private static JSONObject toJsonObject(String json) throws JSONException {
        return new JSONObject(json);
    }

    /**
     * Each value goes to the Bundle put that matches its boxed type. Nested objects become their
     * JSON text, and arrays become String arrays of each element's toString. Any other type, such
     * as JSONObject.NULL, is stored through String.valueOf.
     */
    private static Bundle jsonToBundle(JSONObject jobj) throws JSONException {
        Bundle bundle = new Bundle();
        try{
            for(Iterator<String> iter = jobj.keys(); iter.hasNext();) {
                String key = iter.next();
                Object value = jobj.opt(key);
                if(value == null) continue;
                if(value instanceof String) {
                    bundle.putString(key, (String) value);
                }else if(value instanceof Integer) {
                    bundle.putInt(key, (Integer) value);
                } else if(value instanceof Long) {
                    bundle.putLong(key, (Long) value);
                } else if(value instanceof Boolean) {
                    bundle.putBoolean(key, (Boolean) value);
                } else if(value instanceof Double) {
                    bundle.putDouble(key, (Double) value);
                } else if(value instanceof Float) {
                    bundle.putFloat(key, (Float) value);
                } else if(value instanceof JSONObject) {
                    bundle.putString(key, value.toString());
                } else if(value instanceof JSONArray) {
                    JSONArray jarr = (JSONArray) value;
                    String []strs = new String[jarr.length()];
                    for(int i = 0; i != jarr.length(); ++ i) {
                        Object o = jarr.opt(i);
                        // An element that opt reports as null becomes "", which keeps every array
                        // position filled.
                        if(o != null) strs[i] = o.toString();
                        else strs[i] = "";
                    }
                    bundle.putStringArray(key, strs);
                }else{
                    bundle.putString(key, String.valueOf(value));
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return bundle;
    }

    /**
     * A shallow copy: a null bundle gives an empty map, and nested Bundles or arrays are shared
     * rather than converted.
     */
    public static Map<String,Object> bundle2Map(Bundle bundle) {
        Map<String,Object> map = new HashMap<>();
        if (bundle != null) {
            for (String key : bundle.keySet()) {
                map.put(key,bundle.get(key));
            }
        }
        return map;
    }

    public static boolean isJson(String data){
        try {
            // Text with leading whitespace or starting with "[" returns false without parsing.
            // Only the first value is read, so "{}x" counts as JSON.
            if(!TextUtils.isEmpty(data)&&data.startsWith("{")){
                Object obj = new JSONTokener(data).nextValue();
                if (obj instanceof JSONObject    ||   obj instanceof JSONArray)
                    return true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return false;
    }
}
