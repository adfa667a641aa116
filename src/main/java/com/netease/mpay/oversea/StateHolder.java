/*
 * Mutable holder that pairs an EndpointPair state with an enabled flag, which is on by default.
 */
package com.netease.mpay.oversea;

public class StateHolder {
	public EndpointPair state = new EndpointPair();
	public boolean enabled = true;
}
