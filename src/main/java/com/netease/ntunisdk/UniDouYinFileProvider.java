package com.netease.ntunisdk;

import androidx.core.content.FileProvider;

/** The provider through which the TikTok app reads what SdkTikTok shares (<package>.unidouyin.fileprovider). */
public class UniDouYinFileProvider extends FileProvider {
}
