/*
 * Runs one prepared Retrofit call and turns its outcome into a DataResult. A success holds a
 * non-null body. A failure carries a DataError whose type separates a non-2xx status (HTTP), a 2xx
 * without a body (EMPTY_BODY), an IOException (NETWORK) and any other RuntimeException (UNKNOWN).
 * Before each failure is returned, the same request ID, status code, path and message are passed
 * to NetworkDiagnostics, so a logged entry can be matched to the error the caller receives.
 */
package com.zenleno.study.data.remote;

import com.zenleno.study.data.result.DataError;
import com.zenleno.study.data.result.DataErrorType;
import com.zenleno.study.data.result.DataResult;

import java.io.IOException;

import retrofit2.Call;
import retrofit2.Response;

public final class ApiCallExecutor {

    private ApiCallExecutor() {
        // 工具类不需要实例化
    }

    /**
     * Blocks the calling thread, since call.execute() is synchronous. A Retrofit Call runs only
     * once, so executing the same instance again throws IllegalStateException, which comes back as
     * an UNKNOWN failure. Example: a 404 on /news/12 gives type HTTP, code 404, the reason phrase,
     * path /news/12 and the X-Request-ID header value, or null if the server sent none.
     */
    public static <T> DataResult<T> execute(Call<T> call) {
        // 请求路径初始为空
        String path = "";
        // The path is read inside the try so an exception while building the request is still
        // caught; the error then carries the initial empty path.
        try {
            // 从原始请求中取出 URL 的 encodedPath
            // 作用是得到如 /news/12 这样的路径，用于日志和错误定位
            path = call.request().url().encodedPath();

            // 这里才是真正发起网络请求的时刻
            Response<T> response = call.execute();

            // 从响应头里提取 X-Request-ID，便于前后端联调时按同一条请求查日志
            String requestId = response.headers().get("X-Request-ID");

            // 先判断 HTTP 状态码是不是 2xx
            if (!response.isSuccessful()) {
                // 不是 2xx，说明服务端明确返回了层接口错误
                // 例如 400、401、404、500，都作为业务可识别的失败交给上层页面展示
                DataError error = new DataError(
                        DataErrorType.HTTP,
                        response.code(),
                        response.message(),
                        requestId,
                        path
                );

                // 把本次失败请求记入诊断记录
                NetworkDiagnostics.record(requestId, response.code(), path, response.message());
                // Retrofit keeps a non-2xx payload in errorBody(), which is not read here, so only
                // the status and reason phrase reach the caller.
                return DataResult.failure(error);
            }

            // 请求虽然成功，但某些接口可能返回 200 且 body == null
            // 我们这里把它统一视为“空响应错误”，防止上层页面拿到 null 后崩掉
            T body = response.body();
            // Retrofit gives a null body for 204 and 205 responses, so those land in this branch.
            if (body == null) {
                // 不是传输失败，而是协议层达到了，但业务数据空了
                DataError error = new DataError(
                        DataErrorType.EMPTY_BODY,
                        response.code(),
                        "Empty response body",
                        requestId,
                        path
                );

                // 空响应也要进入诊断记录，不然排查“页面无数据”时很难看出根因
                NetworkDiagnostics.record(requestId, response.code(), path, error.getMessage());
                return DataResult.failure(error);
            }

            // 到这里就说明：
            // 1. HTTP 状态码正确
            // 2. body 也存在
            // 这时对上层来说就是一个“拿来就能用”的成功结果
            return DataResult.success(body);
        } catch (IOException exception) {
            // IOException 普遍代表底层网络问题，例如断网、超时、DNS 解析失败
            // 这类错误和服务端主动返回业务错误不同，因此单独归为 NETWORK
            String requestId = NetworkDiagnostics.getLastRequestId();
            // There is no response here, so status 0 marks the absence of an HTTP status, and the
            // request ID comes from NetworkDiagnostics instead of a header; getMessage() may be
            // null and is passed on unchanged.
            DataError error = new DataError(
                    DataErrorType.NETWORK,
                    0,
                    exception.getMessage(),
                    requestId,
                    path
            );

            // 网络异常也进入统一诊断收口，便于区分“服务端返回了什么”和“请求根本没发出去”
            NetworkDiagnostics.record(requestId, 0, path, exception.getMessage());
            return DataResult.failure(error);
        } catch (RuntimeException exception) {
            // 这里兜底处理一些非 IOException 的运行时异常
            // 例如解析实现异常、空指针等问题，统一归为 UNKNOWN
            String requestId = NetworkDiagnostics.getLastRequestId();
            // Uses the same status 0 and request ID lookup as the network branch; only the error
            // type differs.
            DataError error = new DataError(
                    DataErrorType.UNKNOWN,
                    0,
                    exception.getMessage(),
                    requestId,
                    path
            );

            // 未分类异常也要记录诊断日志，避免问题被静默吃掉
            NetworkDiagnostics.record(requestId, 0, path, exception.getMessage());
            return DataResult.failure(error);
        }
    }
}
