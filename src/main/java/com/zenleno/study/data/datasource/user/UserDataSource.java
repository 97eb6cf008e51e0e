/*
 * Contract for profile reads, profile updates and avatar uploads; each returns the resulting
 * profile in a DataResult instead of throwing.
 */
package com.zenleno.study.data.datasource.user;

import android.net.Uri;

import com.zenleno.study.data.result.DataResult;
import com.zenleno.study.ui.mine.model.UserProfileResponse;
import com.zenleno.study.ui.mine.model.UserProfileUpdateRequest;

public interface UserDataSource {
    DataResult<UserProfileResponse> getProfile();

    DataResult<UserProfileResponse> updateProfile(UserProfileUpdateRequest request);

    DataResult<UserProfileResponse> uploadAvatar(Uri avatarUri);
}
