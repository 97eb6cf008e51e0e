/*
 * Lists the user's check-in records as footprint items, each labelled with its check-in date, and
 * opens the detail screen when one is tapped. onCreate builds the views, then loadData queries the
 * repository on a single background thread and maps the records to display items there. It then
 * switches to the UI thread to show either the list or an empty message. A failed or fallback
 * result still shows whatever data came back, plus a long toast.
 */
package com.zenleno.study.ui.footprint;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.gyf.immersionbar.ImmersionBar;
import com.zenleno.study.R;
import com.zenleno.study.base.BaseActivity;
import com.zenleno.study.data.local.CheckInRecordEntity;
import com.zenleno.study.data.repository.RepositoryProvider;
import com.zenleno.study.data.result.DataResult;
import com.zenleno.study.ui.footprint.adapter.FootprintListAdapter;
import com.zenleno.study.ui.footprint.model.FootprintDisplayItem;
import com.zenleno.study.util.DataResultUi;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MyFootprintActivity extends BaseActivity {

    /**
     * Runs the repository query and the mapping off the main thread. shutdownNow in onDestroy
     * interrupts a running task and drops any queued ones.
     */
    private final ExecutorService ioExecutor = Executors.newSingleThreadExecutor();

    private RecyclerView rvFootprints;

    private TextView tvEmpty;

    private FootprintListAdapter adapter;

    public static void start(Context context) {
        Intent intent = new Intent(context, MyFootprintActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_footprint);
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
        ioExecutor.shutdownNow();
        super.onDestroy();
    }

    private void initView() {
        initCommonTitleBar(R.string.footprint_title, true, true);
        rvFootprints = findViewById(R.id.rv_my_footprint);
        tvEmpty = findViewById(R.id.tv_my_footprint_empty);
        rvFootprints.setLayoutManager(new LinearLayoutManager(this));
        adapter = new FootprintListAdapter();
        adapter.setOnRecordClickListener(record -> FootprintDetailActivity.start(this, record));
        rvFootprints.setAdapter(adapter);
        rvFootprints.setHasFixedSize(false);
        rvFootprints.setItemViewCacheSize(14);
    }

    private void loadData() {
        ioExecutor.execute(() -> {
            DataResult<List<CheckInRecordEntity>> recordsResult =
                    RepositoryProvider.checkInRepository(this).queryAllDesc();
            // buildDisplayItems turns null or empty data into an empty list, which showData
            // renders as the empty message.
            List<FootprintDisplayItem> displayItems = buildDisplayItems(recordsResult.getData());
            runOnUiThread(() -> {
                showData(displayItems);
                // The toast comes after showData, so the screen updates even when loading failed.
                // Fallback results get their own message; other failures get an error message that
                // defaults to data_load_failed.
                if (!recordsResult.isSuccess()) {
                    Toast.makeText(
                            this,
                            recordsResult.isFallback()
                                    ? DataResultUi.fallbackMessage(recordsResult)
                                    : DataResultUi.errorMessage(
                                    recordsResult,
                                    getString(R.string.data_load_failed)
                            ),
                            Toast.LENGTH_LONG
                    ).show();
                }
            });
        });
    }

    private void showData(List<FootprintDisplayItem> items) {
        // In this case submitList is not called, so the adapter keeps its previous items while
        // hidden.
        if (items == null || items.isEmpty()) {
            tvEmpty.setVisibility(android.view.View.VISIBLE);
            rvFootprints.setVisibility(android.view.View.GONE);
            return;
        }
        tvEmpty.setVisibility(android.view.View.GONE);
        rvFootprints.setVisibility(android.view.View.VISIBLE);
        adapter.submitList(items);
    }

    private List<FootprintDisplayItem> buildDisplayItems(List<CheckInRecordEntity> records) {
        List<FootprintDisplayItem> displayItems = new ArrayList<>();
        if (records == null || records.isEmpty()) {
            return displayItems;
        }

        // Created per call and used only on the executor thread. The pattern prints a four-digit
        // year and a two-digit month and day, each followed by its Chinese unit character.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy年MM月dd日", Locale.getDefault());
        for (CheckInRecordEntity record : records) {
            // Null records are skipped, so the list can be shorter than the query result.
            if (record == null) {
                continue;
            }
            // checkInTime is read as epoch milliseconds, as the Date(long) constructor expects.
            String dateLabel = dateFormat.format(new Date(record.checkInTime));
            displayItems.add(FootprintDisplayItem.record(dateLabel, record));
        }
        return displayItems;
    }
}
