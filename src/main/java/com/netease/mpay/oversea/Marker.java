/*
 * Empty interface with no members, used only as a type to implement.
 */
package com.netease.mpay.oversea;

public interface Marker {}
