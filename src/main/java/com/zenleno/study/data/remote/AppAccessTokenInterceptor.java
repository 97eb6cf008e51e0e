/*
 * OkHttp interceptor that adds a Bearer access token from the stored session to outgoing requests.
 * The session is looked up against the current installation ID and API base URL, so a token stored
 * for another server or installation is not sent.
 */
package com.zenleno.study.data.remote;

import android.content.Context;

import com.zenleno.study.data.config.AppEnvironment;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

final class AppAccessTokenInterceptor implements Interceptor {

    private final Context appContext;

    AppAccessTokenInterceptor(Context context) {
        appContext = context.getApplicationContext();
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        String installationId = InstallationIdStore.getOrCreate(appContext);
        String baseUrl = AppEnvironment.getApiBaseUrl(appContext);
        // Looked up on every request, so a token newly saved by the authenticator is used without
        // rebuilding the client; when the stored identity does not match, get() clears the store
        // and no header is added.
        AppAuthTokenStore.Session session = AppAuthTokenStore.get(appContext, installationId, baseUrl);
        Request request = chain.request();
        // 请求未自带 Authorization 时才附加当前会话的访问令牌
        if (session != null && request.header("Authorization") == null) {
            request = request.newBuilder().header("Authorization", "Bearer " + session.accessToken).build();
        }
        return chain.proceed(request);
    }
}
