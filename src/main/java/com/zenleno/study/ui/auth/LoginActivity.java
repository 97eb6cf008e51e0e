/*
 * Runs the login screen. On creation it asks the server which login methods are enabled and shows
 * only those, then offers up to three flows: one-click mobile login, SMS code login and WeChat
 * authorization. Each flow ends in finishLogin, which closes the screen with RESULT_OK on success.
 * Network calls run on a single background executor and post their results back with
 * runOnUiThread. While a request is pending, the busy flag (set through setBusy) locks the
 * controls, and every click handler returns early. WeChat results arrive as an in-app broadcast
 * caught by wechatReceiver.
 */
package com.zenleno.study.ui.auth;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatButton;
import androidx.core.content.ContextCompat;

import com.gyf.immersionbar.ImmersionBar;
import com.zenleno.study.R;
import com.zenleno.study.base.BaseActivity;
import com.zenleno.study.data.remote.AppLoginClient;
import com.zenleno.study.ui.about.AgreementActivity;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class LoginActivity extends BaseActivity {

    /**
     * One thread, so provider lookup, SMS sending and login requests queue behind each other in
     * submission order instead of running concurrently; shut down in onDestroy.
     */
    private final ExecutorService ioExecutor = Executors.newSingleThreadExecutor();

    private CheckBox agreementCheckbox;
    private ScrollView loginScroll;
    private TextView statusView;
    private Button mobileButton;
    private Button smsLoginButton;
    private TextView sendSmsButton;
    private EditText phoneInput;
    private EditText smsCodeInput;
    private View oneClickPanel;
    private View smsPanel;
    private View loginModeSelector;
    private View wechatDivider;
    private AppCompatButton oneClickModeButton;
    private AppCompatButton smsModeButton;
    private AppCompatButton wechatButton;
    private AliyunOneClickLogin oneClickLogin;
    private CountDownTimer smsCountDownTimer;
    /**
     * True while a login or SMS request is pending; every click entry point and selectLoginMode
     * return early while it is set, and updateSendSmsButtonState reads it.
     */
    private boolean busy;
    /**
     * Kept apart from busy so the send-code button stays disabled for the whole cooldown even
     * after setBusy(false) re-enables the other controls.
     */
    private boolean smsCountDownRunning;

    /**
     * Handles the broadcast sent by WechatLoginBridge.publishResult: a non-empty error takes
     * precedence over a code, and a result with neither only clears busy and shows the WeChat
     * label as status text.
     */
    private final BroadcastReceiver wechatReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String error = intent.getStringExtra(WechatLoginBridge.EXTRA_ERROR);
            String code = intent.getStringExtra(WechatLoginBridge.EXTRA_CODE);
            if (!TextUtils.isEmpty(error)) {
                setBusy(false, error);
            } else if (!TextUtils.isEmpty(code)) {
                submitWechatCode(code);
            } else {
                setBusy(false, getString(R.string.login_wechat));
            }
        }
    };

    public static void start(Context context) {
        context.startActivity(new Intent(context, LoginActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        initView();
        // Registered as not exported, so only broadcasts from this app reach it; unregistered
        // again in onDestroy.
        ContextCompat.registerReceiver(this, wechatReceiver,
                new IntentFilter(WechatLoginBridge.ACTION_RESULT), ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    protected void initImmersionBar() {
        ImmersionBar.with(this).transparentStatusBar().statusBarDarkFont(false).init();
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(wechatReceiver);
        // Stops queued background requests so none of them starts after the screen is destroyed.
        ioExecutor.shutdownNow();
        if (oneClickLogin != null) {
            oneClickLogin.closeAuthorizationPage();
        }
        if (smsCountDownTimer != null) {
            smsCountDownTimer.cancel();
        }
        super.onDestroy();
    }

    private void initView() {
        agreementCheckbox = findViewById(R.id.checkbox_login_agreement);
        loginScroll = findViewById(R.id.login_scroll);
        statusView = findViewById(R.id.tv_login_status);
        mobileButton = findViewById(R.id.btn_mobile_login);
        smsLoginButton = findViewById(R.id.btn_sms_login);
        sendSmsButton = findViewById(R.id.btn_send_sms_code);
        phoneInput = findViewById(R.id.input_login_phone);
        smsCodeInput = findViewById(R.id.input_login_sms_code);
        oneClickPanel = findViewById(R.id.panel_one_click_login);
        smsPanel = findViewById(R.id.panel_sms_login);
        loginModeSelector = findViewById(R.id.login_mode_selector);
        wechatDivider = findViewById(R.id.panel_wechat_divider);
        oneClickModeButton = findViewById(R.id.btn_login_mode_one_click);
        smsModeButton = findViewById(R.id.btn_login_mode_sms);
        wechatButton = findViewById(R.id.btn_wechat_login);
        wechatButton.setSupportBackgroundTintList(ContextCompat.getColorStateList(this, R.color.wechat_green));

        findViewById(R.id.btn_login_back).setOnClickListener(v -> finish());
        findViewById(R.id.tv_login_agreement).setOnClickListener(v ->
                AgreementActivity.start(this, AgreementActivity.DOC_AGREEMENT));
        findViewById(R.id.tv_login_privacy).setOnClickListener(v ->
                AgreementActivity.start(this, AgreementActivity.DOC_PRIVACY));
        oneClickModeButton.setOnClickListener(v -> selectLoginMode(false));
        smsModeButton.setOnClickListener(v -> selectLoginMode(true));
        mobileButton.setOnClickListener(v -> startMobileLogin());
        sendSmsButton.setOnClickListener(v -> sendSmsCode());
        smsLoginButton.setOnClickListener(v -> submitSmsLogin());
        wechatButton.setOnClickListener(v -> startWechatLogin());
        // Shows the one-click panel as the default before the provider list arrives;
        // applyLoginProviders may switch to SMS later.
        selectLoginMode(false);

        // The callback hands the mobile token to the server login on the executor; onError only
        // clears busy and shows the given message.
        oneClickLogin = new AliyunOneClickLogin(this, new AliyunOneClickLogin.Callback() {
            @Override
            public void onToken(String token) {
                setBusy(true, getString(R.string.login_processing));
                ioExecutor.execute(() -> finishLogin(new AppLoginClient(LoginActivity.this).loginWithMobile(token)));
            }

            @Override
            public void onError(String message) {
                setBusy(false, message);
            }
        });
        loadLoginProviders();
    }

    /**
     * Fetches the provider list off the UI thread and applies it back on the UI thread, since
     * applyLoginProviders touches views.
     */
    private void loadLoginProviders() {
        ioExecutor.execute(() -> {
            AppLoginClient.LoginProvidersResult result = new AppLoginClient(this).getLoginProviders();
            runOnUiThread(() -> applyLoginProviders(result));
        });
    }

    /**
     * On failure it only shows the message and leaves the default one-click layout in place. The
     * mode selector appears only when both one-click and SMS are available; for example,
     * oneClick=false with sms=true hides the selector and opens the SMS panel. With neither
     * available, both panels are hidden and a no-method message is shown.
     */
    private void applyLoginProviders(AppLoginClient.LoginProvidersResult result) {
        if (!result.success) {
            statusView.setText(result.message);
            statusView.setVisibility(View.VISIBLE);
            return;
        }

        oneClickModeButton.setVisibility(result.oneClickAvailable ? View.VISIBLE : View.GONE);
        smsModeButton.setVisibility(result.smsAvailable ? View.VISIBLE : View.GONE);
        wechatButton.setVisibility(result.wechatAvailable ? View.VISIBLE : View.GONE);
        wechatDivider.setVisibility(result.wechatAvailable ? View.VISIBLE : View.GONE);
        loginModeSelector.setVisibility(result.oneClickAvailable && result.smsAvailable ? View.VISIBLE : View.GONE);

        if (result.oneClickAvailable) {
            selectLoginMode(false);
        } else if (result.smsAvailable) {
            selectLoginMode(true);
        } else {
            oneClickPanel.setVisibility(View.GONE);
            smsPanel.setVisibility(View.GONE);
            setBusy(false, getString(R.string.login_no_available_method));
        }
    }

    /**
     * Works in two steps: fetch the auth config on the executor, then pass authToken, schemeCode
     * and sceneId to the one-click component on the UI thread. On success busy stays true until
     * the callback's onToken or onError runs.
     */
    private void startMobileLogin() {
        if (!validateAgreement() || busy) {
            return;
        }
        setBusy(true, getString(R.string.login_authorizing));
        ioExecutor.execute(() -> {
            AppLoginClient.MobileAuthConfigResult result = new AppLoginClient(this).getMobileAuthConfig();
            runOnUiThread(() -> {
                if (!result.success) {
                    setBusy(false, result.message);
                    return;
                }
                oneClickLogin.start(result.authToken, result.schemeCode, result.sceneId);
            });
        });
    }

    /**
     * When the request is sent, busy stays true until wechatReceiver gets a result broadcast; it
     * is cleared here only if the bridge could not start.
     */
    private void startWechatLogin() {
        if (!validateAgreement() || busy) {
            return;
        }
        setBusy(true, getString(R.string.login_authorizing));
        WechatLoginBridge.StartResult result = WechatLoginBridge.start(this);
        if (!result.success) {
            setBusy(false, result.message);
        }
    }

    /**
     * Checks the phone number locally before any network call. On server success it clears busy,
     * starts the resend cooldown from retryAfterSeconds and moves focus to the code field.
     */
    private void sendSmsCode() {
        if (!validateAgreement() || busy) {
            return;
        }
        String phone = phoneInput.getText().toString().trim();
        if (!isValidPhone(phone)) {
            setBusy(false, getString(R.string.login_sms_phone_invalid));
            phoneInput.requestFocus();
            return;
        }

        setBusy(true, getString(R.string.login_sms_sending));
        ioExecutor.execute(() -> {
            AppLoginClient.SmsCodeResult result = new AppLoginClient(this).sendSmsCode(phone);
            runOnUiThread(() -> {
                if (!result.success) {
                    setBusy(false, result.message);
                    return;
                }
                setBusy(false, getString(R.string.login_sms_sent));
                startSmsCountDown(result.retryAfterSeconds);
                smsCodeInput.requestFocus();
            });
        });
    }

    private void submitSmsLogin() {
        if (!validateAgreement() || busy) {
            return;
        }
        String phone = phoneInput.getText().toString().trim();
        String smsCode = smsCodeInput.getText().toString().trim();
        if (!isValidPhone(phone)) {
            setBusy(false, getString(R.string.login_sms_phone_invalid));
            phoneInput.requestFocus();
            return;
        }
        // The code must be exactly four digits: "1234" passes, while "123" or "12345" is rejected
        // before any network call.
        if (!smsCode.matches("\\d{4}")) {
            setBusy(false, getString(R.string.login_sms_code_invalid));
            smsCodeInput.requestFocus();
            return;
        }

        setBusy(true, getString(R.string.login_processing));
        ioExecutor.execute(() -> finishLogin(new AppLoginClient(this).loginWithSmsCode(phone, smsCode)));
    }

    /**
     * Called from the broadcast receiver and skips the agreement and busy checks that
     * startWechatLogin applied when the flow began.
     */
    private void submitWechatCode(String code) {
        setBusy(true, getString(R.string.login_processing));
        ioExecutor.execute(() -> finishLogin(new AppLoginClient(this).loginWithWechat(code)));
    }

    /**
     * Invoked on the executor thread, so all UI work is posted back. On success it closes the
     * one-click authorization page if that component exists, shows a toast and returns RESULT_OK
     * to the caller.
     */
    private void finishLogin(AppLoginClient.LoginResult result) {
        runOnUiThread(() -> {
            if (!result.success) {
                setBusy(false, result.message);
                return;
            }
            if (oneClickLogin != null) {
                oneClickLogin.closeAuthorizationPage();
            }
            Toast.makeText(this, R.string.login_success, Toast.LENGTH_SHORT).show();
            setResult(RESULT_OK);
            finish();
        });
    }

    /**
     * When the box is unchecked, shows the agreement-required message through setBusy(false, ...)
     * and returns false.
     */
    private boolean validateAgreement() {
        if (agreementCheckbox.isChecked()) {
            return true;
        }
        setBusy(false, getString(R.string.login_agreement_required));
        return false;
    }

    /**
     * Ignored while busy, so the panel of a pending flow stays in view. The scroll reset is posted
     * so it runs after the visibility changes are laid out; the empty status at the end hides
     * statusView.
     */
    private void selectLoginMode(boolean useSms) {
        if (busy) {
            return;
        }
        oneClickModeButton.setSelected(!useSms);
        smsModeButton.setSelected(useSms);
        oneClickPanel.setVisibility(useSms ? View.GONE : View.VISIBLE);
        smsPanel.setVisibility(useSms ? View.VISIBLE : View.GONE);
        phoneInput.clearFocus();
        smsCodeInput.clearFocus();
        loginScroll.post(() -> loginScroll.scrollTo(0, 0));
        setBusy(false, "");
    }

    /**
     * Replaces any running timer. For example, retryAfterSeconds 60 gives a 60000 ms timer ticking
     * every second. onTick rounds the remaining time up, so 59400 ms shows 60, and the floor of 1
     * keeps it from showing 0 before onFinish restores the label.
     */
    private void startSmsCountDown(int seconds) {
        if (smsCountDownTimer != null) {
            smsCountDownTimer.cancel();
        }
        smsCountDownRunning = true;
        updateSendSmsButtonState();
        // The long literal keeps the multiplication in long arithmetic.
        smsCountDownTimer = new CountDownTimer(seconds * 1000L, 1000L) {
            @Override
            public void onTick(long millisUntilFinished) {
                int remainingSeconds = Math.max(1, (int) Math.ceil(millisUntilFinished / 1000D));
                sendSmsButton.setText(getString(R.string.login_sms_resend, remainingSeconds));
            }

            @Override
            public void onFinish() {
                smsCountDownRunning = false;
                sendSmsButton.setText(R.string.login_sms_send);
                updateSendSmsButtonState();
            }
        };
        smsCountDownTimer.start();
    }

    private boolean isValidPhone(String phoneNumber) {
        // Requires 11 digits, a leading 1 and a second digit from 3 to 9: 13812345678 passes,
        // while 12812345678 and 1381234567 fail. Callers trim the input first.
        return phoneNumber.matches("^1[3-9]\\d{9}$");
    }

    /**
     * Acts as the single switch for UI lock state. The status text is hidden when the message is
     * empty, and the action controls are disabled while value is true, with the three login
     * buttons dimmed to 0.6 alpha. The send-code button goes through updateSendSmsButtonState
     * because it also depends on the countdown.
     */
    private void setBusy(boolean value, String message) {
        busy = value;
        statusView.setText(message);
        statusView.setVisibility(TextUtils.isEmpty(message) ? View.GONE : View.VISIBLE);
        oneClickModeButton.setEnabled(!value);
        smsModeButton.setEnabled(!value);
        mobileButton.setEnabled(!value);
        smsLoginButton.setEnabled(!value);
        phoneInput.setEnabled(!value);
        smsCodeInput.setEnabled(!value);
        wechatButton.setEnabled(!value);
        mobileButton.setAlpha(value ? 0.6F : 1F);
        smsLoginButton.setAlpha(value ? 0.6F : 1F);
        wechatButton.setAlpha(value ? 0.6F : 1F);
        updateSendSmsButtonState();
    }

    private void updateSendSmsButtonState() {
        // For example, after an SMS is sent busy is false but the countdown is running, so the
        // button stays disabled at 0.55 alpha until onFinish.
        boolean enabled = !busy && !smsCountDownRunning;
        sendSmsButton.setEnabled(enabled);
        sendSmsButton.setAlpha(enabled ? 1F : 0.55F);
    }
}
