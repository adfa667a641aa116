/*
 * Abstract HTTPCallback that adds a responseCode field, starting at -1, and a throwable field.
 */
package com.netease.ntunisdk.evonet;

public abstract class HTTPCallbackExt implements HTTPCallback {
     public int responseCode=-1;
     public Throwable throwable;
}
