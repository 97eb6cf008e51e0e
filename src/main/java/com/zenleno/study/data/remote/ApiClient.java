package com.zenleno.study.data.remote;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.zenleno.study.data.config.AppEnvironment;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Holds one shared Retrofit instance, tied to the base URL it was built with.
 */
public final class ApiClient {

    private static volatile Retrofit retrofit;
    private static volatile String currentBaseUrl;

    private ApiClient() {
        // 这是一个静态工具类，Retrofit 的创建都通过静态方法完成
    }

    /**
     * Builds a new service proxy on every call. The Retrofit behind it is replaced whenever the
     * environment's base URL changes.
     */
    public static AppApiService appApiService(Context context) {
        return getRetrofit(context).create(AppApiService.class);
    }

    private static Retrofit getRetrofit(Context context) {
        // 每次取 Retrofit 前都先重新读一次当前环境对应的真实基础地址，并补齐末尾的 /
        String targetBaseUrl = ensureTrailingSlash(AppEnvironment.getApiBaseUrl(context));

        // 双重检查锁常用于静态工厂
        // 这里要做的是“如果还没创建 Retrofit，或者当前环境地址发生变化，就重新创建 Retrofit”
        if (retrofit == null || !TextUtils.equals(currentBaseUrl, targetBaseUrl)) {
            // 外层 if 判断成立时，才进入锁，不再是每次读实例都加锁
            // 后续高频读取 Retrofit 实例的场景就更快了
            synchronized (ApiClient.class) {
                // Checked again under the lock so two threads that see the same change build only
                // one instance. Both fields are volatile so the unlocked first check reads current
                // values.
                if (retrofit == null || !TextUtils.equals(currentBaseUrl, targetBaseUrl)) {
                    // 如果 base url 变了，也是在这里被重新创建
                    // A rebuild also creates a new OkHttpClient and AppAuthCoordinator, so
                    // connection pools are not shared across base URLs. The URL is recorded only
                    // once its Retrofit is set, so the unlocked check never pairs it with the old.
                    retrofit = new Retrofit.Builder()
                            .baseUrl(targetBaseUrl)
                            .addConverterFactory(GsonConverterFactory.create(new Gson()))
                            .client(buildOkHttpClient(context.getApplicationContext()))
                            .build();
                    currentBaseUrl = targetBaseUrl;
                }
            }
        }

        // 返回结果是当前环境对应的 Retrofit
        return retrofit;
    }

    private static OkHttpClient buildOkHttpClient(Context applicationContext) {
        AppAuthCoordinator authCoordinator = new AppAuthCoordinator(applicationContext);
        // OkHttp 负责真正发起和接收网络请求，Retrofit 是更上层的封装
        HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor();
        // 敏感认证头不能进入网络日志，即使是开发环境也不能暴露会话凭证。
        loggingInterceptor.redactHeader("Authorization");
        loggingInterceptor.redactHeader("X-Installation-ID");
        // Nothing is logged at NONE; the redactions above only matter if the level is raised. This
        // interceptor is added after the token interceptor, so it would see the Authorization
        // header that one adds.
        loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.NONE);

        return new OkHttpClient.Builder()
                // 连接阶段最多等待 12 秒，例如模拟器第一次建立 TCP 连接时的握手等待
                .connectTimeout(12, TimeUnit.SECONDS)

                // 读取阶段最多等待 12 秒，例如服务端处理慢或网络抖动时持续接收响应
                .readTimeout(12, TimeUnit.SECONDS)

                // 写入阶段最多等待 12 秒，例如发送 POST body 较慢时的上传超时
                .writeTimeout(12, TimeUnit.SECONDS)

                // 不使用系统代理，直接连接服务端。
                .proxy(null)

                // 为请求附加追踪信息，方便排查问题。
                .addInterceptor(new RequestTracingInterceptor(applicationContext))

                // 已有会话时给请求追加访问令牌。
                .addInterceptor(new AppAccessTokenInterceptor(applicationContext))

                // 服务端拒绝访问令牌时，由认证器创建或刷新会话。
                .authenticator(new AppSessionAuthenticator(applicationContext, authCoordinator))

                // 打开 OkHttp 请求日志能力，后面实际是否打印由 Level 控制
                .addInterceptor(loggingInterceptor)

                // 把所有配置收口成一个 OkHttpClient 对象
                .build();
    }

    /**
     * Retrofit rejects a base URL whose path does not end in "/". For example ".../api/v1" becomes
     * ".../api/v1/". Empty input falls back to a fixed default.
     */
    private static String ensureTrailingSlash(String baseUrl) {
        // Retrofit 要求 base url 末尾必须是 /，否则拼 endpoint 时容易出路径错误
        if (TextUtils.isEmpty(baseUrl)) {
            return "http://10.0.2.2:3001/api/v1/";
        }
        if (baseUrl.endsWith("/")) {
            return baseUrl;
        }
        return baseUrl + "/";
    }
}
