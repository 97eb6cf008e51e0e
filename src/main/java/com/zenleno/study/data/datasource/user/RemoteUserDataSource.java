/*
 * Reads and updates the user profile over the network and uploads an avatar chosen by content Uri.
 * Profile calls go straight from the API service through ApiCallExecutor. The avatar upload checks
 * the Uri, resolves and checks the image type, reads at most 5 MB into memory and then sends it as
 * a multipart "file" part. Local problems found before the request, including read errors and
 * missing permission, are returned as LOCAL_DATA failures instead of being thrown.
 */
package com.zenleno.study.data.datasource.user;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.zenleno.study.data.remote.ApiCallExecutor;
import com.zenleno.study.data.remote.ApiClient;
import com.zenleno.study.data.remote.AppApiService;
import com.zenleno.study.data.result.DataError;
import com.zenleno.study.data.result.DataErrorType;
import com.zenleno.study.data.result.DataResult;
import com.zenleno.study.ui.mine.model.UserProfileResponse;
import com.zenleno.study.ui.mine.model.UserProfileUpdateRequest;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

public class RemoteUserDataSource implements UserDataSource {
    /**
     * 5 * 1024 * 1024 = 5,242,880 bytes, checked while reading so a larger file is never fully
     * buffered.
     */
    private static final int MAX_AVATAR_BYTES = 5 * 1024 * 1024;
    /**
     * Used only in localFailure, so local failures point at the avatar endpoint even though no
     * request was sent.
     */
    private static final String AVATAR_PATH = "/api/v1/user/avatar";

    private final Context appContext;

    public RemoteUserDataSource(Context context) {
        appContext = context.getApplicationContext();
    }

    @Override
    public DataResult<UserProfileResponse> getProfile() {
        return ApiCallExecutor.execute(api().getUserProfile());
    }

    @Override
    public DataResult<UserProfileResponse> updateProfile(UserProfileUpdateRequest request) {
        return ApiCallExecutor.execute(api().updateUserProfile(request));
    }

    @Override
    public DataResult<UserProfileResponse> uploadAvatar(Uri uri) {
        // A null Uri fails locally before the content resolver is touched.
        if (uri == null) {
            return localFailure("未选择头像图片");
        }

        ContentResolver resolver = appContext.getContentResolver();
        // The type is resolved and checked before reading, so an unsupported file is rejected
        // without loading its bytes.
        String mediaType = resolveMimeType(resolver, uri);
        if (!isSupportedImage(mediaType)) {
            return localFailure("仅支持 JPEG、PNG、WebP 或 GIF 图片");
        }

        try {
            byte[] bytes = readBytes(resolver, uri);
            // An empty stream is rejected here, so the server never receives a zero-length upload.
            if (bytes.length == 0) {
                return localFailure("头像图片内容为空");
            }
            // The checked MIME type sets both the part's content type and, through avatarFileName,
            // its file extension.
            RequestBody body = RequestBody.create(bytes, MediaType.parse(mediaType));
            MultipartBody.Part part = MultipartBody.Part.createFormData("file", avatarFileName(mediaType), body);
            return ApiCallExecutor.execute(api().uploadUserAvatar(part));
        } catch (IOException | SecurityException error) {
            String message = TextUtils.isEmpty(error.getMessage()) ? "无法读取头像图片" : error.getMessage();
            return localFailure(message);
        }
    }

    private byte[] readBytes(ContentResolver resolver, Uri uri) throws IOException {
        // try-with-resources closes the stream on every path, including the size-limit throw.
        try (InputStream inputStream = resolver.openInputStream(uri)) {
            // openInputStream can return null; turning that into an IOException sends it to the
            // caller's catch block.
            if (inputStream == null) {
                throw new IOException("头像图片流不可用");
            }

            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            int total = 0;
            // Bytes are counted before they are copied: with the 8192-byte buffer, a file of
            // 5,242,881 bytes throws on its last chunk, while one of exactly 5,242,880 bytes
            // passes.
            while ((read = inputStream.read(buffer)) != -1) {
                total += read;
                if (total > MAX_AVATAR_BYTES) {
                    throw new IOException("头像图片超过 5 MB");
                }
                outputStream.write(buffer, 0, read);
            }
            return outputStream.toByteArray();
        }
    }

    private String resolveMimeType(ContentResolver resolver, Uri uri) {
        String type = resolver.getType(uri);
        // The resolver's type wins when present; lowercasing lets "IMAGE/PNG" still match the
        // exact checks.
        if (!TextUtils.isEmpty(type)) {
            return type.toLowerCase(Locale.ROOT);
        }
        // Otherwise the extension decides, and String.valueOf turns a null path into "null", which
        // matches no extension. Example: ".../Photo.WEBP" gives image/webp; a null path or an
        // unknown extension falls back to image/jpeg.
        String path = String.valueOf(uri.getPath()).toLowerCase(Locale.ROOT);
        if (path.endsWith(".png")) {
            return "image/png";
        }
        if (path.endsWith(".webp")) {
            return "image/webp";
        }
        if (path.endsWith(".gif")) {
            return "image/gif";
        }
        return "image/jpeg";
    }

    private boolean isSupportedImage(String mediaType) {
        // Exact match only, so types with parameters and other images such as image/heic are
        // refused.
        return "image/jpeg".equals(mediaType)
                || "image/png".equals(mediaType)
                || "image/webp".equals(mediaType)
                || "image/gif".equals(mediaType);
    }

    /**
     * Only png, webp and gif get their own name; every other type, including image/jpeg, gets
     * "avatar.jpg".
     */
    private String avatarFileName(String mediaType) {
        if ("image/png".equals(mediaType)) {
            return "avatar.png";
        }
        if ("image/webp".equals(mediaType)) {
            return "avatar.webp";
        }
        if ("image/gif".equals(mediaType)) {
            return "avatar.gif";
        }
        return "avatar.jpg";
    }

    private <T> DataResult<T> localFailure(String message) {
        // Generic in T so every failing branch, whatever its result type, can return this
        // directly; only the message varies between calls.
        return DataResult.failure(new DataError(
                DataErrorType.LOCAL_DATA,
                0,
                message,
                "",
                AVATAR_PATH
        ));
    }

    /**
     * The service is fetched from ApiClient on each call rather than kept in a field.
     */
    private AppApiService api() {
        return ApiClient.appApiService(appContext);
    }
}
