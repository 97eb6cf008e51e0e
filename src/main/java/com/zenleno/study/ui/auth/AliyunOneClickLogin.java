/*
 * Drives a phone-number one-click login through a fusion auth SDK that is reached only by
 * reflection, so a missing SDK becomes an error callback instead of a class-loading failure. start
 * validates its input, creates the SDK object, initialises it with the auth token and scheme code,
 * and installs a dynamic proxy as its callback. The proxy answers token requests, starts the scene
 * on the main thread once token auth succeeds, and routes verify results to deliverToken or
 * deliverError. After validation, callbackDelivered lets at most one result reach the Callback,
 * and that result is posted to the main looper. Delivered errors also tear down the SDK object.
 */
package com.zenleno.study.ui.auth;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.concurrent.atomic.AtomicBoolean;

final class AliyunOneClickLogin {

    /**
     * Receives the outcome of a login attempt. Results delivered after validation arrive on the
     * main thread.
     */
    interface Callback {
        void onToken(String token);

        void onError(String message);
    }

    private static final String TAG = "AliyunOneClickLogin";

    private final Activity activity;
    private final Callback callback;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Reset by each start that passes validation. The first delivered result flips it, and later
     * results are dropped.
     */
    private final AtomicBoolean callbackDelivered = new AtomicBoolean();

    /**
     * Created in start and set back to null by closeAuthorizationPage, which every delivered error
     * runs.
     */
    private Object fusionBusiness;
    /**
     * Kept so that createAuthToken can build the token again whenever the SDK asks through
     * onSDKTokenUpdate.
     */
    private String authToken = "";
    private String sceneId = "";

    AliyunOneClickLogin(Activity activity, Callback callback) {
        this.activity = activity;
        this.callback = callback;
    }

    /**
     * Only checks whether the SDK entry class can be loaded. No SDK code is run.
     */
    boolean isAvailable() {
        try {
            Class.forName("com.alicom.fusion.auth.AlicomFusionBusiness");
            return true;
        } catch (ClassNotFoundException ignored) {
            return false;
        }
    }

    void start(String authToken, String schemeCode, String sceneId) {
        String step = "initWithToken";
        if (!isAvailable()) {
            callback.onError("手机号一键登录尚未配置");
            return;
        }
        if (TextUtils.isEmpty(authToken) || TextUtils.isEmpty(schemeCode) || TextUtils.isEmpty(sceneId)) {
            callback.onError("手机号认证配置无效");
            return;
        }

        this.authToken = authToken;
        this.sceneId = sceneId;
        // Reset only after validation. The two early errors above therefore call the callback
        // directly on the caller's thread, outside the once-only guard.
        callbackDelivered.set(false);

        // step records the reflective stage reached, so the log names where init broke, for
        // example "Fusion init failed at setCallback: …".
        step = "class-load";
        try {
            Class<?> fusionClass = Class.forName("com.alicom.fusion.auth.AlicomFusionBusiness");
            Class<?> callbackClass = Class.forName("com.alicom.fusion.auth.AlicomFusionAuthCallBack");
            Class<?> authTokenClass = Class.forName("com.alicom.fusion.auth.token.AlicomFusionAuthToken");

            // Every call on the SDK callback interface is routed by method name to
            // handleFusionCallback.
            Object callbackProxy = Proxy.newProxyInstance(
                    callbackClass.getClassLoader(),
                    new Class<?>[]{callbackClass},
                    (proxy, method, args) -> handleFusionCallback(method, args, authTokenClass)
            );

            step = "construct";
            fusionBusiness = fusionClass.getConstructor().newInstance();
            step = "initWithToken";
            Method initWithToken = fusionClass.getMethod(
                    "initWithToken", Context.class, String.class, authTokenClass);
            initWithToken.invoke(
                    fusionBusiness,
                    activity.getApplicationContext(),
                    schemeCode,
                    createAuthToken(authTokenClass)
            );

            step = "setCallback";
            Method setCallback = fusionClass.getMethod("setAlicomFusionAuthCallBack", callbackClass);
            setCallback.invoke(fusionBusiness, callbackProxy);
        } catch (ReflectiveOperationException | RuntimeException failure) {
            Log.w(TAG, "Fusion init failed at " + step + ": " + failureTypes(failure));
            deliverError("手机号认证组件初始化失败");
        }
    }

    /**
     * Stops the scene if a scene ID is set, then destroys the SDK instance. The finally block
     * clears fusionBusiness even when reflection fails, so a second call returns at once.
     */
    void closeAuthorizationPage() {
        if (fusionBusiness == null) {
            return;
        }
        try {
            if (!TextUtils.isEmpty(sceneId)) {
                Method stopScene = fusionBusiness.getClass()
                        .getMethod("stopSceneWithTemplateId", String.class);
                stopScene.invoke(fusionBusiness, sceneId);
            }
            Method destroy = fusionBusiness.getClass().getMethod("destory");
            destroy.invoke(fusionBusiness);
        } catch (ReflectiveOperationException ignored) {
        } finally {
            fusionBusiness = null;
        }
    }

    /**
     * Return values matter only where the SDK reads them: a fresh token object for
     * onSDKTokenUpdate and an empty phone number for onGetPhoneNumberForVerification. Every other
     * method, including unknown ones, returns null.
     */
    private Object handleFusionCallback(Method method, Object[] args, Class<?> authTokenClass)
            throws ReflectiveOperationException {
        switch (method.getName()) {
            case "onSDKTokenUpdate":
                return createAuthToken(authTokenClass);
            case "onGetPhoneNumberForVerification":
                return "";
            case "onSDKTokenAuthSuccess":
                // Posted so that startScene runs on the main looper, whatever thread the SDK
                // called back on.
                mainHandler.post(this::startScene);
                return null;
            case "onSDKTokenAuthFailure":
                deliverError("手机号认证初始化失败，请重试");
                return null;
            case "onHalfWayVerifySuccess":
            case "onVerifySuccess":
                // onHalfWayVerifySuccess carries the token in its second argument.
                String token = args == null || args.length == 0 ? "" : String.valueOf(args[0]);
                if ("onHalfWayVerifySuccess".equals(method.getName()) && args.length > 1) {
                    token = String.valueOf(args[1]);
                }
                deliverToken(token);
                return null;
            case "onVerifyFailed":
                deliverError("本机号码一键登录失败，请使用验证码登录");
                return null;
            case "onVerifyInterrupt":
                deliverError("请在登录页选择验证码登录");
                return null;
            case "onTemplateFinish":
                deliverError("手机号认证未完成");
                return null;
            default:
                return null;
        }
    }

    /**
     * Builds a new token object holding the stored authToken on every call.
     */
    private Object createAuthToken(Class<?> authTokenClass) throws ReflectiveOperationException {
        Object token = authTokenClass.getConstructor().newInstance();
        Method setAuthToken = authTokenClass.getMethod("setAuthToken", String.class);
        setAuthToken.invoke(token, authToken);
        return token;
    }

    private void startScene() {
        // By the time this posted call runs, an earlier error may already have closed the
        // instance.
        if (fusionBusiness == null || TextUtils.isEmpty(sceneId)) {
            deliverError("手机号认证组件初始化失败");
            return;
        }
        try {
            Method start = fusionBusiness.getClass()
                    .getMethod("startSceneWithTemplateId", Context.class, String.class);
            start.invoke(fusionBusiness, activity, sceneId);
        } catch (ReflectiveOperationException | RuntimeException e) {
            Log.w(TAG, "Fusion scene failed: " + failureTypes(e));
            deliverError("手机号认证页面启动失败");
        }
    }

    private void deliverToken(String token) {
        // An empty token neither delivers anything nor uses up the once-only flag, so a later
        // valid token or error still gets through.
        if (!TextUtils.isEmpty(token) && callbackDelivered.compareAndSet(false, true)) {
            mainHandler.post(() -> callback.onToken(token));
        }
    }

    private void deliverError(String message) {
        // A result was already delivered, so this error neither closes the SDK nor reaches the
        // callback.
        if (!callbackDelivered.compareAndSet(false, true)) {
            return;
        }
        mainHandler.post(() -> {
            // Closing first means the SDK instance is already released when onError runs.
            closeAuthorizationPage();
            callback.onError(message);
        });
    }

    /**
     * Joins up to three class names from the cause chain, for example "InvocationTargetException
     * <- IllegalStateException". Exception messages are not included.
     */
    private String failureTypes(Throwable error) {
        StringBuilder builder = new StringBuilder();
        Throwable current = error;
        int depth = 0;
        while (current != null && depth < 3) {
            if (builder.length() > 0) {
                builder.append(" <- ");
            }
            builder.append(current.getClass().getSimpleName());
            current = current.getCause();
            depth++;
        }
        return builder.toString();
    }
}
