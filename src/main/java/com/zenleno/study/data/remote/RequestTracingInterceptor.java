/*
 * Stamps each outgoing request with a new X-Request-ID, the installation ID and the device
 * headers. It then records the outcome in NetworkDiagnostics before passing the response or
 * exception back.
 */
package com.zenleno.study.data.remote;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

final class RequestTracingInterceptor implements Interceptor {
    private final Context appContext;

    RequestTracingInterceptor(Context context) {
        appContext = context.getApplicationContext();
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        String requestId = UUID.randomUUID().toString();
        String installationId = InstallationIdStore.getOrCreate(appContext);
        // header() replaces any existing value, so request and installation IDs set earlier on the
        // request are overwritten here.
        Request request = AppDeviceHeaders.apply(appContext, chain.request().newBuilder())
                .header("X-Request-ID", requestId)
                .header("X-Installation-ID", installationId)
                .build();

        try {
            Response response = chain.proceed(request);
            // Prefers the request ID echoed by the server and falls back to the one generated
            // here. A non-2xx status records the HTTP reason phrase as the error.
            NetworkDiagnostics.record(
                    response.header("X-Request-ID", requestId),
                    response.code(),
                    request.url().encodedPath(),
                    response.isSuccessful() ? "" : response.message()
            );
            return response;
        } catch (IOException exception) {
            // A failure with no response is recorded with status 0 and then rethrown, so the
            // caller still sees the exception.
            NetworkDiagnostics.record(
                    requestId,
                    0,
                    request.url().encodedPath(),
                    exception.getMessage()
            );
            throw exception;
        }
    }
}
