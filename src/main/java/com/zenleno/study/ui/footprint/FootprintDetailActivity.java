/*
 * Shows one saved check-in record with its spot, date, route title, note and photos, and lets the
 * user share it. loadData takes the record serialized into the launch intent when present.
 * Otherwise it queries the check-in repository by id on a single background thread and posts the
 * result back with runOnUiThread. bindRecord fills the views and stores currentRecord, which gates
 * the share button. The share flow asks whether to generate AI text, creates the share on the same
 * executor, then hands the returned title and H5 link to the system share chooser.
 */
package com.zenleno.study.ui.footprint;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.gyf.immersionbar.ImmersionBar;
import com.zenleno.study.R;
import com.zenleno.study.base.BaseActivity;
import com.zenleno.study.data.local.CheckInRecordEntity;
import com.zenleno.study.data.repository.RepositoryProvider;
import com.zenleno.study.data.result.DataResult;
import com.zenleno.study.ui.footprint.model.FootprintShareResponse;
import com.zenleno.study.ui.viewer.ImageViewerActivity;
import com.zenleno.study.util.DataResultUi;
import com.zenleno.study.util.GsonUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FootprintDetailActivity extends BaseActivity {

    private static final String EXTRA_RECORD_ID = "extra_record_id";
    private static final String EXTRA_RECORD_JSON = "extra_record_json";

    /**
     * Single worker thread for the record lookup and share creation, so those tasks run one at a
     * time; onDestroy shuts it down.
     */
    private final ExecutorService ioExecutor = Executors.newSingleThreadExecutor();

    private TextView tvSpot;
    private TextView tvDate;
    private TextView tvTitle;
    private TextView tvDesc;
    private View layoutImageGroup;
    private TextView btnShare;
    private CheckInRecordEntity currentRecord;
    /**
     * Image paths of the bound record. The image-tap callback reads this field at tap time, so it
     * reflects the latest binding.
     */
    private List<String> currentImages = new ArrayList<>();

    public static void start(Context context, long recordId) {
        Intent intent = new Intent(context, FootprintDetailActivity.class);
        intent.putExtra(EXTRA_RECORD_ID, recordId);
        context.startActivity(intent);
    }

    /**
     * Passes both the id and a JSON copy, so the screen can bind at once without a repository
     * query. A null record adds no extras.
     */
    public static void start(Context context, CheckInRecordEntity record) {
        Intent intent = new Intent(context, FootprintDetailActivity.class);
        if (record != null) {
            intent.putExtra(EXTRA_RECORD_ID, record.id);
            intent.putExtra(EXTRA_RECORD_JSON, GsonUtil.toJson(record));
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_footprint_detail);
        initView();
        loadData();
    }

    @Override
    protected void initImmersionBar() {
        ImmersionBar.with(this)
                .transparentStatusBar()
                .statusBarDarkFont(true)
                .init();
    }

    @Override
    protected void onDestroy() {
        // shutdownNow interrupts a running lookup or share task and drops queued ones when the
        // screen closes.
        ioExecutor.shutdownNow();
        super.onDestroy();
    }

    private void initView() {
        initCommonTitleBar(R.string.footprint_detail_title, true, true);

        tvSpot = findViewById(R.id.tv_footprint_detail_spot);
        tvDate = findViewById(R.id.tv_footprint_detail_date);
        tvTitle = findViewById(R.id.tv_footprint_detail_title);
        tvDesc = findViewById(R.id.tv_footprint_detail_desc);
        layoutImageGroup = findViewById(R.id.layout_footprint_image_group);
        btnShare = findViewById(R.id.btn_footprint_share);
        // Stays disabled until bindRecord receives a non-null record.
        btnShare.setEnabled(false);
        if (layoutImageGroup != null) {
            layoutImageGroup.setTag("detail");
        }
        btnShare.setOnClickListener(v -> showShareOptions());
    }

    private void loadData() {
        CheckInRecordEntity passedRecord = GsonUtil.fromJson(
                getIntent().getStringExtra(EXTRA_RECORD_JSON),
                CheckInRecordEntity.class);
        if (passedRecord != null) {
            bindRecord(passedRecord);
            return;
        }

        // A missing id reads as -1, so any non-positive id counts as absent and the placeholder
        // texts are shown.
        long recordId = getIntent().getLongExtra(EXTRA_RECORD_ID, -1L);
        if (recordId <= 0) {
            bindFallback();
            return;
        }

        ioExecutor.execute(() -> {
            DataResult<CheckInRecordEntity> result = RepositoryProvider.checkInRepository(this).queryById(recordId);
            runOnUiThread(() -> {
                // Whatever data the result carries is bound even when the call failed. A null
                // record shows the placeholders, and the toast then reports the failure.
                bindRecord(result.getData());
                if (!result.isSuccess()) {
                    Toast.makeText(
                            this,
                            result.isFallback() ? DataResultUi.fallbackMessage(result)
                                    : DataResultUi.errorMessage(result, getString(R.string.data_load_failed)),
                            Toast.LENGTH_LONG).show();
                }
            });
        });
    }

    private void bindRecord(CheckInRecordEntity record) {
        if (record == null) {
            currentRecord = null;
            btnShare.setEnabled(false);
            bindFallback();
            return;
        }
        currentRecord = record;
        btnShare.setEnabled(true);
        String spotName = TextUtils.isEmpty(record.spotName)
                ? getString(R.string.no_data) : record.spotName;
        String title = TextUtils.isEmpty(record.routeName)
                ? getString(R.string.no_data) : record.routeName;
        String note = TextUtils.isEmpty(record.note)
                ? getString(R.string.footprint_note_empty) : record.note;
        // checkInTime is read as epoch milliseconds and formatted with a fixed year-month-day
        // pattern that includes Chinese unit characters.
        String date = new SimpleDateFormat("yyyy年MM月dd日", Locale.getDefault())
                .format(new Date(record.checkInTime));

        tvSpot.setText(getString(R.string.footprint_spot_format, spotName));
        tvDate.setText(date);
        tvTitle.setText(title);
        tvDesc.setText(note);

        currentImages = FootprintUiHelper.parsePhotoPaths(record.photoPathsJson);
        FootprintUiHelper.bindImageGroup(layoutImageGroup, currentImages, index -> {
            if (currentImages.isEmpty()) {
                return;
            }
            // Clamps the tapped index into the list: with three images, 5 becomes 2 and -1 becomes
            // 0.
            int safeIndex = Math.max(0, Math.min(index, currentImages.size() - 1));
            ImageViewerActivity.start(this, spotName, currentImages, safeIndex);
        });
    }

    private void bindFallback() {
        tvSpot.setText(getString(R.string.footprint_spot_format, getString(R.string.no_data)));
        tvDate.setText(getString(R.string.no_data));
        tvTitle.setText(getString(R.string.no_data));
        tvDesc.setText(getString(R.string.no_data));
        // Assigns a new list rather than clearing the old one, so a list handed to an earlier
        // binding is left unchanged.
        currentImages = new ArrayList<>();
        FootprintUiHelper.bindImageGroup(layoutImageGroup, currentImages, null);
    }

    private void showShareOptions() {
        if (currentRecord == null) {
            return;
        }
        // The first item asks for AI-generated text and the second shares the original content, so
        // index 0 maps to createShare's true flag.
        new AlertDialog.Builder(this)
                .setTitle(R.string.footprint_share_title)
                .setItems(new String[]{
                        getString(R.string.footprint_share_ai),
                        getString(R.string.footprint_share_original)
                }, (dialog, which) -> createShare(which == 0))
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    private void createShare(boolean generateAiFeeling) {
        // Copies the field so the task shares the record shown at tap time, even if a later rebind
        // replaces currentRecord.
        CheckInRecordEntity record = currentRecord;
        if (record == null) {
            return;
        }
        // Disabled with a loading label to block repeat taps. handleShareCreated restores both,
        // whether the share succeeded or failed.
        btnShare.setEnabled(false);
        btnShare.setText(R.string.footprint_share_loading);
        ioExecutor.execute(() -> {
            DataResult<FootprintShareResponse> result = RepositoryProvider.footprintShareRepository(this)
                    .createShare(record, generateAiFeeling);
            runOnUiThread(() -> handleShareCreated(result));
        });
    }

    private void handleShareCreated(DataResult<FootprintShareResponse> result) {
        btnShare.setEnabled(true);
        btnShare.setText(R.string.footprint_share);
        FootprintShareResponse response = result == null ? null : result.getData();
        // A share counts as created only when the response carries a non-empty H5 URL. Anything
        // else, including a null result, shows an error toast.
        if (response == null || response.data == null || TextUtils.isEmpty(response.data.h5Url)) {
            Toast.makeText(this, DataResultUi.errorMessage(result,
                    getString(R.string.footprint_share_failed, getString(R.string.network_request_id_unknown))),
                    Toast.LENGTH_LONG).show();
            return;
        }
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, response.data.title);
        // The shared text is the title, a newline, then the link.
        shareIntent.putExtra(Intent.EXTRA_TEXT, response.data.title + "\n" + response.data.h5Url);
        startActivity(Intent.createChooser(shareIntent, getString(R.string.footprint_share_chooser)));
    }
}
