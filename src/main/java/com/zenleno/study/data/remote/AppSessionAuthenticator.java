/*
 * Lets OkHttp retry a request the server rejected for authentication. It asks AppAuthCoordinator
 * for a new access token and resends the original request with that token and fresh device
 * headers. It retries at most once per call and gives up when the coordinator returns an empty
 * token.
 */
package com.zenleno.study.data.remote;

import android.content.Context;
import android.text.TextUtils;

import java.io.IOException;

import okhttp3.Authenticator;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;

final class AppSessionAuthenticator implements Authenticator {
    private final Context appContext;
    private final AppAuthCoordinator coordinator;

    AppSessionAuthenticator(Context context, AppAuthCoordinator coordinator) {
        appContext = context.getApplicationContext();
        this.coordinator = coordinator;
    }

    @Override
    public Request authenticate(Route route, Response response) throws IOException {
        // The first rejection has count 1 and is retried. If the retried request is rejected too,
        // its prior response makes the count 2, and returning null stops OkHttp from retrying
        // again.
        if (responseCount(response) >= 2) {
            return null;
        }
        // The token that just failed goes to the coordinator; an absent or non-Bearer header
        // passes an empty string.
        String failedToken = bearerToken(response.request().header("Authorization"));
        String newToken = coordinator.authenticate(failedToken);
        if (TextUtils.isEmpty(newToken)) {
            return null;
        }
        return AppDeviceHeaders.apply(appContext, response.request().newBuilder())
                .header("Authorization", "Bearer " + newToken)
                .header("X-Installation-ID", InstallationIdStore.getOrCreate(appContext))
                .build();
    }

    private int responseCount(Response response) {
        int count = 1;
        Response prior = response.priorResponse();
        while (prior != null) {
            count++;
            prior = prior.priorResponse();
        }
        return count;
    }

    /**
     * 'Bearer abc' gives abc, and so does 'bearer   abc', since any run of whitespace splits.
     * 'Basic abc' or a bare 'Bearer' gives an empty string.
     */
    private String bearerToken(String authorization) {
        if (TextUtils.isEmpty(authorization)) {
            return "";
        }
        String[] parts = authorization.trim().split("\\s+", 2);
        return parts.length == 2 && "bearer".equalsIgnoreCase(parts[0]) ? parts[1] : "";
    }
}
