/*
 * Declares the Retrofit endpoints. Their relative paths resolve against the base URL of the
 * Retrofit that creates the interface, and their JSON is converted by that Retrofit's converters.
 */
package com.galtelix.roar.network.provider.api;

import com.galtelix.roar.model.roar.ApiEntity;
import com.galtelix.roar.model.roar.GeoNotificationResponse;
import com.galtelix.roar.model.roar.GetYoutubeDirectLinkRequest;
import com.galtelix.roar.model.roar.GetYoutubeDirectLinkResponse;
import com.galtelix.roar.model.roar.RoarContentNew;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.Url;

public interface RoarApi {

    @Headers("Accept: application/json")
    @GET("geoNotification/findGeoNotificationsForLocation")
    Call<GeoNotificationResponse> findGeoNotifications(
            @Query("latitude") double latitude,
            @Query("longitude") double longitude,
            @Query("appId") long appId);

    @Headers("Accept: application/json")
    @PUT("roar/increaseImageRecognitions/byMarkerId/{markerId}")
    Call<ApiEntity> increaseImageRecognitions(@Path("markerId") String markerId);

    @Headers("Accept: application/json")
    @GET("roar/dynamo/client/byMarkerId/withoutRecognition/{markerId}")
    Call<RoarContentNew> getContentWithoutRecognition(
            @Path("markerId") String markerId,
            @Query("appId") long appId,
            @Header("x-authorization") String token);

    @Headers("Content-Type: application/json")
    @POST
    Call<GetYoutubeDirectLinkResponse> getYoutubeDirectLink(
            @Url String url,
            @Body GetYoutubeDirectLinkRequest request);
}
