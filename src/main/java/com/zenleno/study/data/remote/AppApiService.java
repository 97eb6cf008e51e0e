/*
 * Retrofit interface for the app's REST endpoints; ApiClient creates its implementation, and each
 * method returns an unexecuted Call that ApiCallExecutor.execute can run. Paths have no leading
 * slash, so they resolve beneath the base URL's path: with a base ending in /api/v1/,
 * getNewsDetail(12) requests /api/v1/news/12. No method declares auth headers; Authorization and
 * device headers come from the OkHttp interceptors and authenticator configured in ApiClient.
 */
package com.zenleno.study.data.remote;

import com.zenleno.study.ui.checkin.model.CheckInCreateRequest;
import com.zenleno.study.ui.checkin.model.CheckInImageUploadResponse;
import com.zenleno.study.ui.checkin.model.CheckInLocationValidationResponse;
import com.zenleno.study.ui.footprint.model.CheckInDetailResponse;
import com.zenleno.study.ui.footprint.model.CheckInListResponse;
import com.zenleno.study.ui.footprint.model.FootprintShareCreateRequest;
import com.zenleno.study.ui.footprint.model.FootprintShareResponse;
import com.zenleno.study.ui.home.model.HomeResponse;
import com.zenleno.study.ui.knowledge.model.AncientKnowledgeResponse;
import com.zenleno.study.ui.map.model.SpotListResponse;
import com.zenleno.study.ui.mine.model.UserProfileResponse;
import com.zenleno.study.ui.mine.model.UserProfileUpdateRequest;
import com.zenleno.study.ui.news.model.NewsDetailResponse;
import com.zenleno.study.ui.news.model.NewsListResponse;
import com.zenleno.study.ui.route.model.RouteDetailResponse;
import com.zenleno.study.ui.spot.model.SpotDetailResponse;

import okhttp3.MultipartBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface AppApiService {
    @GET("home")
    Call<HomeResponse> getHome();

    @GET("spots")
    Call<SpotListResponse> getSpotList();

    @GET("spots/{id}")
    Call<SpotDetailResponse> getSpotDetail(@Path("id") int id);

    /**
     * page and pageSize are sent as query parameters, e.g. getNewsList(2, 20) requests
     * news?page=2&pageSize=20.
     */
    @GET("news")
    Call<NewsListResponse> getNewsList(@Query("page") int pageIndex, @Query("pageSize") int pageSize);

    @GET("news/{id}")
    Call<NewsDetailResponse> getNewsDetail(@Path("id") int id);

    @GET("ancient-knowledge/{routeId}")
    Call<AncientKnowledgeResponse> getAncientKnowledge(@Path("routeId") int routeId);

    @GET("user/profile")
    Call<UserProfileResponse> getUserProfile();

    /**
     * Reading and updating share the user/profile path, and both replies are parsed as
     * UserProfileResponse.
     */
    @PUT("user/profile")
    Call<UserProfileResponse> updateUserProfile(@Body UserProfileUpdateRequest body);

    @Multipart
    @POST("user/avatar")
    Call<UserProfileResponse> uploadUserAvatar(@Part MultipartBody.Part file);

    @GET("routes/{id}")
    Call<RouteDetailResponse> getRouteDetail(@Path("id") int id);

    /**
     * Validation and creation take the same CheckInCreateRequest, so one request object can be
     * checked first and then submitted.
     */
    @POST("checkins/validate-location")
    Call<CheckInLocationValidationResponse> validateCheckInLocation(@Body CheckInCreateRequest body);

    @POST("checkins")
    Call<CheckInDetailResponse> createCheckIn(@Body CheckInCreateRequest body);

    @GET("checkins")
    Call<CheckInListResponse> getCheckInList(@Query("page") int pageIndex, @Query("pageSize") int pageSize);

    /**
     * The id is a long here, while the other detail endpoints take an int.
     */
    @GET("checkins/{id}")
    Call<CheckInDetailResponse> getCheckInDetail(@Path("id") long id);

    /**
     * Same multipart rule as the avatar upload: the part carries its own field name and media
     * type.
     */
    @Multipart
    @POST("uploads/checkin-image")
    Call<CheckInImageUploadResponse> uploadCheckInImage(@Part MultipartBody.Part file);

    @POST("footprint-shares")
    Call<FootprintShareResponse> createFootprintShare(@Body FootprintShareCreateRequest body);
}
