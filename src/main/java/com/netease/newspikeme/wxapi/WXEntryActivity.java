/*
 * Declares the WeChat callback activity, inheriting all behaviour from WeChatEntryActivity.
 */
package com.netease.newspikeme.wxapi;

import com.netease.mpay.oversea.thirdapi.WeChatEntryActivity;

public class WXEntryActivity extends WeChatEntryActivity { }
