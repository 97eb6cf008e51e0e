/*
 * Starts a WeChat authorization and relays its outcome to LoginActivity. start checks the
 * configured app id and that WeChat is installed, stores a random state in private preferences and
 * sends a snsapi_userinfo auth request. consumeState compares a returned state with the stored one
 * and deletes it. publishResult broadcasts the code or error to this package, where
 * LoginActivity's receiver handles it.
 */
package com.zenleno.study.ui.auth;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.zenleno.study.BuildConfig;

import java.util.UUID;

public final class WechatLoginBridge {

    public static final String ACTION_RESULT = "com.zenleno.study.action.WECHAT_LOGIN_RESULT";
    public static final String EXTRA_CODE = "code";
    public static final String EXTRA_ERROR = "error";

    private static final String PREFS = "wechat_login";
    private static final String KEY_STATE = "pending_state";

    private WechatLoginBridge() {
    }

    public static StartResult start(Context context) {
        String appId = BuildConfig.WECHAT_APP_ID;
        if (TextUtils.isEmpty(appId)) {
            return new StartResult(false, "微信登录尚未配置");
        }
        IWXAPI api = WXAPIFactory.createWXAPI(context.getApplicationContext(), appId, true);
        api.registerApp(appId);
        if (!api.isWXAppInstalled()) {
            return new StartResult(false, "请先安装微信");
        }

        // A fresh UUID for each attempt; writing it over the previous value means only the newest
        // request's state can match.
        String state = UUID.randomUUID().toString();
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_STATE, state).apply();

        SendAuth.Req request = new SendAuth.Req();
        request.scope = "snsapi_userinfo";
        request.state = state;
        boolean sent = api.sendReq(request);
        return new StartResult(sent, sent ? "" : "无法打开微信授权");
    }

    /**
     * Single use: the stored state is removed whatever the outcome, so a second call with the same
     * state returns false. An absent or empty stored state never matches.
     */
    public static boolean consumeState(Context context, String incomingState) {
        String expectedState = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString(KEY_STATE, "");
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove(KEY_STATE).apply();
        return !TextUtils.isEmpty(expectedState) && TextUtils.equals(expectedState, incomingState);
    }

    public static void publishResult(Context context, String code, String error) {
        // setPackage limits delivery to this app, which matches the not-exported receiver
        // registration in LoginActivity.
        context.sendBroadcast(new Intent(ACTION_RESULT)
                .setPackage(context.getPackageName())
                .putExtra(EXTRA_CODE, code)
                .putExtra(EXTRA_ERROR, error));
    }

    /**
     * Reports whether start dispatched the request; message is empty on success and holds the
     * user-facing reason otherwise.
     */
    public static final class StartResult {
        public final boolean success;
        public final String message;

        StartResult(boolean success, String message) {
            this.success = success;
            this.message = message;
        }
    }
}
