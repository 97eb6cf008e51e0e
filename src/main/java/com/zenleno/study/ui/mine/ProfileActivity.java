/*
 * Shows and edits the signed-in user's profile: nickname, gender, birthday, bio and avatar. The
 * profile* fields hold the last applied values; applyProfileData fills them and renderProfile
 * copies them into the views. Every server call (load, field update, avatar upload) runs on one
 * background executor, then posts back to the UI thread, where a response with data replaces all
 * local fields and triggers a full re-render. Edits go through dialogs: a centred text dialog for
 * nickname and bio, and bottom dialogs for gender and birthday, each sending a request that
 * carries only the changed field.
 */
package com.zenleno.study.ui.mine;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.bumptech.glide.Glide;
import com.gyf.immersionbar.ImmersionBar;
import com.zenleno.study.R;
import com.zenleno.study.base.BaseActivity;
import com.zenleno.study.data.repository.RepositoryProvider;
import com.zenleno.study.data.repository.UserRepository;
import com.zenleno.study.data.result.DataResult;
import com.zenleno.study.ui.mine.model.UserProfileResponse;
import com.zenleno.study.ui.mine.model.UserProfileUpdateRequest;
import com.zenleno.study.util.DataResultUi;

import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 个人资料页，负责展示资料、编辑资料和头像。
 */
public class ProfileActivity extends BaseActivity {

    /**
     * Gender codes are sent in update requests and compared with the gender the server returns;
     * genderLabelForCode and updateGenderStyle treat any other value as unset.
     */
    private static final String GENDER_CODE_MALE = "male";
    private static final String GENDER_CODE_FEMALE = "female";
    private static final String GENDER_CODE_SECRET = "secret";

    /**
     * 文本编辑弹窗的保存回调。
     */
    private interface OnTextSavedListener {
        /**
         * Gets the dialog text after trimming, so it may be an empty string but never has leading
         * or trailing spaces.
         */
        void onSaved(String value);
    }

    private ImageView ivAvatar;
    private TextView tvNicknameValue;
    private TextView tvGenderValue;
    private TextView tvBirthdayValue;
    private TextView tvBioValue;

    /**
     * A single thread runs the load, update and upload calls one after another in the order they
     * were queued, so a later save cannot finish before an earlier one.
     */
    private final ExecutorService ioExecutor = Executors.newSingleThreadExecutor();
    /**
     * Registered as a field initializer so registration happens before the activity starts;
     * onAvatarPicked gets null when the picker is cancelled.
     */
    private final ActivityResultLauncher<String> avatarPickerLauncher =
            registerForActivityResult(new ActivityResultContracts.GetContent(), this::onAvatarPicked);

    /**
     * These fields are never null after applyProfileData: absent values become "", and the
     * nickname falls back to the default nickname string.
     */
    private String profileNickname;
    private String profileGender;
    private String profileBirthday;
    private String profileBio;
    private String profileAvatarUri;

    /**
     * Convenience entry point; the intent carries no extras because the page loads its own data.
     */
    public static void start(Context context) {
        context.startActivity(new Intent(context, ProfileActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        initView();
        // Fills the fields with defaults before the first render so renderProfile never sees null,
        // and the page shows placeholders until loadProfile's response arrives.
        applyProfileData(null);
        renderProfile();
        loadProfile();
    }

    @Override
    protected void initImmersionBar() {
        ImmersionBar.with(this).transparentStatusBar().statusBarDarkFont(true).init();
    }

    /**
     * 初始化个人资料页交互。
     */
    private void initView() {
        initCommonTitleBar(R.string.profile_title, true, true);

        ivAvatar = findViewById(R.id.iv_profile_avatar);
        tvNicknameValue = findViewById(R.id.tv_profile_nickname_value);
        tvGenderValue = findViewById(R.id.tv_profile_gender_value);
        tvBirthdayValue = findViewById(R.id.tv_profile_birthday_value);
        tvBioValue = findViewById(R.id.tv_profile_bio_value);

        // The avatar and the camera badge share one listener, and both open the system content
        // picker filtered to image MIME types.
        View.OnClickListener pickAvatarClick = v -> avatarPickerLauncher.launch("image/*");
        findViewById(R.id.iv_profile_avatar).setOnClickListener(pickAvatarClick);
        findViewById(R.id.iv_profile_camera).setOnClickListener(pickAvatarClick);

        findViewById(R.id.row_nickname).setOnClickListener(v ->
                showEditDialog(R.string.profile_edit_nickname, profileNickname, 16, value -> {
                    UserProfileUpdateRequest request = new UserProfileUpdateRequest();
                    // An empty nickname (for example, all spaces trimmed away) is replaced with
                    // the default nickname rather than sent blank, while an empty bio at 123 is
                    // sent as an empty string.
                    request.nickname = TextUtils.isEmpty(value) ? getString(R.string.default_nickname) : value;
                    submitProfileUpdate(request);
                }));

        findViewById(R.id.row_bio).setOnClickListener(v ->
                showEditDialog(R.string.profile_edit_bio, profileBio, 20, value -> {
                    UserProfileUpdateRequest request = new UserProfileUpdateRequest();
                    request.bio = value;
                    submitProfileUpdate(request);
                }));

        findViewById(R.id.row_gender).setOnClickListener(v -> showGenderDialog());
        findViewById(R.id.row_birthday).setOnClickListener(v -> showBirthdayDialog());
    }

    /**
     * 请求个人资料。
     */
    private void loadProfile() {
        UserRepository repository = RepositoryProvider.userRepository(this);
        // The repository is fetched on the UI thread, and only the call itself runs on the
        // executor; UI work is posted back with runOnUiThread.
        ioExecutor.execute(() -> {
            DataResult<UserProfileResponse> result = repository.getProfile();
            UserProfileResponse response = result.getData();
            runOnUiThread(() -> {
                // A null result body or a body without data counts as failure; the current fields
                // stay as they were and only an error toast appears.
                if (response == null || response.data == null) {
                    Toast.makeText(this, DataResultUi.errorMessage(result, getString(R.string.profile_load_failed)), Toast.LENGTH_LONG).show();
                    return;
                }
                applyProfileData(response.data);
                renderProfile();
                // A fallback result still carries data, so the page renders it first and then adds
                // a toast built by DataResultUi.fallbackMessage.
                if (result.isFallback()) {
                    Toast.makeText(this, DataResultUi.fallbackMessage(result), Toast.LENGTH_LONG).show();
                }
            });
        });
    }

    /**
     * 展示用户基本信息和头像。
     */
    private void renderProfile() {
        // 展示用户基本信息和头像。
        tvNicknameValue.setText(profileNickname);
        // The nickname is always styled as a filled value because applyProfileData guarantees it
        // is non-empty.
        tvNicknameValue.setTextColor(getColor(R.color.text_profile_value));
        tvNicknameValue.setTypeface(Typeface.DEFAULT_BOLD);
        // An unrecognised gender code maps to "", so it shows the "please select" placeholder like
        // an unset one.
        setOptionalValue(tvGenderValue, genderLabelForCode(profileGender), R.string.please_select);
        setOptionalValue(tvBirthdayValue, profileBirthday, R.string.please_set);
        setOptionalValue(tvBioValue, profileBio, R.string.profile_bio_hint);
        renderAvatar();
    }

    /**
     * 展示头像，没有头像地址时使用默认头像。
     */
    private void renderAvatar() {
        // A request can finish after the page is destroyed, when Glide refuses to start a load.
        if (isDestroyed()) {
            return;
        }
        // An empty URI skips Glide and sets the default drawable at once; with a URI, the same
        // drawable is the placeholder while loading and the image on load failure.
        if (TextUtils.isEmpty(profileAvatarUri)) {
            ivAvatar.setImageResource(R.drawable.img_default_avatar);
            return;
        }
        Glide.with(this)
                .load(profileAvatarUri)
                .placeholder(R.drawable.img_default_avatar)
                .error(R.drawable.img_default_avatar)
                .into(ivAvatar);
    }

    /**
     * 统一处理可选项的占位文字和样式。
     */
    private void setOptionalValue(TextView targetView, String value, int emptyRes) {
        // Empty values show a hint resource in hint color and normal weight; real values show in
        // value color and bold, so both branches must set all three properties to undo the other's
        // style.
        if (TextUtils.isEmpty(value)) {
            targetView.setText(emptyRes);
            targetView.setTextColor(getColor(R.color.text_profile_hint));
            targetView.setTypeface(Typeface.DEFAULT);
            return;
        }
        targetView.setText(value);
        targetView.setTextColor(getColor(R.color.text_profile_value));
        targetView.setTypeface(Typeface.DEFAULT_BOLD);
    }

    /**
     * 展示文本编辑弹窗。
     */
    private void showEditDialog(int titleRes,
                                String currentValue,
                                int maxLength,
                                OnTextSavedListener listener) {
        // 展示文本编辑弹窗。
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_profile_input, null, false);

        TextView tvTitle = view.findViewById(R.id.tv_input_title);
        EditText etInput = view.findViewById(R.id.et_input_value);
        TextView tvCount = view.findViewById(R.id.tv_input_count);

        tvTitle.setText(titleRes);
        etInput.setText(currentValue);
        // Puts the cursor at the end of the existing text, or at 0 when there is none, so the user
        // can append right away.
        etInput.setSelection(TextUtils.isEmpty(currentValue) ? 0 : currentValue.length());
        // The LengthFilter caps typing at maxLength characters (16 for nickname, 20 for bio), and
        // the counter shows the same limit.
        etInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
        updateInputCount(tvCount, currentValue, maxLength);

        etInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Recounts on every change; for example, typing a fifth character into a bio shows
                // 5 out of 20 through the profile_input_count format.
                updateInputCount(tvCount, s == null ? "" : s.toString(), maxLength);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        view.findViewById(R.id.tv_input_cancel).setOnClickListener(v -> dialog.dismiss());
        view.findViewById(R.id.tv_input_save).setOnClickListener(v -> {
            // The listener runs before dismiss, and it only queues a request; the row text updates
            // later, when submitProfileUpdate's response is applied.
            listener.onSaved(etInput.getText().toString().trim());
            dialog.dismiss();
        });

        dialog.setContentView(view);
        // The window's size and gravity are set after show, once the dialog has been shown and its
        // window is in use.
        dialog.show();
        // 调整弹窗尺寸和位置。
        setupCenterDialogWindow(dialog);
    }

    /**
     * 更新输入框字数统计。
     */
    private void updateInputCount(TextView targetView, String value, int maxLength) {
        String text = value == null ? "" : value;
        targetView.setText(getString(
                R.string.profile_input_count,
                text.length(),
                maxLength));
    }

    /**
     * 展示性别选择弹窗。
     */
    private void showGenderDialog() {
        Dialog dialog = createBottomDialog();
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_profile_gender, null, false);
        TextView tvMale = view.findViewById(R.id.tv_gender_male);
        TextView tvSecret = view.findViewById(R.id.tv_gender_secret);
        TextView tvFemale = view.findViewById(R.id.tv_gender_female);

        // Highlights the option for the current gender before any tap so the dialog opens showing
        // the current choice.
        updateGenderStyle(tvMale, tvSecret, tvFemale);

        view.findViewById(R.id.tv_close_gender).setOnClickListener(v -> dialog.dismiss());
        // Each option sends at once and closes the dialog; the highlight and row label change only
        // after the server response comes back through submitProfileUpdate.
        tvMale.setOnClickListener(v -> {
            UserProfileUpdateRequest request = new UserProfileUpdateRequest();
            request.gender = GENDER_CODE_MALE;
            submitProfileUpdate(request);
            dialog.dismiss();
        });
        tvSecret.setOnClickListener(v -> {
            UserProfileUpdateRequest request = new UserProfileUpdateRequest();
            request.gender = GENDER_CODE_SECRET;
            submitProfileUpdate(request);
            dialog.dismiss();
        });
        tvFemale.setOnClickListener(v -> {
            UserProfileUpdateRequest request = new UserProfileUpdateRequest();
            request.gender = GENDER_CODE_FEMALE;
            submitProfileUpdate(request);
            dialog.dismiss();
        });

        dialog.setContentView(view);
        dialog.show();
        setupBottomDialogWindow(dialog);
    }

    /**
     * 根据当前选择状态刷新样式。
     */
    private void updateGenderStyle(TextView tvMale, TextView tvSecret, TextView tvFemale) {
        updateGenderOption(tvMale, TextUtils.equals(profileGender, GENDER_CODE_MALE));
        updateGenderOption(tvSecret, TextUtils.equals(profileGender, GENDER_CODE_SECRET));
        updateGenderOption(tvFemale, TextUtils.equals(profileGender, GENDER_CODE_FEMALE));
        // With no gender set, the secret option is shown selected as the default highlight,
        // although nothing is sent until the user taps.
        if (TextUtils.isEmpty(profileGender)) {
            updateGenderOption(tvSecret, true);
        }
    }

    /**
     * 设置性别按钮的选中和未选中样式。
     */
    private void updateGenderOption(TextView optionView, boolean selected) {
        // Unselected options get a transparent background so that a view that was highlighted
        // before loses its selected drawable.
        optionView.setBackgroundResource(selected ? R.drawable.bg_profile_option_selected : android.R.color.transparent);
        optionView.setTextColor(getColor(selected ? R.color.text_brown : R.color.text_profile_hint));
        optionView.setTypeface(selected ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
    }

    /**
     * 展示出生日期选择弹窗。
     */
    private void showBirthdayDialog() {
        Dialog dialog = createBottomDialog();
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_profile_birthday, null, false);
        NumberPicker numberYear = view.findViewById(R.id.np_year);
        NumberPicker numberMonth = view.findViewById(R.id.np_month);
        NumberPicker numberDay = view.findViewById(R.id.np_day);

        // Ranges are set before the values below so that setValue lands inside the configured
        // bounds.
        setupBirthdayPickers(numberYear, numberMonth, numberDay);

        // Returns the stored date, or the fixed default date when the stored text is empty or not
        // yyyy-MM-dd.
        int[] birthdaySelection = parseBirthday(profileBirthday);
        numberYear.setValue(birthdaySelection[0]);
        numberMonth.setValue(birthdaySelection[1]);
        updateDayPicker(numberDay, birthdaySelection[0], birthdaySelection[1], birthdaySelection[2]);

        // A one-element array because the lambdas need a mutable flag; it records whether any
        // wheel moved while the dialog was open.
        final boolean[] changed = {false};
        NumberPicker.OnValueChangeListener saveListener = (picker, oldVal, newVal) -> {
            // Year or month changes first shrink or grow the day range and clamp the day, then
            // save, so the saved date is always a real date.
            updateDayPicker(numberDay, numberYear.getValue(), numberMonth.getValue(), numberDay.getValue());
            // Each wheel change rewrites profileBirthday and re-renders the row immediately,
            // before anything is sent.
            saveBirthdaySelection(numberYear, numberMonth, numberDay);
            changed[0] = true;
        };
        numberYear.setOnValueChangedListener(saveListener);
        numberMonth.setOnValueChangedListener(saveListener);
        numberDay.setOnValueChangedListener((picker, oldVal, newVal) -> {
            saveBirthdaySelection(numberYear, numberMonth, numberDay);
            changed[0] = true;
        });

        // Only the close button sends the update, and only when a wheel moved, so opening and
        // closing without changes makes no request.
        view.findViewById(R.id.tv_close_birthday).setOnClickListener(v -> {
            if (changed[0]) {
                UserProfileUpdateRequest request = new UserProfileUpdateRequest();
                request.birthday = profileBirthday;
                submitProfileUpdate(request);
            }
            dialog.dismiss();
        });

        dialog.setContentView(view);
        dialog.show();
        setupBottomDialogWindow(dialog);
    }

    /**
     * 选择头像后上传，成功后刷新资料。
     */
    private void onAvatarPicked(Uri uri) {
        // A null URI means the picker was dismissed without a choice, so nothing is uploaded.
        if (uri == null) {
            return;
        }
        UserRepository repository = RepositoryProvider.userRepository(this);
        ioExecutor.execute(() -> {
            DataResult<UserProfileResponse> result = repository.uploadAvatar(uri);
            UserProfileResponse response = result.getData();
            runOnUiThread(() -> {
                // On failure the old avatar stays in place; on success the whole returned profile,
                // not just the avatar, replaces the local fields.
                if (response == null || response.data == null) {
                    Toast.makeText(this, DataResultUi.errorMessage(result, getString(R.string.profile_save_failed)), Toast.LENGTH_LONG).show();
                    return;
                }
                applyProfileData(response.data);
                renderProfile();
            });
        });
    }

    /**
     * 把用户资料回填到本地字段。
     */
    private void applyProfileData(UserProfileResponse.UserProfileData data) {
        // 把用户资料回填到本地字段。
        profileNickname = data == null || TextUtils.isEmpty(data.nickname)
                ? getString(R.string.default_nickname)
                : data.nickname;
        // Null fields become "" so that TextUtils checks and renderProfile treat missing and empty
        // values the same way.
        profileGender = data == null || data.gender == null ? "" : data.gender;
        profileBirthday = data == null || data.birthday == null ? "" : data.birthday;
        profileBio = data == null || data.bio == null ? "" : data.bio;
        profileAvatarUri = data == null || data.avatarUrl == null ? "" : data.avatarUrl;
    }

    /**
     * 提交资料更新，成功后把返回的资料回填到本地字段。
     */
    private void submitProfileUpdate(UserProfileUpdateRequest request) {
        UserRepository repository = RepositoryProvider.userRepository(this);
        ioExecutor.execute(() -> {
            DataResult<UserProfileResponse> result = repository.updateProfile(request);
            UserProfileResponse response = result.getData();
            runOnUiThread(() -> {
                // The response, not the request, is the source of truth: on success all five
                // fields are overwritten with server values, which also replaces any locally
                // staged birthday.
                if (response == null || response.data == null) {
                    Toast.makeText(this, DataResultUi.errorMessage(result, getString(R.string.profile_save_failed)), Toast.LENGTH_LONG).show();
                    return;
                }
                applyProfileData(response.data);
                renderProfile();
            });
        });
    }

    /**
     * 把性别编码转换成页面展示文案。
     */
    private String genderLabelForCode(String code) {
        // TextUtils.equals accepts null, so a null or unknown code falls through to "".
        if (TextUtils.equals(code, GENDER_CODE_MALE)) {
            return getString(R.string.gender_male);
        }
        if (TextUtils.equals(code, GENDER_CODE_FEMALE)) {
            return getString(R.string.gender_female);
        }
        if (TextUtils.equals(code, GENDER_CODE_SECRET)) {
            return getString(R.string.gender_secret);
        }
        return "";
    }

    /**
     * 创建底部弹出弹窗。
     */
    private Dialog createBottomDialog() {
        // Built without a title and dismissible by back or outside tap; callers set content and
        // then call setupBottomDialogWindow after show.
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        return dialog;
    }

    /**
     * 设置底部弹窗位置和尺寸。
     */
    private void setupBottomDialogWindow(Dialog dialog) {
        // 设置底部弹窗位置和尺寸。
        Window window = dialog.getWindow();
        if (window == null) {
            return;
        }
        // A transparent window background lets the inflated layout's own background and corners
        // show instead of the default dialog frame.
        window.setBackgroundDrawableResource(android.R.color.transparent);
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.gravity = Gravity.BOTTOM;
        // Bottom sheets dim the page slightly more (0.55) than the centred input dialog (0.45).
        params.dimAmount = 0.55f;
        window.setAttributes(params);
    }

    /**
     * 设置居中弹窗位置和尺寸。
     */
    private void setupCenterDialogWindow(Dialog dialog) {
        Window window = dialog.getWindow();
        if (window == null) {
            return;
        }
        window.setBackgroundDrawableResource(android.R.color.transparent);
        WindowManager.LayoutParams params = window.getAttributes();
        // Width is the screen width minus the margin on both sides; for example, 1080 px with a 48
        // px margin gives 984 px.
        params.width = getResources().getDisplayMetrics().widthPixels
                - getResources().getDimensionPixelSize(R.dimen.profile_input_dialog_margin_horizontal) * 2;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.gravity = Gravity.CENTER;
        params.dimAmount = 0.45f;
        window.setAttributes(params);
    }

    /**
     * 初始化年月日选择器。
     */
    private void setupBirthdayPickers(NumberPicker numberYear, NumberPicker numberMonth, NumberPicker numberDay) {
        int currentYear = Calendar.getInstance().get(Calendar.YEAR);
        // Years run from 1970 to the current year, months 1 to 12, and days start at 1 to 31 until
        // updateDayPicker narrows them for the chosen month.
        numberYear.setMinValue(1970);
        numberYear.setMaxValue(currentYear);
        numberMonth.setMinValue(1);
        numberMonth.setMaxValue(12);
        numberDay.setMinValue(1);
        numberDay.setMaxValue(31);
        // The formatter zero-pads months and days in the wheels, for example 3 shows as 03, but it
        // changes only the display, not the picker value.
        numberMonth.setFormatter(value -> String.format(Locale.getDefault(), "%02d", value));
        numberDay.setFormatter(value -> String.format(Locale.getDefault(), "%02d", value));
        styleNumberPicker(numberYear);
        styleNumberPicker(numberMonth);
        styleNumberPicker(numberDay);
    }

    /**
     * 统一年月日滚轮样式。
     */
    private void styleNumberPicker(NumberPicker numberPicker) {
        // 统一年月日滚轮样式。
        numberPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        // setSelectionDividerHeight exists only from API 29; on older versions the default divider
        // stays.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            numberPicker.setSelectionDividerHeight(0);
        }
        for (int index = 0; index < numberPicker.getChildCount(); index++) {
            View child = numberPicker.getChildAt(index);
            // The inner EditText is the child that draws the selected number, so text color, size
            // and weight are set on it directly.
            if (child instanceof EditText) {
                EditText editText = (EditText) child;
                editText.setTextColor(getColor(R.color.text_brown));
                // getDimension already returns pixels, so the size is applied with COMPLEX_UNIT_PX
                // to avoid scaling it twice.
                editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_subtitle));
                editText.setTypeface(Typeface.DEFAULT_BOLD);
            }
        }
        numberPicker.invalidate();
    }

    /**
     * 根据当前年月更新日期滚轮范围。
     */
    private void updateDayPicker(NumberPicker numberDay, int year, int month, int selectedDay) {
        int maxDay = maxDayOfMonth(year, month);
        // Clamps the day to the month's length; for example, day 31 with month 2 of 2023 becomes
        // 28.
        int normalizedDay = Math.min(selectedDay, maxDay);
        numberDay.setMinValue(1);
        // The maximum is set before the value so the clamped value always lies inside the new
        // range.
        numberDay.setMaxValue(maxDay);
        numberDay.setValue(normalizedDay);
    }

    /**
     * 计算当前月份的最大天数。
     */
    private int maxDayOfMonth(int year, int month) {
        Calendar calendar = Calendar.getInstance();
        // Day 1 first, so today's 29th to 31st can't roll a shorter month into the next.
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.set(Calendar.YEAR, year);
        // Calendar months are zero-based, so month 2 from the picker becomes index 1;
        // getActualMaximum then gives 29 for 2024 and 28 for 2023.
        calendar.set(Calendar.MONTH, month - 1);
        return calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
    }

    /**
     * 把出生日期文本拆成年月日数组。
     */
    private int[] parseBirthday(String birthday) {
        // 把出生日期文本拆成年月日数组。
        if (TextUtils.isEmpty(birthday) || !birthday.matches("\\d{4}-\\d{2}-\\d{2}")) {
            // The fallback date is used both for empty and malformed text, so the dialog always
            // opens on a valid selection.
            return new int[]{1996, 2, 12};
        }
        // The regex has already fixed the positions, so the substrings are always digits; for
        // example, "2001-07-15" gives {2001, 7, 15}.
        return new int[]{
                Integer.parseInt(birthday.substring(0, 4)),
                Integer.parseInt(birthday.substring(5, 7)),
                Integer.parseInt(birthday.substring(8, 10))
        };
    }

    /**
     * 把年月日组合成标准日期字符串。
     */
    private String formatDate(int year, int month, int day) {
        // 把年月日组合成标准日期字符串。
        return String.format(Locale.US, "%04d-%02d-%02d", year, month, day);
    }

    /**
     * 保存用户新选择的生日。
     */
    private void saveBirthdaySelection(NumberPicker numberYear, NumberPicker numberMonth, NumberPicker numberDay) {
        // 保存用户新选择的生日。
        profileBirthday = formatDate(
                numberYear.getValue(),
                numberMonth.getValue(),
                numberDay.getValue());
        // Re-renders so the birthday row shows the staged value while the dialog is still open.
        renderProfile();
    }

    @Override
    protected void onDestroy() {
        // 释放页面持有的资源。
        ioExecutor.shutdownNow();
        // Queued requests are dropped by shutdownNow before the activity is torn down; a callback
        // that still gets posted relies on renderAvatar's isDestroyed check.
        super.onDestroy();
    }
}
