// Stand-in for VK ID (com.vk.id, not served). There is no VK app or page here: authorize answers at once, as VK ID would
// for a user who agrees, with a user and token made from the app's package name.
package com.vk.id;

import android.content.Context;

import androidx.lifecycle.LifecycleOwner;

import com.vk.id.auth.VKIDAuthParams;

public class VKID {
    private final Context context;

    public VKID(Context context) {
        this.context = context;
    }

    public interface AuthCallback {
        void onSuccess(AccessToken token);

        void onFail(VKIDAuthFail fail);
    }

    public void authorize(LifecycleOwner owner, AuthCallback callback, VKIDAuthParams params) {
        // The lifecycle owner and params are ignored here, though VK ID uses them to run the
        // sign-in.
        long userId = Math.abs((long) context.getPackageName().hashCode());
        callback.onSuccess(new AccessToken("vkid-" + Long.toHexString(userId), userId, new VKIDUser(null)));
    }
}
