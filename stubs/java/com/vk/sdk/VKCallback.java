// Stand-in for the VK Android SDK (com.vk.sdk, not served): the answer to a sign-in.
package com.vk.sdk;

import com.vk.sdk.api.VKError;

public interface VKCallback<T> {
    void onResult(T result);

    void onError(VKError error);
}
