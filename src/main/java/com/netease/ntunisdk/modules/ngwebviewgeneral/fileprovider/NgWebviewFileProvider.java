package com.netease.ntunisdk.modules.ngwebviewgeneral.fileprovider;

import androidx.core.content.FileProvider;

/**
 * The web view's own file provider (authority &lt;package&gt;.ngwebview.fileprovider, paths in
 * xml/ngwebview_file_paths), apart from the app's.
 */
public class NgWebviewFileProvider extends FileProvider {
}
