package com.netease.unisdk.gmbridge5.activity;

/**
 * The GM page with the translucent theme (GmSettings.THEME_TRANSLUCENT), declared with that theme.
 */
public class GMWebviewActivityEx2 extends GMWebviewActivity {
}
