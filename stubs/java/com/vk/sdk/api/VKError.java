// Stand-in for the VK Android SDK (com.vk.sdk, not served): why a sign-in failed.
package com.vk.sdk.api;

public class VKError {
    public static final int VK_CANCELED = -102;

    public int errorCode;
    public String errorMessage;

    public VKError(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }
}
