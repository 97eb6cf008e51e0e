package com.zenleno.study.ui.checkin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.amap.api.location.AMapLocationClient;
import com.zenleno.study.R;
import com.zenleno.study.TestBackend;
import com.zenleno.study.data.datasource.checkin.RemoteCheckInDataSource;
import com.zenleno.study.data.local.CheckInRecordEntity;
import com.zenleno.study.data.repository.LocalCheckInRepository;
import com.zenleno.study.data.repository.RepositoryProvider;
import com.zenleno.study.data.result.DataResult;
import com.zenleno.study.ui.footprint.MyFootprintActivity;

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

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@RunWith(RobolectricTestRunner.class)
public class CheckInActivityTest {

    // 永定门 of the back end's data (route 1, 300 m range) and a point inside that range.
    private static final int SPOT_ID = 1;
    private static final int ROUTE_ID = 1;
    private static final String SPOT_LAT = "39.8670";
    private static final String SPOT_LNG = "116.3980";

    private Application app;
    private TestBackend backend;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        assertTrue(offMain(() -> RepositoryProvider.checkInRepository(app).deleteAll()).isSuccess());
    }

    @After
    public void tearDown() {
        System.clearProperty(AMapLocationClient.PROPERTY_LATITUDE);
        System.clearProperty(AMapLocationClient.PROPERTY_LONGITUDE);
        if (backend != null) {
            backend.stop();
        }
    }

    @Test
    public void checkInWithCameraAndAlbumPhotosAndNoteIsUploadedAndListed() throws Exception {
        backend = new TestBackend().start();
        locateAt(SPOT_LAT, SPOT_LNG);
        CheckInActivity activity = open();
        typeNote(activity, "殿宇宏伟，回音壁很神奇");

        addFromCamera(activity);
        addFromAlbum(activity, imageUri("album.png", Bitmap.CompressFormat.PNG));
        assertEquals(2, photos(activity).getAdapter().getItemCount() - 1);

        submit(activity);
        assertEquals("打卡成功", ShadowToast.getTextOfLatestToast().toString());
        assertTrue(activity.isFinishing());

        List<CheckInRecordEntity> listed = new RemoteCheckInDataSource(app).list(1, 100).getData();
        CheckInRecordEntity record = findByNote(listed, "殿宇宏伟，回音壁很神奇");
        assertNotNull(record);
        assertEquals(SPOT_ID, record.spotId);
        String photos = record.photoPathsJson;
        assertEquals(photos, 2, photos.split("/uploads/").length - 1);
        // The local copy is the synced one, not a pending row.
        assertEquals(CheckInRecordEntity.SYNC_SUCCESS, onlyLocalRecord().syncStatus);
    }

    @Test
    public void locationOutOfRangeIsRefusedWithTheBackEndMessageAndNothingStored() throws Exception {
        backend = new TestBackend().start();
        locateAt("39.8765", "116.3977");
        CheckInActivity activity = open();
        typeNote(activity, "不在景点范围内");

        submit(activity);
        String toast = ShadowToast.getTextOfLatestToast().toString();
        // The app shows the back end's refusal as its status (it never reads the body's message).
        assertTrue(toast, toast.startsWith("服务请求失败（HTTP 400）"));
        assertFalse(activity.isFinishing());
        assertTrue(activity.findViewById(R.id.btn_checkin_submit).isEnabled());
        assertTrue(localRecords().isEmpty());
        assertNull(findByNote(new RemoteCheckInDataSource(app).list(1, 100).getData(), "不在景点范围内"));
    }

    @Test
    public void backEndDownKeepsTheCheckInPendingUntilALaterSyncSendsIt() throws Exception {
        locateAt(SPOT_LAT, SPOT_LNG);
        CheckInActivity activity = open();
        typeNote(activity, "离线时的打卡");
        addFromAlbum(activity, imageUri("offline.jpg", Bitmap.CompressFormat.JPEG));

        submit(activity);
        String toast = ShadowToast.getTextOfLatestToast().toString();
        assertTrue(toast, toast.startsWith("网络异常，打卡已保存在本地"));
        assertTrue(activity.isFinishing());
        CheckInRecordEntity pending = onlyLocalRecord();
        assertEquals(CheckInRecordEntity.SYNC_PENDING, pending.syncStatus);

        // A sync while the back end is still down records the failure and keeps the row queued.
        offMain(() -> RepositoryProvider.checkInRepository(app).queryAllDesc());
        CheckInRecordEntity failed = onlyLocalRecord();
        assertEquals(CheckInRecordEntity.SYNC_FAILED, failed.syncStatus);
        assertEquals(1, failed.syncRetryCount);
        assertFalse(failed.lastSyncError.isEmpty());

        backend = new TestBackend().start();
        // Opening the footprint list is the later sync.
        ActivityController<MyFootprintActivity> footprints = Robolectric.buildActivity(MyFootprintActivity.class).setup();
        RecyclerView list = footprints.get().findViewById(R.id.rv_my_footprint);
        TestBackend.await("footprints listed", () -> list.getAdapter().getItemCount() > 0);
        footprints.pause().stop().destroy();
        CheckInRecordEntity synced = onlyLocalRecord();
        assertEquals(CheckInRecordEntity.SYNC_SUCCESS, synced.syncStatus);
        CheckInRecordEntity listed = findByNote(new RemoteCheckInDataSource(app).list(1, 100).getData(), "离线时的打卡");
        assertNotNull(listed);
        assertEquals(listed.serverRecordId, synced.serverRecordId);
        assertEquals(1, listed.photoPathsJson.split("/uploads/").length - 1);
    }

    @Test
    public void checkInWithoutSpotOrWithoutLocationFixFails() throws Exception {
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        CheckInActivity.start(from, "城门建筑", "北京中轴线古建研学", "永定门");
        Intent started = shadowOf(from).getNextStartedActivity();
        CheckInActivity noSpot = Robolectric.buildActivity(CheckInActivity.class, started).setup().get();
        submit(noSpot);
        assertEquals(noSpot.getString(R.string.checkin_context_invalid), ShadowToast.getTextOfLatestToast().toString());
        assertTrue(noSpot.findViewById(R.id.btn_checkin_submit).isEnabled());

        CheckInActivity noFix = open();
        submit(noFix);
        assertEquals(noFix.getString(R.string.checkin_location_failed), ShadowToast.getTextOfLatestToast().toString());
        assertFalse(noFix.isFinishing());
        assertTrue(localRecords().isEmpty());
    }

    @Test
    public void aDeniedCameraStillLeavesTheAlbum() {
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        CheckInActivity activity = open();
        chooseSource(activity, R.id.row_source_album);
        assertEquals(Intent.ACTION_GET_CONTENT, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void noteAndPhotoLimitsAreEnforced() throws Exception {
        CheckInActivity activity = open();
        StringBuilder longNote = new StringBuilder();
        for (int i = 0; i < 230; i++) {
            longNote.append('字');
        }
        typeNote(activity, longNote.toString());
        assertEquals(200, ((EditText) activity.findViewById(R.id.et_checkin_content)).length());
        assertEquals("200/200", ((TextView) activity.findViewById(R.id.tv_checkin_content_count)).getText().toString());
        Dialog hint = ShadowDialog.getLatestDialog();
        assertTrue(hint.isShowing());
        hint.findViewById(R.id.btn_hint_confirm).performClick();

        Uri[] seven = new Uri[7];
        for (int i = 0; i < seven.length; i++) {
            seven[i] = imageUri("pick" + i + ".png", Bitmap.CompressFormat.PNG);
        }
        addFromAlbum(activity, seven);
        RecyclerView grid = photos(activity);
        // Six photos fill the grid and the add tile is gone.
        assertEquals(6, grid.getAdapter().getItemCount());
        assertEquals(1, grid.getAdapter().getItemViewType(0));

        deletePhotoAt(grid, 0);
        // With five photos the add tile is back in front, and the last tile deletes the last photo.
        assertEquals(6, grid.getAdapter().getItemCount());
        assertEquals(2, grid.getAdapter().getItemViewType(0));
        deletePhotoAt(grid, 5);
        assertEquals(5, grid.getAdapter().getItemCount());
    }

    private static void deletePhotoAt(RecyclerView grid, int position) {
        layout(grid);
        grid.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.iv_checkin_delete).performClick();
    }

    private CheckInActivity open() {
        Intent intent = CheckInActivity.createIntent(app, SPOT_ID, ROUTE_ID, "城门建筑", "北京中轴线古建研学", "永定门");
        return Robolectric.buildActivity(CheckInActivity.class, intent).setup().get();
    }

    private static void locateAt(String latitude, String longitude) {
        System.setProperty(AMapLocationClient.PROPERTY_LATITUDE, latitude);
        System.setProperty(AMapLocationClient.PROPERTY_LONGITUDE, longitude);
    }

    private static void typeNote(Activity activity, String note) {
        ((EditText) activity.findViewById(R.id.et_checkin_content)).setText(note);
    }

    private static RecyclerView photos(Activity activity) {
        return activity.findViewById(R.id.rv_checkin_photos);
    }

    private static void submit(CheckInActivity activity) {
        ShadowToast.reset();
        activity.findViewById(R.id.btn_checkin_submit).performClick();
        TestBackend.await("submit result", () -> ShadowToast.getTextOfLatestToast() != null);
    }

    /** Add tile, then the source sheet's row, then the permission dialog's confirm button. */
    private static void chooseSource(CheckInActivity activity, int rowId) {
        RecyclerView grid = photos(activity);
        layout(grid);
        grid.findViewHolderForAdapterPosition(0).itemView.performClick();
        ShadowDialog.getLatestDialog().findViewById(rowId).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_permission_confirm).performClick();
    }

    private void addFromAlbum(CheckInActivity activity, Uri... uris) {
        int before = photos(activity).getAdapter().getItemCount();
        chooseSource(activity, R.id.row_source_album);
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, request.getAction());
        Intent result = new Intent();
        ClipData clip = ClipData.newRawUri("", uris[0]);
        for (int i = 1; i < uris.length; i++) {
            clip.addItem(new ClipData.Item(uris[i]));
        }
        result.setClipData(clip);
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, result);
        TestBackend.await("album photos added", () -> photos(activity).getAdapter().getItemCount() != before);
    }

    private void addFromCamera(CheckInActivity activity) throws Exception {
        int before = photos(activity).getAdapter().getItemCount();
        chooseSource(activity, R.id.row_source_camera);
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.getAction());
        Uri output = request.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.zenleno.study.fileprovider", output.getAuthority());
        // The "camera" writes its picture to the file behind the FileProvider uri. The provider's
        // own file descriptors can't be closed on this JVM without --add-opens java.base/java.io,
        // so the uri's stream is served from that file.
        File raw = new File(activity.getExternalFilesDir(null), "checkin/raw/" + output.getLastPathSegment());
        try (OutputStream out = new FileOutputStream(raw)) {
            bitmap().compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(activity.getContentResolver()).registerInputStreamSupplier(output, () -> {
            try {
                return new FileInputStream(raw);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, null);
        TestBackend.await("camera photo added", () -> photos(activity).getAdapter().getItemCount() != before);
        assertFalse(raw.exists());
    }

    private Uri imageUri(String name, Bitmap.CompressFormat format) throws Exception {
        File file = new File(app.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap().compress(format, 90, out);
        }
        return Uri.fromFile(file);
    }

    private static Bitmap bitmap() {
        Bitmap bitmap = Bitmap.createBitmap(48, 32, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF9E2A2B);
        return bitmap;
    }

    /** Room refuses queries on the main thread, so the local table is read on a worker. */
    private List<CheckInRecordEntity> localRecords() {
        DataResult<List<CheckInRecordEntity>> result = offMain(() -> new LocalCheckInRepository(app).queryAllDesc());
        assertTrue(result.isSuccess());
        return result.getData();
    }

    private CheckInRecordEntity onlyLocalRecord() {
        List<CheckInRecordEntity> records = localRecords();
        assertEquals(1, records.size());
        return records.get(0);
    }

    private static <T> T offMain(Callable<T> task) {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        try {
            return executor.submit(task).get();
        } catch (Exception e) {
            throw new AssertionError(e);
        } finally {
            executor.shutdown();
        }
    }

    private static CheckInRecordEntity findByNote(List<CheckInRecordEntity> records, String note) {
        for (CheckInRecordEntity record : records) {
            if (note.equals(record.note)) {
                return record;
            }
        }
        return null;
    }

    private static void layout(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
    }
}
