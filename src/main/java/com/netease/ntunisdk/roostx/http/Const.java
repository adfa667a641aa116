/*
 * Holds the version string constant for the http package.
 */
package com.netease.ntunisdk.roostx.http;

public class Const {
    public static final String VERSION = "1.5.3.0";
}
