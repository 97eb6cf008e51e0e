/*
 * Collects a check-in note, up to six photos and a one-shot location fix, then saves them as a
 * local record marked as pending sync. Photos come from the camera or the gallery after a confirm
 * dialog and a runtime permission request. Each image is downscaled and re-encoded as JPEG on a
 * single background executor, and the resulting path is added to photoPaths on the UI thread,
 * which refreshes the grid adapter. Submitting validates the IDs, asks for location permission and
 * starts one location request with a 12-second timeout. A valid fix builds the entity and inserts
 * it through the repository, while every failure path goes through finishLocationWithError.
 */
package com.zenleno.study.ui.checkin;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.gyf.immersionbar.ImmersionBar;
import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.XXPermissions;
import com.hjq.permissions.permission.PermissionLists;
import com.hjq.permissions.permission.base.IPermission;
import com.zenleno.study.R;
import com.zenleno.study.base.BaseActivity;
import com.zenleno.study.data.local.CheckInRecordEntity;
import com.zenleno.study.data.repository.RepositoryProvider;
import com.zenleno.study.data.result.DataResult;
import com.zenleno.study.util.DataResultUi;
import com.zenleno.study.util.GsonUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 打卡页，负责采集文案、照片和定位信息。
 */
public class CheckInActivity extends BaseActivity implements CheckInPhotoAdapter.PhotoActionListener {

    /**
     * Intent extra keys written by createIntent and read back in onCreate and bindBaseInfo, so
     * both sides must use these same constants.
     */
    private static final String EXTRA_CHECKIN_TYPE = "extra_checkin_type";
    private static final String EXTRA_ROUTE_NAME = "extra_route_name";
    private static final String EXTRA_SPOT_NAME = "extra_spot_name";
    private static final String EXTRA_SPOT_ID = "extra_spot_id";
    private static final String EXTRA_ROUTE_ID = "extra_route_id";
    /**
     * Character cap on the note; the text watcher cuts anything past this length and shows the
     * limit dialog.
     */
    private static final int MAX_CONTENT_COUNT = 200;
    /**
     * Package-visible photo limit, checked before the source sheet opens, when a gallery batch is
     * trimmed, again after compression, and in appendPhotoPath.
     */
    static final int MAX_PHOTO_COUNT = 6;
    /**
     * Delay after which an unanswered location request is treated as a failed location.
     */
    private static final long LOCATION_TIMEOUT_MS = 12000L;

    /**
     * Absolute paths of compressed JPEGs in display order; changed only on the UI thread, by
     * delete clicks and by the runOnUiThread callbacks after compression, and serialized to JSON
     * on save.
     */
    private final List<String> photoPaths = new ArrayList<>();
    /**
     * Held in a field so the same reference can be posted and later removed; when it runs, it ends
     * the submit attempt with the generic location failure message.
     */
    private final Runnable locationTimeoutRunnable = () -> finishLocationWithError(getString(R.string.checkin_location_failed));

    private TextView tvTypeValue;
    private TextView tvRouteValue;
    private TextView tvSpotValue;
    private TextView tvTimeValue;
    private TextView tvContentCount;
    private EditText etContent;
    private CheckInPhotoAdapter photoAdapter;
    private View submitButton;

    private ExecutorService ioExecutor;
    private AMapLocationClient locationClient;
    /**
     * True only while the watcher trims the text itself, so the afterTextChanged call caused by
     * its own delete returns early instead of re-entering the trim.
     */
    private boolean adjustingContent;
    /**
     * Blocks a second submit while a permission request, location request or save is in flight;
     * setSubmitting also disables the button.
     */
    private boolean submitting;
    /**
     * Keeps repeated over-length edits from stacking several limit dialogs; reset by the dialog's
     * dismiss listener.
     */
    private boolean limitDialogShowing;
    /**
     * Both IDs default to 0 when the extras are missing; a spotId of 0 makes submitCheckIn stop
     * with the invalid-context message.
     */
    private int spotId;
    private int routeId;

    /**
     * Set by launchCamera before the camera opens and cleared in onTakePictureResult, which
     * deletes the raw file after compressing it.
     */
    private Uri pendingCameraUri;
    private File pendingCameraRawFile;

    /**
     * Both launchers are registered as field initializers, during construction, which meets the
     * rule that registerForActivityResult must be called before the activity is started.
     */
    private final ActivityResultLauncher<Uri> takePictureLauncher =
            registerForActivityResult(new ActivityResultContracts.TakePicture(), this::onTakePictureResult);
    private final ActivityResultLauncher<String> pickImagesLauncher =
            registerForActivityResult(new ActivityResultContracts.GetMultipleContents(), this::onImagesPicked);

    /**
     * 启动打卡页（不带景点和路线 ID）
     */
    public static void start(Context context, String checkInType, String routeName, String spotName) {
        context.startActivity(createIntent(context, checkInType, routeName, spotName));
    }

    /**
     * 启动打卡页入口
     */
    public static void start(
            Context context,
            int spotId,
            int routeId,
            String checkInType,
            String routeName,
            String spotName
    ) {
        context.startActivity(createIntent(context, spotId, routeId, checkInType, routeName, spotName));
    }

    /**
     * 创建打卡页 Intent（不带景点和路线 ID）
     */
    public static Intent createIntent(Context context, String checkInType, String routeName, String spotName) {
        // Both IDs become 0, so a page opened this way can show and collect data but its submit
        // fails the spotId check before asking for location.
        return createIntent(context, 0, 0, checkInType, routeName, spotName);
    }

    /**
     * 创建打卡页 Intent
     */
    public static Intent createIntent(
            Context context,
            int spotId,
            int routeId,
            String checkInType,
            String routeName,
            String spotName
    ) {
        Intent intent = new Intent(context, CheckInActivity.class);
        intent.putExtra(EXTRA_SPOT_ID, spotId);
        intent.putExtra(EXTRA_ROUTE_ID, routeId);
        intent.putExtra(EXTRA_CHECKIN_TYPE, checkInType);
        intent.putExtra(EXTRA_ROUTE_NAME, routeName);
        intent.putExtra(EXTRA_SPOT_NAME, spotName);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_checkin);
        // A missing extra reads as 0.
        spotId = getIntent().getIntExtra(EXTRA_SPOT_ID, 0);
        routeId = getIntent().getIntExtra(EXTRA_ROUTE_ID, 0);
        // One thread, so compression batches and the database insert run one after another in the
        // order they were queued.
        ioExecutor = Executors.newSingleThreadExecutor();
        initView();
        bindBaseInfo();
    }

    @Override
    protected void initImmersionBar() {
        ImmersionBar.with(this).transparentStatusBar().statusBarDarkFont(true).init();
    }

    @Override
    protected void onDestroy() {
        if (ioExecutor != null) {
            // shutdownNow discards queued compression or save tasks that have not started yet.
            ioExecutor.shutdownNow();
        }
        if (submitButton != null) {
            // Cancels a pending location timeout so it does not run after the page is destroyed.
            submitButton.removeCallbacks(locationTimeoutRunnable);
        }
        destroyLocationClient();
        super.onDestroy();
    }

    /**
     * 初始化页面控件、照片适配器和文本监听
     */
    private void initView() {
        initCommonTitleBar(R.string.checkin_title, true, true);

        tvTypeValue = findViewById(R.id.tv_checkin_type_value);
        tvRouteValue = findViewById(R.id.tv_checkin_route_value);
        tvSpotValue = findViewById(R.id.tv_checkin_spot_value);
        tvTimeValue = findViewById(R.id.tv_checkin_time_value);
        tvContentCount = findViewById(R.id.tv_checkin_content_count);
        etContent = findViewById(R.id.et_checkin_content);

        RecyclerView rvPhotos = findViewById(R.id.rv_checkin_photos);
        // Photos are shown in a three-column grid.
        rvPhotos.setLayoutManager(new GridLayoutManager(this, 3));
        photoAdapter = new CheckInPhotoAdapter();
        photoAdapter.setPhotoActionListener(this);
        rvPhotos.setAdapter(photoAdapter);
        rvPhotos.setItemViewCacheSize(12);
        rvPhotos.setNestedScrollingEnabled(false);
        // Gives the adapter the initially empty list before any photo is added.
        updatePhotoGrid();

        // Shows a count of 0 against the maximum before the user types.
        updateContentCount(0);
        etContent.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (adjustingContent || editable == null) {
                    return;
                }
                int textLength = editable.length();
                // Example: pasting text that brings the length to 230 deletes characters 200 to
                // 230, sets the counter to 200 and shows the limit dialog.
                if (textLength > MAX_CONTENT_COUNT) {
                    // editable.delete triggers afterTextChanged again synchronously; this flag
                    // makes that nested call return at once.
                    adjustingContent = true;
                    editable.delete(MAX_CONTENT_COUNT, textLength);
                    adjustingContent = false;
                    updateContentCount(MAX_CONTENT_COUNT);
                    showContentLimitDialog();
                    return;
                }
                updateContentCount(textLength);
            }
        });

        submitButton = findViewById(R.id.btn_checkin_submit);
        submitButton.setOnClickListener(v -> submitCheckIn());
    }

    /**
     * 回填路线、景点和当前时间
     */
    private void bindBaseInfo() {
        // Missing or empty extras are replaced with default strings, and persistCheckIn later
        // reads these label texts back as the values to store.
        String checkInType = getIntent().getStringExtra(EXTRA_CHECKIN_TYPE);
        String routeName = getIntent().getStringExtra(EXTRA_ROUTE_NAME);
        String spotName = getIntent().getStringExtra(EXTRA_SPOT_NAME);

        if (TextUtils.isEmpty(checkInType)) {
            checkInType = getString(R.string.checkin_default_type);
        }
        if (TextUtils.isEmpty(routeName)) {
            routeName = getString(R.string.no_data);
        }
        if (TextUtils.isEmpty(spotName)) {
            spotName = getString(R.string.no_data);
        }

        // The displayed time is when the page was built; the stored checkInTime is taken again at
        // save time.
        String openTime = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.getDefault()).format(new Date());
        tvTypeValue.setText(checkInType);
        tvRouteValue.setText(routeName);
        tvSpotValue.setText(spotName);
        tvTimeValue.setText(openTime);
    }

    /**
     * 处理新增照片按钮点击
     */
    @Override
    public void onAddClick() {
        if (photoPaths.size() >= MAX_PHOTO_COUNT) {
            Toast.makeText(this, R.string.checkin_photo_max, Toast.LENGTH_SHORT).show();
            return;
        }
        // The source sheet offers camera or album, each asked behind its own permission.
        showPhotoSourceDialog();
    }

    /**
     * 删除指定位置照片
     */
    @Override
    public void onDeleteClick(int position) {
        // Positions outside the current list are ignored instead of throwing.
        if (position < 0 || position >= photoPaths.size()) {
            return;
        }
        photoPaths.remove(position);
        updatePhotoGrid();
    }

    /**
     * 展示照片来源弹层
     */
    private void showPhotoSourceDialog() {
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_checkin_photo_source, null, false);
        AlertDialog dialog = new AlertDialog.Builder(this).setView(dialogView).create();
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        // Each source first closes the sheet, then shows the explanation dialog; the system
        // permission request starts only from that dialog's confirm button.
        dialogView.findViewById(R.id.row_source_camera).setOnClickListener(v -> {
            dialog.dismiss();
            showPermissionDialog(this::requestCameraPermission);
        });
        dialogView.findViewById(R.id.row_source_album).setOnClickListener(v -> {
            dialog.dismiss();
            showPermissionDialog(this::requestAlbumPermission);
        });
        dialogView.findViewById(R.id.btn_source_cancel).setOnClickListener(v -> dialog.dismiss());
        dialog.show();
    }

    /**
     * 展示权限申请弹层
     */
    private void showPermissionDialog(Runnable onConfirm) {
        // Explanation dialog shown before any system permission prompt; onConfirm runs only after
        // a confirm click, and cancel drops the action.
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_checkin_permission, null, false);
        AlertDialog dialog = new AlertDialog.Builder(this).setView(dialogView).create();
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        dialogView.findViewById(R.id.btn_permission_cancel).setOnClickListener(v -> dialog.dismiss());
        dialogView.findViewById(R.id.btn_permission_confirm).setOnClickListener(v -> {
            dialog.dismiss();
            onConfirm.run();
        });
        dialog.show();
    }

    /**
     * 申请相机权限后拉起拍照
     */
    private void requestCameraPermission() {
        List<IPermission> permissions = new ArrayList<>();
        permissions.add(PermissionLists.getCameraPermission());
        requestPermissions(permissions, this::launchCamera);
    }

    /**
     * 申请相册图片权限后拉起选图
     */
    private void requestAlbumPermission() {
        List<IPermission> permissions = new ArrayList<>();
        permissions.add(PermissionLists.getReadMediaImagesPermission());
        // On grant, the system picker opens for any image MIME type and may return several items.
        requestPermissions(permissions, () -> pickImagesLauncher.launch("image/*"));
    }

    /**
     * 统一发起权限请求
     */
    private void requestPermissions(List<IPermission> permissions, Runnable onGranted) {
        // All permissions go into a single request so one callback reports them together.
        XXPermissions xxPermissions = XXPermissions.with(this);
        for (IPermission permission : permissions) {
            xxPermissions.permission(permission);
        }
        xxPermissions.request(new OnPermissionCallback() {
            @Override
            public void onResult(List<IPermission> grantedList, List<IPermission> deniedList) {
                // A single denied permission cancels the action; onGranted runs only when the
                // denied list is empty.
                if (!deniedList.isEmpty()) {
                    Toast.makeText(CheckInActivity.this, R.string.checkin_permission_denied, Toast.LENGTH_SHORT).show();
                    return;
                }
                onGranted.run();
            }
        });
    }

    /**
     * 拉起系统相机拍照
     */
    private void launchCamera() {
        try {
            // Full-size camera output goes to a temporary checkin/raw folder in app-specific
            // external storage and is removed after compression.
            File rawDir = new File(getExternalFilesDir(null), "checkin/raw");
            if (!rawDir.exists() && !rawDir.mkdirs()) {
                Toast.makeText(this, R.string.checkin_save_failed, Toast.LENGTH_SHORT).show();
                return;
            }
            pendingCameraRawFile = new File(rawDir, "raw_" + System.currentTimeMillis() + ".jpg");
            // The authority is the package name plus ".fileprovider"; getUriForFile throws if no
            // provider with that authority covers the file, and the catch turns that into the
            // camera-failed toast.
            pendingCameraUri = FileProvider.getUriForFile(
                    this,
                    getPackageName() + ".fileprovider",
                    pendingCameraRawFile
            );
            takePictureLauncher.launch(pendingCameraUri);
        } catch (Exception exception) {
            Toast.makeText(this, R.string.checkin_camera_failed, Toast.LENGTH_SHORT).show();
        }
    }

    private void onTakePictureResult(boolean success) {
        // A cancelled capture reports false; the pending fields are then kept and overwritten by
        // the next launch.
        if (!success || pendingCameraUri == null) {
            return;
        }
        // The pending values are copied into locals and cleared before the background work starts,
        // so a later launch can set new ones without touching this task.
        Uri sourceUri = pendingCameraUri;
        File rawFile = pendingCameraRawFile;
        pendingCameraUri = null;
        pendingCameraRawFile = null;

        ioExecutor.execute(() -> {
            String compressedPath = compressAndSaveImage(sourceUri);
            // The raw file is deleted whether compression succeeded or not.
            if (rawFile != null && rawFile.exists()) {
                //noinspection ResultOfMethodCallIgnored
                rawFile.delete();
            }
            runOnUiThread(() -> {
                if (TextUtils.isEmpty(compressedPath)) {
                    Toast.makeText(CheckInActivity.this, R.string.checkin_save_failed, Toast.LENGTH_SHORT).show();
                    return;
                }
                // appendPhotoPath checks the limit again, because gallery results may have filled
                // the free slots while this capture was compressing.
                appendPhotoPath(compressedPath);
            });
        });
    }

    private void onImagesPicked(List<Uri> uris) {
        if (uris == null || uris.isEmpty()) {
            return;
        }
        // Example: with 4 photos present and 5 picked, remain is 2 and only the first two URIs are
        // compressed.
        int remain = MAX_PHOTO_COUNT - photoPaths.size();
        if (remain <= 0) {
            Toast.makeText(this, R.string.checkin_photo_max, Toast.LENGTH_SHORT).show();
            return;
        }

        List<Uri> targetUris = uris.size() > remain ? uris.subList(0, remain) : uris;
        ioExecutor.execute(() -> {
            List<String> compressedPaths = new ArrayList<>();
            for (Uri uri : targetUris) {
                String compressedPath = compressAndSaveImage(uri);
                // Images that fail to decode or save are skipped; the failure toast appears only
                // when the whole batch fails.
                if (!TextUtils.isEmpty(compressedPath)) {
                    compressedPaths.add(compressedPath);
                }
            }
            runOnUiThread(() -> {
                if (compressedPaths.isEmpty()) {
                    Toast.makeText(CheckInActivity.this, R.string.checkin_save_failed, Toast.LENGTH_SHORT).show();
                    return;
                }
                // Another batch may have been added while this one was compressed.
                int free = Math.max(0, MAX_PHOTO_COUNT - photoPaths.size());
                photoPaths.addAll(compressedPaths.subList(0, Math.min(free, compressedPaths.size())));
                updatePhotoGrid();
            });
        });
    }

    /**
     * Runs on the executor: decodes at a reduced sample size, writes a JPEG at quality 82 into
     * checkin/photos and returns its absolute path, or "" on any failure. Once a bitmap is
     * decoded, it is recycled on every exit path.
     */
    private String compressAndSaveImage(Uri sourceUri) {
        Bitmap bitmap = decodeBitmap(sourceUri, 1600, 1600);
        if (bitmap == null) {
            return "";
        }

        File targetDir = new File(getExternalFilesDir(null), "checkin/photos");
        if (!targetDir.exists() && !targetDir.mkdirs()) {
            bitmap.recycle();
            return "";
        }

        // The file name combines the current millis with a random 0 to 999 suffix, which makes
        // collisions less likely when a batch is written within the same millisecond.
        File targetFile = new File(
                targetDir,
                "checkin_" + System.currentTimeMillis() + "_" + (int) (Math.random() * 1000) + ".jpg"
        );
        try (FileOutputStream fos = new FileOutputStream(targetFile)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 82, fos);
            fos.flush();
            return targetFile.getAbsolutePath();
        } catch (Exception exception) {
            return "";
        } finally {
            bitmap.recycle();
        }
    }

    /**
     * Two passes over the same URI: a bounds-only decode reads the image size, then a second
     * stream decodes pixels with the computed inSampleSize. The stream is reopened because the
     * first pass has already read it, and any exception returns null.
     */
    private Bitmap decodeBitmap(Uri uri, int reqWidth, int reqHeight) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            try (InputStream boundsStream = getContentResolver().openInputStream(uri)) {
                if (boundsStream == null) {
                    return null;
                }
                // With inJustDecodeBounds set, decodeStream returns no bitmap and only fills
                // outWidth and outHeight.
                BitmapFactory.decodeStream(boundsStream, null, options);
            }

            options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
            options.inJustDecodeBounds = false;
            try (InputStream dataStream = getContentResolver().openInputStream(uri)) {
                if (dataStream == null) {
                    return null;
                }
                return BitmapFactory.decodeStream(dataStream, null, options);
            }
        } catch (Exception exception) {
            return null;
        }
    }

    /**
     * Returns the largest power of two that keeps both halved dimensions, divided by it, at or
     * above the request. Example: 6400x4800 against 1600 gives halves 3200x2400, passes at 1 and
     * 2, fails at 4, and returns 2, so the image decodes at 3200x2400. A 4000x3000 image gives
     * halves of 2000x1500; 1500 is below 1600, so it returns 1 and decodes at full size.
     */
    private int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;
        if (height > reqHeight || width > reqWidth) {
            int halfHeight = height / 2;
            int halfWidth = width / 2;
            while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }
        return Math.max(1, inSampleSize);
    }

    /**
     * Used for camera results; empty paths are ignored, and a full list shows the limit toast
     * instead of adding.
     */
    private void appendPhotoPath(String photoPath) {
        if (TextUtils.isEmpty(photoPath)) {
            return;
        }
        if (photoPaths.size() >= MAX_PHOTO_COUNT) {
            Toast.makeText(this, R.string.checkin_photo_max, Toast.LENGTH_SHORT).show();
            return;
        }
        photoPaths.add(photoPath);
        updatePhotoGrid();
    }

    private void updatePhotoGrid() {
        // Called after every change to photoPaths to refresh the grid.
        photoAdapter.submitPhotos(photoPaths);
    }

    private void updateContentCount(int count) {
        // The format resource takes the current count and the maximum.
        tvContentCount.setText(getString(R.string.checkin_content_count, count, MAX_CONTENT_COUNT));
    }

    /**
     * The flag stops a second dialog while one is open. hideKeyboard runs before the dialog is
     * shown and again 120 ms later, posted on the dialog view.
     */
    private void showContentLimitDialog() {
        if (limitDialogShowing) {
            return;
        }
        limitDialogShowing = true;
        hideKeyboard();
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_checkin_hint, null, false);
        AlertDialog dialog = new AlertDialog.Builder(this).setView(dialogView).create();
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        dialogView.findViewById(R.id.btn_hint_cancel).setOnClickListener(v -> dialog.dismiss());
        dialogView.findViewById(R.id.btn_hint_confirm).setOnClickListener(v -> dialog.dismiss());
        // The flag is reset on any dismissal, including back presses; both buttons only dismiss.
        dialog.setOnDismissListener(d -> limitDialogShowing = false);
        dialog.show();
        dialogView.postDelayed(this::hideKeyboard, 120);
    }

    /**
     * The content field and the currently focused view can differ, so each is handled separately.
     */
    private void hideKeyboard() {
        if (etContent != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(etContent.getWindowToken(), 0);
            }
            etContent.clearFocus();
        }

        View focused = getCurrentFocus();
        if (focused != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(focused.getWindowToken(), 0);
            }
            focused.clearFocus();
        }
    }

    /**
     * 提交打卡数据并写入本地表。
     */
    private void submitCheckIn() {
        if (submitting) {
            return;
        }
        // Set before validation so the button is disabled at once; every later exit resets it,
        // either through finishLocationWithError or in the save callback.
        setSubmitting(true);
        // spotId must be positive while routeId may be 0; a page opened without IDs fails here.
        if (spotId <= 0 || routeId < 0) {
            finishLocationWithError(getString(R.string.checkin_context_invalid));
            return;
        }
        requestLocationAndSubmit();
    }

    /**
     * 申请定位权限后获取当前位置并提交打卡。
     */
    private void requestLocationAndSubmit() {
        // Fine and coarse location are requested together; any denial, including a coarse-only
        // grant, ends with the permission-required message.
        XXPermissions.with(this)
                .permission(PermissionLists.getAccessFineLocationPermission())
                .permission(PermissionLists.getAccessCoarseLocationPermission())
                .request(new OnPermissionCallback() {
                    @Override
                    public void onResult(List<IPermission> grantedList, List<IPermission> deniedList) {
                        if (!deniedList.isEmpty()) {
                            finishLocationWithError(getString(R.string.checkin_location_permission_required));
                            return;
                        }
                        locateForSubmit();
                    }
                });
    }

    /**
     * 获取本次打卡定位，超时后按定位失败处理。
     */
    private void locateForSubmit() {
        try {
            // Privacy display and consent flags are set on the location library before the client
            // is constructed; the constructor can throw, and the catch reports that as a location
            // failure.
            AMapLocationClient.updatePrivacyShow(getApplicationContext(), true, true);
            AMapLocationClient.updatePrivacyAgree(getApplicationContext(), true);
            // Releases any earlier client so that only one location request is active.
            destroyLocationClient();
            locationClient = new AMapLocationClient(getApplicationContext());
            AMapLocationClientOption option = new AMapLocationClientOption();
            option.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
            // One-shot mode makes the listener expect a single result; setOnceLocationLatest asks
            // for the most recent fix in that mode.
            option.setOnceLocation(true);
            option.setOnceLocationLatest(true);
            option.setNeedAddress(false);
            locationClient.setLocationOption(option);
            locationClient.setLocationListener(this::onSubmitLocationChanged);
            locationClient.startLocation();
            // The timeout is posted through the submit button's handler; it is removed by the
            // location callback, by finishLocationWithError or by onDestroy.
            submitButton.postDelayed(locationTimeoutRunnable, LOCATION_TIMEOUT_MS);
        } catch (Exception exception) {
            finishLocationWithError(getString(R.string.checkin_location_failed));
        }
    }

    private void onSubmitLocationChanged(AMapLocation location) {
        // The timeout is cancelled and the client released before the result is checked, so the
        // timeout cannot also handle this attempt.
        submitButton.removeCallbacks(locationTimeoutRunnable);
        destroyLocationClient();
        // Rejects a null result, any nonzero error code, coordinates out of range and the exact
        // point (0, 0).
        if (location == null
                || location.getErrorCode() != 0
                || !isValidCoordinate(location.getLatitude(), location.getLongitude())) {
            finishLocationWithError(getString(R.string.checkin_location_failed));
            return;
        }
        persistCheckIn(location.getLatitude(), location.getLongitude());
    }

    /**
     * 将打卡记录写入本地，并把多图列表转为 JSON 字符串保存。
     */
    private void persistCheckIn(double latitude, double longitude) {
        // Type, route and spot are read back from the labels, so the defaults filled in by
        // bindBaseInfo are what gets stored.
        String checkInType = tvTypeValue.getText().toString().trim();
        String routeName = tvRouteValue.getText().toString().trim();
        String spotName = tvSpotValue.getText().toString().trim();
        String note = etContent.getText() == null ? "" : etContent.getText().toString().trim();
        long checkInTime = System.currentTimeMillis();

        CheckInRecordEntity entity = new CheckInRecordEntity();
        entity.spotId = spotId;
        entity.routeId = routeId;
        entity.latitude = latitude;
        entity.longitude = longitude;
        entity.checkInType = checkInType;
        entity.routeName = routeName;
        entity.spotName = spotName;
        entity.checkInTime = checkInTime;
        entity.note = note;
        // The photo list is stored as a JSON array of absolute file paths.
        entity.photoPathsJson = GsonUtil.toJson(photoPaths);
        entity.createdAt = checkInTime;
        entity.updatedAt = checkInTime;
        // Each save gets a fresh UUID as its client record ID and starts as pending sync with zero
        // retries, no sync time and empty error and server ID.
        entity.clientRecordId = UUID.randomUUID().toString();
        entity.syncStatus = CheckInRecordEntity.SYNC_PENDING;
        entity.syncRetryCount = 0;
        entity.lastSyncAt = 0L;
        entity.lastSyncError = "";
        entity.serverRecordId = "";

        ioExecutor.execute(() -> {
            // The insert runs on the executor; its result is handled on the UI thread.
            DataResult saveResult = RepositoryProvider.checkInRepository(this).insert(entity);
            runOnUiThread(() -> {
                setSubmitting(false);
                // hasData covers both a normal save and a fallback save; a fallback shows the
                // saved-locally message with the error text, and both close the page.
                if (saveResult.hasData()) {
                    String successMessage = saveResult.isFallback()
                            ? getString(R.string.checkin_saved_locally, DataResultUi.errorMessage(saveResult, ""))
                            : getString(R.string.checkin_success);
                    Toast.makeText(this, successMessage, Toast.LENGTH_LONG).show();
                    finish();
                } else {
                    Toast.makeText(this,
                            DataResultUi.errorMessage(saveResult, getString(R.string.checkin_submit_failed)),
                            Toast.LENGTH_LONG).show();
                }
            });
        });
    }

    /**
     * 统一处理定位失败。
     */
    private void finishLocationWithError(String message) {
        // Shared exit for validation, permission and location failures: cancels the timeout,
        // releases the client, enables submit again and shows the message.
        if (submitButton != null) {
            submitButton.removeCallbacks(locationTimeoutRunnable);
        }
        destroyLocationClient();
        setSubmitting(false);
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    private void setSubmitting(boolean submitting) {
        this.submitting = submitting;
        if (submitButton != null) {
            // The button is disabled for exactly as long as the submitting flag is true.
            submitButton.setEnabled(!submitting);
        }
    }

    private void destroyLocationClient() {
        if (locationClient == null) {
            return;
        }
        // Stops and destroys the client, then clears the field so later calls do nothing.
        locationClient.stopLocation();
        locationClient.onDestroy();
        locationClient = null;
    }

    /**
     * Example: (91, 10) fails the latitude range, and (0, 0) fails the last check even though it
     * is inside both ranges.
     */
    private boolean isValidCoordinate(double latitude, double longitude) {
        return latitude >= -90D && latitude <= 90D
                && longitude >= -180D && longitude <= 180D
                && (latitude != 0D || longitude != 0D);
    }
}
