/*
 * Throws ClassCastException for any non-null argument and returns quietly for null.
 */
package com.netease.mpay.oversea;

public abstract class ObjectChecks {

	public static void assertNull(Object o) {
		if (o != null) {
			throw new ClassCastException();
		}
	}
}
