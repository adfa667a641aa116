// Stand-in for the VK Android SDK (com.vk.sdk, not served): the signed-in user's token and the scopes it was granted.
package com.vk.sdk;

import java.util.Set;

public class VKAccessToken {
    private static VKAccessToken current;

    public String accessToken;
    public String userId;
    public String email;
    private final Set<String> scopes;

    VKAccessToken(String accessToken, String userId, String email, Set<String> scopes) {
        this.accessToken = accessToken;
        this.userId = userId;
        this.email = email;
        this.scopes = scopes;
    }

    public static synchronized VKAccessToken currentToken() {
        return current;
    }

    static synchronized void setCurrent(VKAccessToken token) {
        current = token;
    }

    public boolean hasScope(String scope) {
        return scopes.contains(scope);
    }
}
