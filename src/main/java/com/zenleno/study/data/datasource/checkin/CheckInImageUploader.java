/*
 * Turns the photo list of a check-in into server image URLs. Paths that point at the device
 * (content or file URIs, and absolute paths outside the server's /uploads/ and /app-assets/
 * folders) are read through the ContentResolver, checked for type and size, and sent one by one as
 * multipart uploads through ApiCallExecutor; any other non-empty entry is kept as it stands.
 * Failures, local or remote, come back as a failed DataResult.
 */
package com.zenleno.study.data.datasource.checkin;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.zenleno.study.data.remote.ApiCallExecutor;
import com.zenleno.study.data.remote.AppApiService;
import com.zenleno.study.data.result.DataError;
import com.zenleno.study.data.result.DataErrorType;
import com.zenleno.study.data.result.DataResult;
import com.zenleno.study.ui.checkin.model.CheckInImageUploadResponse;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

final class CheckInImageUploader {

    /**
     * Upper limit for one image, 5 MiB, that is 5,242,880 bytes, enforced while reading.
     */
    private static final int MAX_IMAGE_BYTES = 5 * 1024 * 1024;
    private static final String UPLOAD_PATH = "/api/v1/uploads/checkin-image";

    /**
     * Visible to this package; a list longer than this is rejected before any upload starts.
     */
    static final int MAX_IMAGE_COUNT = 6;

    private CheckInImageUploader() {
    }

    static DataResult<List<String>> uploadLocalImages(Context context, AppApiService api, List<String> photoPaths) {
        // A null list is treated as empty and gives a successful empty result.
        List<String> source = photoPaths == null ? new ArrayList<>() : photoPaths;
        if (source.size() > MAX_IMAGE_COUNT) {
            return localFailure("单次打卡最多上传 " + MAX_IMAGE_COUNT + " 张图片");
        }

        List<String> uploaded = new ArrayList<>();
        // The output keeps the input order. The loop stops at the first failing upload and returns
        // only that error; images already uploaded in this pass are not reported back.
        for (String photoPath : source) {
            if (!isLocalUserImage(photoPath)) {
                if (!TextUtils.isEmpty(photoPath)) {
                    uploaded.add(photoPath.trim());
                }
                continue;
            }
            DataResult<String> result = uploadOne(context, api, photoPath.trim());
            if (!result.isSuccess()) {
                return DataResult.failure(result.getError());
            }
            uploaded.add(result.getData());
        }
        return DataResult.success(uploaded);
    }

    static boolean isLocalUserImage(String photoPath) {
        if (TextUtils.isEmpty(photoPath)) {
            return false;
        }
        String value = photoPath.trim().toLowerCase(Locale.ROOT);
        return value.startsWith("content://")
                || value.startsWith("file://")
                || (value.startsWith("/") && !value.startsWith("/uploads/") && !value.startsWith("/app-assets/"));
    }

    private static DataResult<String> uploadOne(Context context, AppApiService api, String source) {
        // Absolute paths become file URIs so content and file sources are opened the same way.
        Uri uri = source.startsWith("/") ? Uri.fromFile(new File(source)) : Uri.parse(source);
        ContentResolver resolver = context.getContentResolver();
        // The type is checked before reading, so an unsupported file is never loaded into memory.
        String mimeType = resolveMimeType(resolver, uri, source);
        if (!isSupportedMimeType(mimeType)) {
            return localFailure("仅支持 JPEG、PNG、WebP 或 GIF 图片");
        }

        byte[] bytes;
        try {
            bytes = readBytes(resolver, uri);
        } catch (IOException | SecurityException error) {
            return localFailure("无法读取打卡图片：" + safeMessage(error));
        }
        if (bytes.length == 0) {
            return localFailure("打卡图片内容为空");
        }

        RequestBody body = RequestBody.create(bytes, MediaType.parse(mimeType));
        // The part is sent under the form field name "file" with the resolved MIME type.
        MultipartBody.Part file = MultipartBody.Part.createFormData(
                "file",
                resolveFileName(resolver, uri, mimeType),
                body);
        DataResult<CheckInImageUploadResponse> result = ApiCallExecutor.execute(api.uploadCheckInImage(file));
        if (!result.isSuccess()) {
            return DataResult.failure(result.getError());
        }
        CheckInImageUploadResponse response = result.getData();
        // A successful HTTP call without a URL is reported as EMPTY_BODY with status 200, which
        // sets it apart from transport errors.
        if (response == null || response.data == null || TextUtils.isEmpty(response.data.url)) {
            return DataResult.failure(new DataError(
                    DataErrorType.EMPTY_BODY,
                    200,
                    "图片上传响应缺少 URL",
                    "",
                    UPLOAD_PATH));
        }
        return DataResult.success(response.data.url.trim());
    }

    private static byte[] readBytes(ContentResolver resolver, Uri uri) throws IOException {
        try (InputStream input = resolver.openInputStream(uri)) {
            if (input == null) {
                throw new IOException("图片流不可用");
            }
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            int total = 0;
            // The running total is checked before each chunk is written, so reading stops as soon
            // as the limit is passed; a file of exactly 5 MiB is accepted.
            while ((read = input.read(buffer)) != -1) {
                total += read;
                if (total > MAX_IMAGE_BYTES) {
                    throw new IOException("图片超过 5 MB");
                }
                output.write(buffer, 0, read);
            }
            return output.toByteArray();
        }
    }

    private static String resolveMimeType(ContentResolver resolver, Uri uri, String source) {
        // The resolver's type wins; only when it gives none does the extension decide, and an
        // unknown extension is taken as JPEG, so "photo.heic" without a resolver type is sent as
        // image/jpeg.
        String mimeType = resolver.getType(uri);
        if (!TextUtils.isEmpty(mimeType)) {
            return mimeType.toLowerCase(Locale.ROOT);
        }
        String lower = source.toLowerCase(Locale.ROOT);
        if (lower.endsWith(".png")) {
            return "image/png";
        }
        if (lower.endsWith(".webp")) {
            return "image/webp";
        }
        if (lower.endsWith(".gif")) {
            return "image/gif";
        }
        return "image/jpeg";
    }

    private static boolean isSupportedMimeType(String mimeType) {
        return "image/jpeg".equals(mimeType)
                || "image/png".equals(mimeType)
                || "image/webp".equals(mimeType)
                || "image/gif".equals(mimeType);
    }

    private static String resolveFileName(ContentResolver resolver, Uri uri, String mimeType) {
        String name = null;
        // Errors from the query are swallowed because the display name is optional; a null cursor
        // or a missing column leaves the name null.
        try (Cursor cursor = resolver.query(uri, new String[]{android.provider.OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME);
                if (index >= 0) {
                    name = cursor.getString(index);
                }
            }
        } catch (RuntimeException ignored) {
        }
        if (!TextUtils.isEmpty(name)) {
            return name;
        }
        String extension = "image/png".equals(mimeType)
                ? ".png"
                : "image/webp".equals(mimeType)
                ? ".webp"
                : "image/gif".equals(mimeType)
                ? ".gif"
                : ".jpg";
        // Fallback name such as "checkin-image-<millis>.png", with the extension taken from the
        // MIME type.
        return "checkin-image-" + System.currentTimeMillis() + extension;
    }

    private static <T> DataResult<T> localFailure(String message) {
        // Local failures carry status 0 and the LOCAL_DATA type against the upload path, marking
        // them as arising on the device with no HTTP status.
        return DataResult.failure(new DataError(
                DataErrorType.LOCAL_DATA,
                0,
                message,
                "",
                UPLOAD_PATH));
    }

    private static String safeMessage(Exception error) {
        return TextUtils.isEmpty(error.getMessage()) ? "未知读取错误" : error.getMessage();
    }
}
