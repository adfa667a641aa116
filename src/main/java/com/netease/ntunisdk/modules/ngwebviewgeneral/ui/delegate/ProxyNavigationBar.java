/*
 * Switches a floating window between a maximized state and its earlier bounds through a Host that
 * owns the layout params, the saved bounds and a ready flag. enterMaximize must run first: it
 * saves the bounds and sets the flag. restore acts only while the flag is set and clears it at the
 * end, so one maximize allows one restore.
 */
package com.netease.ntunisdk.modules.ngwebviewgeneral.ui.delegate;

import android.view.WindowManager;

import com.netease.ntunisdk.modules.ngwebviewgeneral.log.NgWebviewLog;

/**
 * 顶部导航栏相关操作：最大化 / 还原。
 * <p>通过 Host 接口读写 restore 参数、rootLayout 与控件。
 */
public class ProxyNavigationBar {

    private static final String TAG = "ProxyNavigationBar";

    public interface Host {
        WindowManager.LayoutParams getRootLayoutParams();

        int getRestoreX();
        int getRestoreY();
        int getRestoreWidth();
        int getRestoreHeight();

        boolean isReadyToRestore();
        void setReadyToRestore(boolean v);

        void setRestoreBounds(int x, int y, int w, int h);
        void setDraggableFullScreen(boolean fullScreen);

        void updateSizeAndLocation(String sizeStr, String locationStr);
        void updateNavigationSizeAndLocation(int w, int h);
        void showTopNavigationBar();
        void hideAllBlackBorder();
    }

    private final Host host;

    public ProxyNavigationBar(Host host) {
        this.host = host;
    }

    public void enterMaximize() {
        WindowManager.LayoutParams rootLayoutParams = host.getRootLayoutParams();
        // Without layout params there is nothing to save, so the window stays as it is and the
        // ready flag is untouched.
        if (rootLayoutParams == null) {
            NgWebviewLog.w(TAG, "enterMaximize skipped, root layout params is null");
            return;
        }
        // Bounds are saved before the size changes; otherwise restore would return to the
        // maximized size.
        host.setRestoreBounds(
                rootLayoutParams.x,
                rootLayoutParams.y,
                rootLayoutParams.width,
                rootLayoutParams.height
        );

        host.setDraggableFullScreen(true);
        host.setReadyToRestore(true);
        host.updateSizeAndLocation("0,0", "9999,9999");
    }

    public void restore() {
        if (!host.isReadyToRestore()) {
            NgWebviewLog.d(TAG, "restore skipped, not ready to restore");
            return;
        }

        host.setDraggableFullScreen(false);

        int x = host.getRestoreX();
        int y = host.getRestoreY();
        int w = host.getRestoreWidth();
        int h = host.getRestoreHeight();

        // The saved x,y go in the first string and width,height in the second. The navigation bar
        // is then resized to the same width and height.
        host.updateSizeAndLocation(x + "," + y, w + "," + h);
        host.updateNavigationSizeAndLocation(w, h);
        host.showTopNavigationBar();
        host.hideAllBlackBorder();
        // Clearing the flag last makes a repeated restore a logged no-op.
        host.setReadyToRestore(false);
        NgWebviewLog.d(TAG, "restored to x=" + x + ", y=" + y + ", w=" + w + ", h=" + h);
    }
}
