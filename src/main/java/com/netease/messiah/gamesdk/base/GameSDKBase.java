/*
 * Base class for channel SDK adapters that holds a channel name, an initialized flag, a
 * process-wide Activity and a shared event callback. It exposes annotated methods to string-based
 * calls: callFunc finds a method of the runtime class by name and requires a DeclareFunc
 * annotation whose names match the method's arity. It then pulls those values from a JSON object
 * and invokes the method. Each reply is a JSON string built by makeResult or makeError, and
 * asynchronous events go out through onGameSDKCallback to the static callback.
 */
package com.netease.messiah.gamesdk.base;

import android.app.Activity;
import android.util.Log;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.json.JSONException;
import org.json.JSONObject;

public class GameSDKBase {

    protected static final String TAG = "Messiah GameSDK";

    /**
     * The callback is static, so one registration serves every channel instance, and a later call
     * replaces the earlier one.
     */
    public static final void setCallback(Callback callback) {
        Log.d(TAG, "setCallback");
        m_gamesdk_callback = callback;
    }

    public interface Callback {
        /**
         * The callback after a gamesdk event returned
         *
         * @param jsonstr Json string of the event
         */
        void onCallback(String channel, String jsonstr);
    }

    protected static Callback m_gamesdk_callback;

    protected boolean m_gamesdk_is_init = false;
    protected String m_gamesdk_channel = "base";
    /**
     * Static and set only by the Activity constructor, so instances built from a channel name
     * share whichever Activity was passed last.
     */
    protected static Activity m_activity;

    public GameSDKBase(Activity activity) {
        // Field initializers have already run, so this logs "base"; this constructor leaves the
        // channel unchanged.
        Log.d(TAG, "constructor of " + m_gamesdk_channel);
        m_activity = activity;
    }

    public GameSDKBase(String subChannel) {
        Log.d(TAG, "constructor of " + subChannel);
        m_gamesdk_channel = subChannel;
    }

    /**
     * The base version only reports the current flag and never sets it, so callFunc rejects every
     * call until m_gamesdk_is_init becomes true.
     */
    public boolean initialize(String params) {
        Log.d(TAG, "initialize with " + params);
        return m_gamesdk_is_init;
    }

    public final boolean isInitialized() {
        Log.d(TAG, "isInitialized");
        return m_gamesdk_is_init;
    }

    public final String getChannel() {
        Log.d(TAG, "getChannel");
        return m_gamesdk_channel;
    }

    public String callFunc(String func, String parameters) {
        Log.d(TAG, "callFunc " + func + " with " + parameters);

        if (!m_gamesdk_is_init) {
            return makeError("Not initialized");
        }

        // getDeclaredMethods returns only methods declared on the concrete class, private ones
        // included but not inherited ones; overloads sharing a name are tried in turn.
        Method[] methods = getClass().getDeclaredMethods();
        for (Method method : methods) {
            if (method.getName().equals(func)) {
                // It looks like a function.
                final DeclareFunc anno = method.getAnnotation(DeclareFunc.class);
                if (anno != null) {
                    final String[] pNameList = anno.parameters();
                    if (method.getParameterTypes().length == pNameList.length) {
                        final Object[] pValueList = new Object[pNameList.length];
                        try {
                            if (pNameList.length > 0) {
                                final JSONObject json = _parseJSON(parameters);
                                // The JSON needs exactly as many keys as declared names; for
                                // example, parameters {"uid","token"} needs a two-key object, and
                                // json.get throws JSONException if either key is missing.
                                if (json.length() != pNameList.length) {
                                    return makeError("Parameter's length mismatched");
                                }
                                for (int i = 0; i < pNameList.length; ++i) {
                                    pValueList[i] = json.get(pNameList[i]);
                                }
                            }
                            // Needed so that private annotated methods can be invoked.
                            method.setAccessible(true);
                            final Class<?> retType = method.getReturnType();
                            // Void methods reply with only channel and func, and other methods add
                            // their return value under "result".
                            if (retType == void.class) {
                                method.invoke(this, pValueList);
                                return makeResult(func);
                            } else {
                                return makeResult(func, method.invoke(this, pValueList));
                            }
                        } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
                            // Reflection failures are only logged and the search goes on, so such
                            // a call ends with "Unknown function".
                            Log.d(TAG, "Illegal access", e);
                        } catch (JSONException e) {
                            return makeError(e.getClass().getName());
                        }
                    }
                }
            }
        }

        return makeError("Unknown function");
    }

    public void onDestroy() {
        Log.d(TAG, "onDestroy");
    }

    /**
     * Send gamesdk event through the registered callback
     */
    protected final void onGameSDKCallback(String message) {
        Log.d(TAG, "onGameSDKCallback");
        if (null != m_gamesdk_callback) {
            m_gamesdk_callback.onCallback(m_gamesdk_channel, message);
        }
    }

    /**
     * 成功返回，断言value一定是null或者JSONObject能直接集成的object
     */
    protected final String makeResult(String func) {
        try {
            return _makeJSON(func).toString();
        } catch (JSONException e) {
            return makeError(e.getClass().getName());
        }
    }

    /**
     * 成功返回，断言value一定是JSONObject能直接集成的object
     */
    protected final String makeResult(String func, Object value) {
        try {
            JSONObject json = _makeJSON(func);
            // A null func marks an error. For channel "base", makeError("Not initialized") gives
            // {"channel":"base","error":"Not initialized"}, with no func key because putting null
            // removes it. makeResult("login", 1) gives
            // {"channel":"base","func":"login","result":1}.
            json.put(func != null ? "result" : "error", value == null ? JSONObject.NULL : value);
            return json.toString();
        } catch (JSONException e) {
            return makeError(e.getClass().getName());
        }
    }

    protected final String makeError(Object value) {
        return makeResult(null, value);
    }

    protected final JSONObject _makeJSON(String func) throws JSONException {
        final JSONObject json = new JSONObject();
        json.put("channel", m_gamesdk_channel);
        json.put("func", func);
        return json;
    }

    protected final JSONObject _parseJSON(String params) throws JSONException {
        return new JSONObject(params);
    }

    /**
     * Runtime retention lets callFunc's getAnnotation see it; parameters lists the JSON keys in
     * the order of the method's parameters.
     */
    @Target(ElementType.METHOD)
    @Retention(RetentionPolicy.RUNTIME)
    public @interface DeclareFunc {
        String[] parameters() default {};
    }
}
