package com.netease.ntunisdk.ngplugin.utils;

import com.netease.ntunisdk.ngplugin.common.PluginLogger;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Reflection helpers that only look at members declared directly on the given class, not inherited
 * ones. Lookup and access errors are logged and swallowed.
 */
public class ReflectUtil {
	 private static final String TAG = "ReflectUtil";

	/**
	 * 没有参数的反射方法获取
	 *
	 * @param c          反射的类
	 * @param o          反射的对象
	 * @param methodName 方法名称
	 * @return 方法值
	 */
	public static Object invokeMethod(Class c, Object o, String methodName) {
		// Passing null parameter types selects the declared no-argument method.
		return invokeMethod(c, o, methodName, null, (Object[]) null);
	}

	/**
	 * 有参数的反射方法获取
	 *
	 * @param c          反射的类
	 * @param o          反射的对象
	 * @param methodName 方法名称
	 * @param parTypes   参数类型
	 * @param pars       参数
	 * @return 方法值
	 */
	public static Object invokeMethod(Class c, Object o, String methodName, Class[] parTypes, Object... pars) {
		Object obj = null;
		try {
			// getDeclaredMethod ignores superclass methods, so c must be the exact declaring
			// class. Pass null as o for a static method.
			Method method = c.getDeclaredMethod(methodName, parTypes);
			method.setAccessible(true);
			// A null result can mean the method returned null, returns void, or failed. Runtime
			// exceptions such as a wrong argument type are not caught and propagate to the caller.
			obj = method.invoke(o, pars);
		} catch (NoSuchMethodException ex) {
			PluginLogger.e(TAG, "invoke  <" + methodName + "> " + "NoSuchMethodException  :" + ex.getMessage());
		} catch (IllegalAccessException ex) {
			PluginLogger.e(TAG, "invoke  <" + methodName + ">  " + "IllegalAccessException : " + ex.getMessage());
		} catch (InvocationTargetException ex) {
			PluginLogger.e(TAG, "invoke  <" + methodName + ">  " + "InvocationTargetException : " + ex.getMessage());
		}
		return obj;
	}

	/**
	 * 获取属性值
	 *
	 * @param c         Class
	 * @param o         反射对象
	 * @param fieldName 属性名称
	 * @return 属性
	 */
	public static Object getField(Class c, Object o, String fieldName) {
		Object obj = null;
		try {
			Field object = c.getDeclaredField(fieldName);
			object.setAccessible(true);
			// A null result is ambiguous between a null field value and a failed lookup. Passing a
			// wrong-type object for an instance field throws an IllegalArgumentException that is
			// not caught.
			obj = object.get(o);
		} catch (NoSuchFieldException e) {
			PluginLogger.e(TAG, "getField  <" + fieldName + "> " + "NoSuchFieldException  :" + e.getMessage());
		} catch (IllegalAccessException e) {
			PluginLogger.e(TAG, "getField  <" + fieldName + "> " + "IllegalAccessException : " + e.getMessage());
		}
		return obj;
	}

	/**
	 * 设置值
	 *
	 * @param c         反射的类
	 * @param o         反射的对象
	 * @param fieldName 属性名称
	 * @param value     值
	 */
	public static void setField(Class c, Object o, String fieldName, Object value) {
		try {
			Field field = c.getDeclaredField(fieldName);
			field.setAccessible(true);
			// Setting a final field may fail with IllegalAccessException even after setAccessible.
			// That failure is only logged, so callers get no signal.
			field.set(o, value);
		} catch (NoSuchFieldException ex) {
			PluginLogger.e(TAG, c.getName() + " NoSuchFieldException  :" + ex.getMessage());
		} catch (IllegalAccessException ex) {
			PluginLogger.e(TAG, c.getName() + "  IllegalAccessException : " + ex.getMessage());
		}
	}
}
