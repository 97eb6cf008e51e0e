/*
 * Gson model of the auth endpoints' reply: an envelope with code and message, a token pair with a
 * lifetime in seconds, and optional account details.
 */
package com.zenleno.study.data.remote;

final class AppAuthSessionResponse {
    int code;
    String message;
    SessionData data;

    static final class SessionData {
        String accessToken;

        String refreshToken;

        String tokenType;

        long expiresInSeconds;

        AccountData account;
    }

    static final class AccountData {
        boolean authenticated;
        String nickname;
        String avatarUrl;

        String phoneNumberMasked;

        String[] loginMethods;
    }
}
