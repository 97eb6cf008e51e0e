/*
 * Reads and changes the user profile through a remote data source and keeps a copy in
 * UserProfileStore. Every remote response from these three methods that carries profile data is
 * saved to the store, so the last good profile is kept. Only getProfile reads that copy back, and
 * it uses the copy only as a fallback when the server gives no profile.
 */
package com.zenleno.study.data.repository;

import android.content.Context;
import android.net.Uri;

import com.zenleno.study.data.datasource.user.RemoteUserDataSource;
import com.zenleno.study.data.datasource.user.UserDataSource;
import com.zenleno.study.data.result.DataResult;
import com.zenleno.study.data.user.UserProfileStore;
import com.zenleno.study.ui.mine.model.UserProfileResponse;
import com.zenleno.study.ui.mine.model.UserProfileUpdateRequest;

public class DefaultUserRepository implements UserRepository {

    private final Context appContext;
    private final UserDataSource remoteDataSource;

    public DefaultUserRepository(Context context) {
        appContext = context.getApplicationContext();
        remoteDataSource = new RemoteUserDataSource(appContext);
    }

    @Override
    public DataResult<UserProfileResponse> getProfile() {
        DataResult<UserProfileResponse> remoteResult = remoteDataSource.getProfile();
        UserProfileResponse remoteResponse = remoteResult.getData();
        if (remoteResponse != null && remoteResponse.data != null) {
            UserProfileStore.saveProfile(appContext, remoteResponse.data);
            return remoteResult;
        }

        UserProfileResponse cachedResponse = UserProfileStore.getCachedProfile(appContext);
        // The cached copy is used only when the remote call reported an error. A remote answer
        // with neither profile data nor an error is returned as it is, even when a cache exists.
        if (cachedResponse != null && cachedResponse.data != null && remoteResult.getError() != null) {
            return DataResult.fallback(cachedResponse, remoteResult.getError());
        }
        return remoteResult;
    }

    @Override
    public DataResult<UserProfileResponse> updateProfile(UserProfileUpdateRequest request) {
        DataResult<UserProfileResponse> result = remoteDataSource.updateProfile(request);
        UserProfileResponse response = result.getData();
        // A failed update is not replaced by the cached profile; the caller receives the remote
        // error directly.
        if (response != null && response.data != null) {
            UserProfileStore.saveProfile(appContext, response.data);
        }
        return result;
    }

    @Override
    public DataResult<UserProfileResponse> uploadAvatar(Uri imageUri) {
        DataResult<UserProfileResponse> result = remoteDataSource.uploadAvatar(imageUri);
        UserProfileResponse response = result.getData();
        if (response != null && response.data != null) {
            UserProfileStore.saveProfile(appContext, response.data);
        }
        return result;
    }
}
