/*
 * Game-pad callbacks: state changes, key down, key up and key pressure by key code, and both
 * sticks' axes, each with its PadEvent.
 */
package com.netease.ntunisdk.base;

public interface OnControllerListener {
    void onStateEvent(PadEvent event);

    void onKeyDown(int keyCode, PadEvent event);

    void onKeyUp(int keyCode, PadEvent event);

    void onKeyPressure(int keyCode, float pressure, PadEvent event);

    void onLeftStick(float lx, float ly, PadEvent event);

    void onRightStick(float rx, float ry, PadEvent event);
}
