package com.netease.unisdk.gmbridge5.activity;

/**
 * The GM page on Android 8.0 for an app targeting 8.1 or later, where a translucent activity may
 * not fix its orientation: declared without a fixed orientation, and onCreate leaves it alone.
 */
public class GMWebviewActivityEx extends GMWebviewActivity {
}
