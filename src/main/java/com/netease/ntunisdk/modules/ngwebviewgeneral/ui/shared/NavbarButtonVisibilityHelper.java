/*
 * Lays out a row or column of navbar ImageViews inside a RelativeLayout so that only the visible
 * ones take space, packed from one edge in priority order. Each visible button first has its old
 * edge and neighbour rules for the chosen axis cleared. It is then either pinned to the parent
 * edge with the first margin or placed after the previous visible button with the gap. Hidden
 * buttons are set GONE and skipped. The GroupLayout value picks the edge, the relation rules and
 * the margin side in every helper, so all helpers must handle the same four cases.
 */
package com.netease.ntunisdk.modules.ngwebviewgeneral.ui.shared;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.netease.ntunisdk.modules.ngwebviewgeneral.log.NgWebviewLog;

import java.util.List;

/**
 * 顶部栏按钮可见性控制辅助工具
 */
public final class NavbarButtonVisibilityHelper {

    private static final String TAG = "NavbarBtnVisibility";

    private NavbarButtonVisibilityHelper() {}

    /** 顶部栏按钮组的布局方向，编码了（topBar位置 × 自然锚定边）两维信息 */
    public enum GroupLayout {
        /** topBar 在左侧，按钮组从左边开始排列（锚定 START，起始边为左） */
        HORIZONTAL_START,
        /** topBar 在右侧，按钮组从右边开始排列（锚定 END，起始边为右） */
        HORIZONTAL_END,
        /** topBar 在顶部，按钮组从顶部开始垂直排列（锚定 TOP） */
        VERTICAL_START,
        /** topBar 在底部，按钮组从底部开始垂直排列（锚定 BOTTOM） */
        VERTICAL_END
    }

    /**
     * 对一组 ImageView 按优先级列表重新排列位置
     * <p>调用前所有相关 RelativeLayout.LayoutParams 已初始化（含基础对齐规则）
     * @param ivList  按优先级排序的 ImageView 列表（高优先级在锚点端）
     * @param visible 与 ivList 下标对应的显示标记
     * @param group   按钮组的布局方向，编码 topBar 位置与自然锚定边
     * @param firstMarginPx 第一个按钮前的锚点间距（px）
     * @param gapPx         相邻按钮间距（px）
     */
    public static void applyGroup(List<ImageView> ivList, boolean[] visible,
            GroupLayout group, int firstMarginPx, int gapPx) {
        if (ivList == null || visible == null || group == null) {
            NgWebviewLog.w(TAG, "applyGroup skipped, null args");
            return;
        }
        // Only indexes present in both the list and the flag array are processed; extra entries in
        // the longer one are left untouched.
        int count = Math.min(ivList.size(), visible.length);
        if (count == 0) return;

        boolean isFirstVisible = true;
        ImageView prevVisible = null;

        for (int i = 0; i < count; i++) {
            ImageView iv = ivList.get(i);
            if (iv == null) {
                NgWebviewLog.w(TAG, "applyGroup button[" + i + "] is null, skipped");
                continue;
            }
            // A hidden button never becomes prevVisible, so the next visible one chains to the
            // last visible button. Example with HORIZONTAL_END and flags [true, false, true]:
            // button 0 aligns to the parent's right with firstMarginPx, button 1 is GONE, and
            // button 2 goes LEFT_OF button 0 with gapPx.
            if (!visible[i]) {
                iv.setVisibility(View.GONE);
                continue;
            }

            RelativeLayout.LayoutParams lp = ensureRelativeLayoutParams(iv);
            if (lp == null) {
                // A button without RelativeLayout params is only made visible, yet it still counts
                // as the previous visible button, so the next one is placed relative to its id.
                NgWebviewLog.w(TAG, "applyGroup button[" + i + "] layout params not RelativeLayout, visibility only");
                iv.setVisibility(View.VISIBLE);
                prevVisible = iv;
                isFirstVisible = false;
                continue;
            }

            // Rules from an earlier call are cleared first, so a button that moves from anchor to
            // follower, or gets a different neighbour, keeps no stale rule.
            clearAnchorRules(lp, group);

            if (isFirstVisible) {
                // 最高优先级可见按钮：贴紧锚点边
                addAnchorRule(lp, group);
                setLeadingMargin(lp, group, firstMarginPx);
                isFirstVisible = false;
            } else if (prevVisible != null) {
                // 后续可见按钮：紧跟前一个可见按钮
                addRelativeRule(lp, group, prevVisible.getId());
                setLeadingMargin(lp, group, gapPx);
            } else {
                // 理论上不可达，兜底处理
                addAnchorRule(lp, group);
                setLeadingMargin(lp, group, firstMarginPx);
                isFirstVisible = false;
            }

            // Setting the params back makes the view request a new layout with the changed rules.
            iv.setLayoutParams(lp);
            iv.setVisibility(View.VISIBLE);
            prevVisible = iv;
        }
    }

    // ----------- 内部工具方法 -----------

    private static RelativeLayout.LayoutParams ensureRelativeLayoutParams(View v) {
        return v.getLayoutParams() instanceof RelativeLayout.LayoutParams
                ? (RelativeLayout.LayoutParams) v.getLayoutParams() : null;
    }

    /** 清除与给定锚点边相关的对齐规则，释放该边的约束 */
    private static void clearAnchorRules(RelativeLayout.LayoutParams lp, GroupLayout group) {
        switch (group) {
            case HORIZONTAL_START:
                // addRule(verb, 0) removes a rule. Both directions of the neighbour rule are
                // cleared, not only the one this layout adds.
                lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
                lp.addRule(RelativeLayout.LEFT_OF, 0);
                lp.addRule(RelativeLayout.RIGHT_OF, 0);
                break;
            case HORIZONTAL_END:
                lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
                lp.addRule(RelativeLayout.RIGHT_OF, 0);
                lp.addRule(RelativeLayout.LEFT_OF, 0);
                break;
            case VERTICAL_START:
                lp.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
                lp.addRule(RelativeLayout.BELOW, 0);
                lp.addRule(RelativeLayout.ABOVE, 0);
                break;
            case VERTICAL_END:
                lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
                lp.addRule(RelativeLayout.ABOVE, 0);
                lp.addRule(RelativeLayout.BELOW, 0);
                break;
        }
    }

    /** 锚定最高优先级按钮到锚点父容器边 */
    private static void addAnchorRule(RelativeLayout.LayoutParams lp, GroupLayout group) {
        switch (group) {
            case HORIZONTAL_START:
                lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT); break;
            case HORIZONTAL_END:
                lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT); break;
            case VERTICAL_START:
                lp.addRule(RelativeLayout.ALIGN_PARENT_TOP); break;
            case VERTICAL_END:
                lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM); break;
        }
    }

    /** 将当前按钮顺延到已可见的前一按钮旁 */
    private static void addRelativeRule(RelativeLayout.LayoutParams lp, GroupLayout group, int anchorId) {
        switch (group) {
            case HORIZONTAL_START: lp.addRule(RelativeLayout.RIGHT_OF, anchorId); break;
            case HORIZONTAL_END:   lp.addRule(RelativeLayout.LEFT_OF, anchorId);  break;
            case VERTICAL_START:   lp.addRule(RelativeLayout.BELOW, anchorId);    break;
            case VERTICAL_END:     lp.addRule(RelativeLayout.ABOVE, anchorId);    break;
        }
    }

    /** 设置按钮起始边与锚点之间的间距（leftMargin / rightMargin / topMargin / bottomMargin） */
    private static void setLeadingMargin(RelativeLayout.LayoutParams lp, GroupLayout group, int margin) {
        switch (group) {
            // Only the margin on the leading side of the axis is set; the other three margins keep
            // their current values.
            case HORIZONTAL_START: lp.leftMargin = margin; break;
            case HORIZONTAL_END:   lp.rightMargin = margin; break;
            case VERTICAL_START:   lp.topMargin = margin; break;
            case VERTICAL_END:     lp.bottomMargin = margin; break;
        }
    }
}
