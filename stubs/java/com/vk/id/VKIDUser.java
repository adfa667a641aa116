// Stand-in for VK ID (com.vk.id, not served): the signed-in user's data.
package com.vk.id;

public class VKIDUser {
    private final String email;

    VKIDUser(String email) {
        this.email = email;
    }

    public String getEmail() {
        return email;
    }
}
