/*
 * Declares the profile operations: reading the profile, sending an update request, and uploading
 * an avatar image from a Uri. Each one answers with the resulting profile in a DataResult.
 */
package com.zenleno.study.data.repository;

import android.net.Uri;

import com.zenleno.study.data.result.DataResult;
import com.zenleno.study.ui.mine.model.UserProfileResponse;
import com.zenleno.study.ui.mine.model.UserProfileUpdateRequest;

public interface UserRepository {
    DataResult<UserProfileResponse> getProfile();

    DataResult<UserProfileResponse> updateProfile(UserProfileUpdateRequest request);

    DataResult<UserProfileResponse> uploadAvatar(Uri imageUri);
}
