/*
 * Exercises the sign-in, profile, settings and about screens against a local back end started
 * fresh for each test. Most tests sign in through signIn, which calls AppLoginClient directly, and
 * then open the screen under test. The login tests instead drive LoginActivity's fields and read
 * its status line, typing the code that backend.smsCodeFor exposes. The session lives in the
 * shared preferences read by tokens(). One test sets a system property that shortens token life,
 * which is why tearDown clears it.
 */
package com.zenleno.study.ui.mine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import com.zenleno.study.R;
import com.zenleno.study.TestBackend;
import com.zenleno.study.data.remote.AppLoginClient;
import com.zenleno.study.data.repository.RepositoryProvider;
import com.zenleno.study.ui.about.AboutActivity;
import com.zenleno.study.ui.about.AgreementActivity;
import com.zenleno.study.ui.auth.LoginActivity;
import com.zenleno.study.ui.main.MainActivity;
import com.zenleno.study.ui.settings.SettingsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Locale;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class MineTest {

    /**
     * Its last four digits end the default nickname the tests expect.
     */
    private static final String PHONE = "13812345678";

    private final TestBackend backend = new TestBackend();
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        backend.start();
    }

    @After
    public void tearDown() {
        backend.stop();
        System.clearProperty("study.server.tokenTtlSeconds");
    }

    @Test
    public void smsLoginSignsInAndTheMineTabThenShowsTheProfile() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        main.get().findViewById(R.id.tab_mine).performClick();
        // Gives the signed-out profile read time to finish before the card text and the absence of
        // a toast are checked.
        TestBackend.settle(1000);
        assertEquals("登录 / 注册", text(main.get(), R.id.tv_nickname));
        // Reading the signed-out profile is no failure: no toast shows.
        assertNull(ShadowToast.getTextOfLatestToast());
        main.get().findViewById(R.id.card_user).performClick();
        Intent open = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), open.getComponent().getClassName());

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, open).setup().get();
        // The back end offers SMS only: its panel shows, the one-click and WeChat entries go.
        TestBackend.await("providers", () -> login.findViewById(R.id.panel_sms_login).isShown());
        assertEquals(View.GONE, login.findViewById(R.id.btn_wechat_login).getVisibility());
        assertEquals(View.GONE, login.findViewById(R.id.panel_one_click_login).getVisibility());
        ((CheckBox) login.findViewById(R.id.checkbox_login_agreement)).setChecked(true);
        type(login, R.id.input_login_phone, PHONE);
        login.findViewById(R.id.btn_send_sms_code).performClick();
        // Once a code is sent, the button is disabled and counts down, so a second tap cannot ask
        // for another code.
        TestBackend.await("code sent", () -> "验证码已发送".equals(text(login, R.id.tv_login_status)));
        TextView send = login.findViewById(R.id.btn_send_sms_code);
        assertFalse(send.isEnabled());
        assertTrue(send.getText().toString(), send.getText().toString().endsWith("秒后重发"));

        // The code is read from the back end rather than fixed, so the test does not depend on how
        // codes are made.
        type(login, R.id.input_login_sms_code, backend.smsCodeFor(PHONE));
        login.findViewById(R.id.btn_sms_login).performClick();
        TestBackend.await("login", login::isFinishing);
        assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
        assertTrue(AppLoginClient.state(context).authenticated);

        // Pausing and resuming the main activity makes the mine tab read the profile again, now
        // signed in.
        main.pause().resume();
        TestBackend.await("profile", () -> "研学者5678".equals(text(main.get(), R.id.tv_nickname)));
        assertEquals("这个人很懒，还没有写签名", text(main.get(), R.id.tv_signature));
        main.get().findViewById(R.id.card_user).performClick();
        assertEquals(ProfileActivity.class.getName(),
                shadowOf(main.get()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void loginInputIsCheckedLocallyAndAWrongCodeShowsTheBackEndsMessage() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        TestBackend.await("providers", () -> login.findViewById(R.id.panel_sms_login).isShown());
        type(login, R.id.input_login_phone, PHONE);
        login.findViewById(R.id.btn_send_sms_code).performClick();
        // With the agreement unchecked, even a valid number is refused before anything is sent.
        assertEquals("请先阅读并同意用户协议和隐私政策", text(login, R.id.tv_login_status));

        ((CheckBox) login.findViewById(R.id.checkbox_login_agreement)).setChecked(true);
        // Refused on the spot, before any request: no "sending" state, no code issued.
        for (String phone : new String[]{"12812345678", "1381234567", "138123456789"}) {
            type(login, R.id.input_login_phone, phone);
            login.findViewById(R.id.btn_send_sms_code).performClick();
            assertEquals("请输入正确的 11 位手机号", text(login, R.id.tv_login_status));
            assertTrue(login.findViewById(R.id.btn_send_sms_code).isEnabled());
        }
        // smsCodeFor gives null for a number never sent a code, which shows the refused numbers
        // caused no request.
        assertNull(backend.smsCodeFor("12812345678"));

        type(login, R.id.input_login_phone, PHONE);
        login.findViewById(R.id.btn_send_sms_code).performClick();
        TestBackend.await("code sent", () -> backend.smsCodeFor(PHONE) != null
                && "验证码已发送".equals(text(login, R.id.tv_login_status)));
        // Three digits fail the local four-digit check.
        type(login, R.id.input_login_sms_code, "123");
        login.findViewById(R.id.btn_sms_login).performClick();
        assertEquals("请输入 4 位数字验证码", text(login, R.id.tv_login_status));

        String code = backend.smsCodeFor(PHONE);
        // Picking whichever of 0000 and 1111 differs from the issued code gives a wrong code of
        // the right shape, so the refusal must come from the back end.
        type(login, R.id.input_login_sms_code, code.equals("0000") ? "1111" : "0000");
        login.findViewById(R.id.btn_sms_login).performClick();
        TestBackend.await("refusal", () -> "验证码错误".equals(text(login, R.id.tv_login_status)));
        assertFalse(login.isFinishing());
        assertFalse(AppLoginClient.state(context).authenticated);
        // After the refusal the screen stays open, stays signed out and lets the user try again.
        assertTrue(login.findViewById(R.id.btn_sms_login).isEnabled());
    }

    @Test
    public void oneClickAndWechatLoginEndInTheirOwnMessages() {
        // Without an answer about providers, every entry is offered.
        backend.stop();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        TestBackend.await("providers failure", () -> "登录方式读取失败，请稍后重试".equals(text(login, R.id.tv_login_status)));
        assertTrue(login.findViewById(R.id.btn_wechat_login).isShown());
        assertTrue(login.findViewById(R.id.btn_mobile_login).isShown());
        ((CheckBox) login.findViewById(R.id.checkbox_login_agreement)).setChecked(true);

        login.findViewById(R.id.btn_wechat_login).performClick();
        // This message is checked at once, with no await, while the back end is still down.
        assertEquals("微信登录尚未配置", text(login, R.id.tv_login_status));

        // The back end is started again so the one-click request gets a real answer. The button
        // turning enabled again marks that answer.
        backend.start();
        login.findViewById(R.id.btn_mobile_login).performClick();
        TestBackend.await("one-click answer", () -> login.findViewById(R.id.btn_mobile_login).isEnabled());
        assertEquals("本机号码一键登录服务未配置，请使用短信验证码登录", text(login, R.id.tv_login_status));
        assertFalse(login.isFinishing());
    }

    @Test
    public void profileEditsAreSavedToTheBackEndAndShown() {
        signIn();
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        TestBackend.await("profile", () -> "研学者5678".equals(text(profile, R.id.tv_profile_nickname_value)));
        assertEquals("请选择", text(profile, R.id.tv_profile_gender_value));

        profile.findViewById(R.id.row_nickname).performClick();
        Dialog input = ShadowDialog.getLatestDialog();
        ((EditText) input.findViewById(R.id.et_input_value)).setText("  古建迷  ");
        // The counter counts the untrimmed text: two spaces, three characters and two spaces make
        // 7. The nickname saved and shown is the trimmed three characters.
        assertEquals("7/16", ((TextView) input.findViewById(R.id.tv_input_count)).getText().toString());
        input.findViewById(R.id.tv_input_save).performClick();
        TestBackend.await("nickname", () -> "古建迷".equals(text(profile, R.id.tv_profile_nickname_value)));

        profile.findViewById(R.id.row_gender).performClick();
        // No save button is pressed here; tapping the choice is enough for the value to reach the
        // back end.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_gender_female).performClick();
        TestBackend.await("gender", () -> "女".equals(text(profile, R.id.tv_profile_gender_value)));

        // The birthday goes out in Latin digits whatever digits the device's language writes.
        Locale deviceLocale = Locale.getDefault();
        Locale.setDefault(Locale.forLanguageTag("ar-EG"));
        try {
            profile.findViewById(R.id.row_birthday).performClick();
            Dialog wheels = ShadowDialog.getLatestDialog();
            NumberPicker day = wheels.findViewById(R.id.np_day);
            // NumberPicker.setValue does not fire the listener, so the test calls it itself with
            // the old value 12 and the new value 20.
            day.setValue(20);
            shadowOf(day).getOnValueChangeListener().onValueChange(day, 12, 20);
            // Closing the wheel dialog sends the birthday. settle gives that request time before
            // the locale is restored.
            wheels.findViewById(R.id.tv_close_birthday).performClick();
            TestBackend.settle(1000);
        } finally {
            Locale.setDefault(deviceLocale);
        }

        // A fresh screen reads all three back from the back end.
        ProfileActivity again = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        TestBackend.await("reload", () -> "古建迷".equals(text(again, R.id.tv_profile_nickname_value)));
        assertEquals("女", text(again, R.id.tv_profile_gender_value));
        assertEquals("1996-02-20", text(again, R.id.tv_profile_birthday_value));
    }

    @Test
    public void anAvatarUploadShowsTheNewAvatarUrl() throws Exception {
        signIn();
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        TestBackend.await("profile", () -> "研学者5678".equals(text(profile, R.id.tv_profile_nickname_value)));
        profile.findViewById(R.id.iv_profile_camera).performClick();
        // The camera icon asks for any image through ACTION_GET_CONTENT and waits for a result.
        Intent pick = shadowOf(profile).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());

        // Writes a real 8×8 PNG to a temp file and hands its file URI back as the picked image.
        File png = File.createTempFile("avatar", ".png");
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", png);
        shadowOf(profile).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        ImageView avatar = profile.findViewById(R.id.iv_profile_avatar);
        // glideModel reads the URL Glide is loading into the view, so the wait ends once the
        // avatar points at an uploaded file.
        TestBackend.await("avatar", () -> String.valueOf(glideModel(avatar)).contains("/uploads/"));
        String url = String.valueOf(glideModel(avatar));
        assertTrue(url, url.startsWith("http://127.0.0.1:" + TestBackend.port() + "/uploads/avatars/"));
        // The repository's profile must hold the same URL, so the view shows what the back end
        // stored.
        assertEquals(url, RepositoryProvider.userRepository(context).getProfile().getData().data.avatarUrl);

        // A page closed before its profile, avatar and all, arrives drops the answer.
        ActivityController<ProfileActivity> closed = Robolectric.buildActivity(ProfileActivity.class).setup();
        // The sleep lets the profile answer be queued before the page is destroyed. Idling
        // afterwards delivers it, and the test passes only if nothing throws.
        Thread.sleep(1000);
        closed.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void settingsSwitchesSurviveARestartAndSignOutReturnsToSignedOut() {
        signIn();
        ActivityController<SettingsActivity> first = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity settings = first.get();
        assertTrue(((SwitchCompat) settings.findViewById(R.id.switch_notification)).isChecked());
        assertFalse(((SwitchCompat) settings.findViewById(R.id.switch_vibration)).isChecked());
        // Tapping the rows, not the switches, must flip both values. Destroying this screen and
        // building a new one shows the values were stored.
        settings.findViewById(R.id.row_settings_notification).performClick();
        settings.findViewById(R.id.row_settings_vibration).performClick();
        first.pause().stop().destroy();

        SettingsActivity again = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertFalse(((SwitchCompat) again.findViewById(R.id.switch_notification)).isChecked());
        assertTrue(((SwitchCompat) again.findViewById(R.id.switch_vibration)).isChecked());

        // The sign-out row shows only while signed in; the last check finds it gone after
        // sign-out.
        View logout = again.findViewById(R.id.row_settings_logout);
        assertEquals(View.VISIBLE, logout.getVisibility());
        logout.performClick();
        // Sign-out asks first, and the positive button confirms it.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestBackend.await("sign-out", again::isFinishing);
        assertEquals("已退出登录", ShadowToast.getTextOfLatestToast());
        assertFalse(AppLoginClient.state(context).authenticated);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.tab_mine).performClick();
        TestBackend.await("mine tab", () -> "登录 / 注册".equals(text(main, R.id.tv_nickname)));
        main.findViewById(R.id.card_user).performClick();
        assertEquals(LoginActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        SettingsActivity signedOut = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals(View.GONE, signedOut.findViewById(R.id.row_settings_logout).getVisibility());
    }

    @Test
    public void aboutShowsTheVersionAndOpensTheAgreementAndPrivacyPages() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals("关于我们", text(about, R.id.tv_title));
        assertEquals("V1.2", text(about, R.id.tv_about_version_value));

        String[] titles = {"用户协议", "隐私政策"};
        int[] rows = {R.id.row_about_agreement, R.id.row_about_privacy};
        for (int i = 0; i < rows.length; i++) {
            about.findViewById(rows[i]).performClick();
            Intent intent = shadowOf(about).getNextStartedActivity();
            AgreementActivity page = Robolectric.buildActivity(AgreementActivity.class, intent).setup().get();
            assertEquals(titles[i], text(page, R.id.tv_title));
            // A length over 100 shows real page text was loaded, not an empty view.
            assertTrue(text(page, R.id.tv_agreement_content).length() > 100);
        }
    }

    @Test
    public void aRequestWithAnExpiredTokenGetsARefreshedSessionAndSucceeds() throws Exception {
        backend.stop();
        // The back end restarts with a one-second token life, so the token saved by signIn is
        // stale after the 1.2 s sleep.
        System.setProperty("study.server.tokenTtlSeconds", "1");
        backend.start();
        signIn();
        String expired = tokens().getString("access_token", "");
        Thread.sleep(1200);

        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        TestBackend.await("profile", () -> "研学者5678".equals(text(profile, R.id.tv_profile_nickname_value)));
        // No toast and a changed access token together show the client refreshed the session by
        // itself instead of reporting the expired one.
        assertNull(ShadowToast.getTextOfLatestToast());
        assertNotEquals(expired, tokens().getString("access_token", ""));
        assertTrue(AppLoginClient.state(context).authenticated);
    }

    /**
     * Signs in through AppLoginClient without the login screen. Both calls must report success,
     * which needs the back end running.
     */
    private void signIn() {
        AppLoginClient client = new AppLoginClient(context);
        assertTrue(client.sendSmsCode(PHONE).success);
        assertTrue(client.loginWithSmsCode(PHONE, backend.smsCodeFor(PHONE)).success);
    }

    /**
     * Holds the session whose access_token entry the expired-token test compares before and after
     * the refresh.
     */
    private SharedPreferences tokens() {
        return context.getSharedPreferences("app_auth_session", Context.MODE_PRIVATE);
    }

    /**
     * Reads the model from the text of the request Glide stores in the view's tag. For text such
     * as …[model=X, transcodeClass=…, the 7 characters of "[model=" are skipped and X is returned.
     * A missing tag or missing model gives null.
     */
    private static Object glideModel(ImageView view) {
        Object request = view.getTag(com.bumptech.glide.R.id.glide_custom_view_target_tag);
        if (request == null) {
            return null;
        }
        String text = request.toString();
        int start = text.indexOf("[model=");
        return start < 0 ? null : text.substring(start + 7, text.indexOf(", transcodeClass", start));
    }

    /**
     * Sets the whole text in one step, as pasted input would, with no per-key events.
     */
    private static void type(Activity activity, int id, String value) {
        ((EditText) activity.findViewById(id)).setText(value);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
