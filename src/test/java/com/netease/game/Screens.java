/*
 * Checks and touches Android screens under Robolectric as a person would. check idles the main
 * looper, walks the shown view tree printing each view's class, id, place and text, gathers every
 * fault, saves the window as a PNG in target/screens and only then fails. touch finds a view by
 * its text with GameStart.find and dispatches a down and an up at its middle to the root. place
 * gives rectangles relative to root's window, and touched with within decide which control a touch
 * there reaches.
 */
package com.netease.game;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * A person's look at a screen (native graphics): each shown view's size and place, printed, and a picture of the
 * window in target/screens; touches at a control's middle, as a finger gives them.
 */
public final class Screens {
    private Screens() {
    }

    /**
     * Prints the shown views of the window under root and saves its picture as name.png; fails where a shown control
     * (a view that takes clicks, or an edit box) or text is 0 px or lies off the window, or a control is not the view
     * that a touch at its middle reaches. One in a scrolling view is scrolled to first, as a person would.
     */
    public static void check(String name, View root) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("---- screen " + name + " (" + root.getWidth() + " x " + root.getHeight() + ")");
        StringBuilder faults = new StringBuilder();
        walk(root, root, "", faults);
        // Bitmap.createBitmap throws on a 0 width or height, so a window not laid out still gives
        // a 1 by 1 picture.
        Bitmap picture = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        File dir = new File("target/screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Faults are gathered over the whole tree first, so one failure lists every bad view and
        // the picture is still saved.
        assertTrue(name + ":" + faults, faults.length() == 0);
    }

    private static void walk(View root, View v, String indent, StringBuilder faults) {
        if (!v.isShown()) {
            return;
        }
        Rect place = place(root, v);
        String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
        System.out.println(indent + v.getClass().getSimpleName() + " " + id(v) + " " + place.toShortString() + text);
        boolean control = v.isClickable() || v instanceof EditText;
        // Text views with text are checked for size and place too, but only controls must be what
        // a touch reaches.
        if (control || v instanceof TextView && ((TextView) v).getText().length() > 0) {
            if (v.getWidth() == 0 || v.getHeight() == 0) {
                faults.append("\n  ").append(id(v)).append(text).append(" is 0 px: ").append(place.toShortString());
            } else {
                // With immediate set, a scrolling parent moves at once to bring the view in, so
                // its place is measured again; otherwise a control below a scroll view's fold
                // would count as off the screen.
                v.requestRectangleOnScreen(new Rect(0, 0, v.getWidth(), v.getHeight()), true);
                place = place(root, v);
                View hit = touched(root, root, place.centerX(), place.centerY());
                // The whole rectangle must fit: a 100 px wide button at x 300 on a 360 px window
                // ends at 400 and fails.
                if (!new Rect(0, 0, root.getWidth(), root.getHeight()).contains(place)) {
                    faults.append("\n  ").append(id(v)).append(text).append(" is off the screen: ").append(place.toShortString());
                } else if (control && !within(hit, v)) {
                    faults.append("\n  ").append(id(v)).append(text).append(" is not reached by a touch at its middle: ").append(id(hit));
                }
            }
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            walk(root, ((ViewGroup) v).getChildAt(i), indent + "  ", faults);
        }
    }

    /** Touches the middle of the shown control that reads text, as a finger does, a moment after the last touch. */
    public static void touch(Activity screen, String text) throws Exception {
        touch(screen.getWindow().getDecorView(), text);
    }

    /** Touches the middle of the shown view under root that reads text. */
    public static void touch(View root, String text) throws Exception {
        View view = GameStart.find(root, text);
        assertTrue("no shown \"" + text + "\"", view != null);
        touch(root, view);
    }

    /** Touches the middle of view, on root's window. */
    public static void touch(View root, View view) throws Exception {
        // The looper clock moves on a second first, so each touch comes a second after the last
        // and work delayed until then runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Rect place = place(root, view);
        long now = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent event = MotionEvent.obtain(now, now, action, place.centerX(), place.centerY(), 0);
            root.dispatchTouchEvent(event);
            event.recycle();
        }
        GameStart.settle();
    }

    /** Where v lies in root's window. */
    private static Rect place(View root, View v) {
        int[] at = new int[2];
        int[] origin = new int[2];
        v.getLocationInWindow(at);
        root.getLocationInWindow(origin);
        // Subtracting root's window position makes the rectangle root-relative: a view at (40,
        // 300) in a root at (0, 24) gets a top of 276.
        return new Rect(at[0] - origin[0], at[1] - origin[1], at[0] - origin[0] + v.getWidth(), at[1] - origin[1] + v.getHeight());
    }

    /** The view that a touch at (x, y) reaches: the top one there that takes it, children before their parent. */
    private static View touched(View root, View v, int x, int y) {
        if (!v.isShown() || !place(root, v).contains(x, y)) {
            return null;
        }
        // Children go from last to first, as later children lie over earlier ones, and each is
        // tried before the parent takes the touch itself.
        for (int i = v instanceof ViewGroup ? ((ViewGroup) v).getChildCount() - 1 : -1; i >= 0; i--) {
            View hit = touched(root, ((ViewGroup) v).getChildAt(i), x, y);
            if (hit != null) {
                return hit;
            }
        }
        // A view that takes no touch itself returns null, so the caller goes on to its earlier
        // siblings.
        return v.isClickable() || v.isLongClickable() || v instanceof EditText ? v : null;
    }

    private static boolean within(View hit, View control) {
        for (View v = hit; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (v == control) {
                return true;
            }
        }
        return false;
    }

    private static String id(View v) {
        if (v == null) {
            return "nothing";
        }
        try {
            return v.getId() == View.NO_ID ? "-" : v.getResources().getResourceEntryName(v.getId());
        } catch (RuntimeException e) {
            return Integer.toHexString(v.getId());
        }
    }
}
