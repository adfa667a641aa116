package com.netease.mcount.net;

/**
 * Name / value pair.
 */
public interface NameValuePair {
	/**
	 * May return null; a pair built with a null value hands it back unchanged.
	 */
	String getValue();
	/**
	 * Callers cast list elements to this type when building query strings.
	 */
	String getName();
}
