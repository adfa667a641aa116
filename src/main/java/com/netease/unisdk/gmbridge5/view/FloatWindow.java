/*
 * Builds a floating GM button in the Activity's own window manager. It is a horizontal row holding
 * the icon, with a red dot layered over it, and a vertical column of menu entries that stays
 * hidden until filled. Tapping the icon hides an open column, and otherwise asks GmBridge for
 * menus. showExpandLayout then rebuilds the column from the bridge's data manager and shows it.
 * show and hide add or remove the whole row, and mShown keeps either from running twice.
 */
package com.netease.unisdk.gmbridge5.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.netease.unisdk.gmbridge5.GmBridge;
import com.netease.unisdk.gmbridgelib.R;

import java.util.Set;

/**
 * The GM button over the game: a tap asks the game for the GM menus (GmBridge.requestMenus),
 * which then show beside it; a menu opens its page. A red dot marks menus with unread messages.
 */
public class FloatWindow {
    private final Context mContext;
    private final GmBridge mBridge;
    private final WindowManager mWindowManager;
    private final LinearLayout mRoot;
    private final ImageView mRed;
    private final LinearLayout mMenus;
    private final WindowManager.LayoutParams mParams;
    private boolean mShown;

    public FloatWindow(Context context, GmBridge bridge, int gravity) {
        mContext = context;
        mBridge = bridge;
        // The context must be an Activity or this cast throws; its window manager ties the overlay
        // to that Activity's window.
        mWindowManager = ((Activity) context).getWindowManager();
        mRoot = new LinearLayout(context);
        FrameLayout icon = new FrameLayout(context);
        ImageView button = new ImageView(context);
        button.setImageResource(R.drawable.uni_gm_f_icon);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mMenus.getVisibility() == View.VISIBLE) {
                    mMenus.setVisibility(View.GONE);
                } else {
                    mBridge.requestMenus();
                }
            }
        });
        icon.addView(button);
        mRed = new ImageView(context);
        mRed.setImageResource(R.drawable.uni_gm_f_red);
        mRed.setVisibility(View.GONE);
        // Added after the button, so the FrameLayout draws the dot on top of it, at the top-left
        // by default.
        icon.addView(mRed, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        mRoot.addView(icon);
        mMenus = new LinearLayout(context);
        mMenus.setOrientation(LinearLayout.VERTICAL);
        mMenus.setVisibility(View.GONE);
        mRoot.addView(mMenus);
        // FLAG_NOT_FOCUSABLE leaves key input and the soft keyboard with the game window beneath.
        mParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        mParams.gravity = gravity;
    }

    public void show() {
        if (!mShown) {
            // Adding a view that is already attached throws, hence the mShown guard; hide likewise
            // removes only what was added.
            mWindowManager.addView(mRoot, mParams);
            mShown = true;
        }
    }

    public void hide() {
        if (mShown) {
            mWindowManager.removeView(mRoot);
            mShown = false;
        }
    }

    /** Lists the menus of the last token response; a red one has unread messages. */
    public void showExpandLayout() {
        // Cleared first, so repeated opens do not stack duplicate entries.
        mMenus.removeAllViews();
        Set<String> red = mBridge.getDataManager().getRedIds();
        // Each menu is a String[] whose [0] is the id, matched against the red ids and passed to
        // openGMPage, and whose [1] is the title shown.
        for (final String[] menu : mBridge.getDataManager().getMenus()) {
            TextView item = new TextView(mContext);
            item.setText(menu[1]);
            // These are ARGB colours: red text for ids with unread messages and white otherwise,
            // over a dark background with alpha 0xCC.
            item.setTextColor(red.contains(menu[0]) ? 0xFFE53935 : 0xFFFFFFFF);
            item.setBackgroundColor(0xCC212121);
            item.setPadding(24, 12, 24, 12);
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The column hides before the page opens, so returning shows just the button.
                    mMenus.setVisibility(View.GONE);
                    mBridge.openGMPage(menu[0]);
                }
            });
            mMenus.addView(item);
        }
        mMenus.setVisibility(View.VISIBLE);
    }

    public void showRed(Set<String> redIds) {
        // A null or empty set hides the dot, and any id at all shows it.
        mRed.setVisibility(redIds == null || redIds.isEmpty() ? View.GONE : View.VISIBLE);
    }
}
