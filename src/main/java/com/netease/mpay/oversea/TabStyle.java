/*
 * Decides whether a tab is shown and how its background is drawn for an entrance item. It uses
 * either a packaged drawable named by this key followed by the item's key, or a state drawable
 * built at runtime from the item's three icon names.
 */
package com.netease.mpay.oversea;

import android.graphics.drawable.StateListDrawable;
import android.view.View;

public class TabStyle {

  public final String key;
  boolean dynamic = false;
  public boolean enabled;
  public int backgroundRes = -1;
  String drawableName;
  String drawableSelected;
  String drawableExtra;

  public TabStyle(String key, EntranceItem entranceItem) {
    this.key = key;
    this.enabled = resolveStyle(entranceItem);
    this.drawableName = entranceItem.icon;
    this.drawableSelected = entranceItem.iconPressed;
    this.drawableExtra = entranceItem.iconDisabled;
  }

  /**
   * The return value becomes enabled. A found drawable wins. Otherwise forceShow, or a skin that
   * is not applied, selects the runtime icons, and an applied skin without forceShow returns
   * false. A null item key also returns false.
   */
  private boolean resolveStyle(EntranceItem entranceItem) {
    if (entranceItem == null || entranceItem.key == null) {
      return false;
    }

    String styleKey = this.key + entranceItem.key;
    boolean isApplied = PluginHelper.isSkinApplied();
    int drawableId = PluginHelper.getResourceIdByType(styleKey, "drawable");
    if (drawableId != 0) {
      this.backgroundRes = drawableId;
      this.dynamic = false;
      return true;
    }
    if (entranceItem.forceShow) {
      this.dynamic = true;
      return true;
    }
    if (isApplied) {
      return false;
    }
    this.dynamic = true;
    return true;
  }

  public void applyBackground(View tab, int tabWidth, int tabHeight) {
    // If the runtime icons cannot be loaded, a bundled dynamic-tab drawable is used instead.
    if (dynamic) {
      StateListDrawable background = UiUtils.loadStateDrawable(tab.getContext(), drawableName, drawableSelected, drawableExtra, tabHeight, tabWidth);
      if (background != null) {
        tab.setBackground(background);
      } else {
        tab.setBackgroundResource(PluginHelper.getResourceId(R.drawable.netease_mpay_oversea__usercenter_tab_dynamic));
      }
    } else {
      tab.setBackgroundResource(backgroundRes);
    }
  }
}
