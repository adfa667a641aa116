// Stand-in for VK ID (com.vk.id, not served): what a sign-in asks for.
package com.vk.id.auth;

public class VKIDAuthParams {
    public static class Builder {
        public VKIDAuthParams build() {
            return new VKIDAuthParams();
        }
    }
}
