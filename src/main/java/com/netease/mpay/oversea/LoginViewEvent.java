/*
 * Carries one LoginViewModel, fixed at construction and read through getPage. The event itself
 * does not open the page.
 */
package com.netease.mpay.oversea;

/** A page's request on the EventHub that the user centre show another page. */
public class LoginViewEvent extends BaseResult {
    private final LoginViewModel page;

    public LoginViewEvent(LoginViewModel page) {
        this.page = page;
    }

    public LoginViewModel getPage() {
        return page;
    }
}
