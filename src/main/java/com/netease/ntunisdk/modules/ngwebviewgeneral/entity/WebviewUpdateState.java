/*
 * Three states of a page's size: unchanged, full screen, or windowed.
 */
package com.netease.ntunisdk.modules.ngwebviewgeneral.entity;

/**
 * Whether the game has resized an open page since it was opened, and to what.
 */
public enum WebviewUpdateState {
    NO_UPDATE,
    UPDATE_OF_FULLSCREEN,
    UPDATE_OF_NO_FULLSCREEN
}
