/*
 * Holds one screenshot image's path, added time, and pixel width and height.
 */
package com.netease.ntunisdk.catchscreen;

public class ScreenshotImageInfo {

    public String path;
    public long dateAdded;
    public int width, height;

}
