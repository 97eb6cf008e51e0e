/*
 * Holds the login status for display, with null text fields turned into empty strings; the
 * package-private constructor means only classes in this package create it.
 */
package com.zenleno.study.data.remote;

public final class AppLoginState {
    public final boolean authenticated;
    public final String nickname;
    public final String avatarUrl;
    public final String phoneNumberMasked;

    AppLoginState(
            boolean authenticated,
            String nickname,
            String avatarUrl,
            String phoneNumberMasked
    ) {
        this.authenticated = authenticated;
        this.nickname = nickname == null ? "" : nickname;
        this.avatarUrl = avatarUrl == null ? "" : avatarUrl;
        this.phoneNumberMasked = phoneNumberMasked == null ? "" : phoneNumberMasked;
    }
}
