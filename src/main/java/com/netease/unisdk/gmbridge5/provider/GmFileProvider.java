package com.netease.unisdk.gmbridge5.provider;

import androidx.core.content.FileProvider;

/**
 * The GM page's own file provider (paths in xml/gm_provider_paths), for camera shots and uploads.
 */
public class GmFileProvider extends FileProvider {
}
