/*
 * Declares HTTP POST endpoints that Retrofit turns into calls at runtime. Each method returns an
 * unexecuted Call<Object>, which the caller must execute or enqueue. Bodies arrive as prebuilt
 * RequestBody values, so the caller chooses their encoding.
 */
package com.google.firebase.CloudFunction.RestApi;

import androidx.annotation.Keep;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;

@Keep
public interface AppRestAPI {

    /**
     * Multipart form: UID goes as a named text part, while the audio part takes its name and
     * filename from the MultipartBody.Part itself.
     */
    @Multipart
    @POST("uploadVoice")
    Call<Object> uploadVoice(
            @Part("UID") RequestBody id,
            @Part MultipartBody.Part audioFile
    );

    @POST("tournament/join")
    Call<Object> joinTournament(@Body RequestBody roomID );

    @POST("tournament/activeStatus")
    Call<Object> activeStatus(@Body RequestBody roomID );

    @POST("tournamentDev/join")
    Call<Object> joinTournamentDev(@Body RequestBody roomID );//developer

    @POST("tournamentDev/activeStatus")
    Call<Object> activeStatusDev(@Body RequestBody roomID );//developer

    //GLOBAL CHAT
    @POST("globalchat/login")
    Call<Object> globalChatAddNewUser(@Body RequestBody user_data );

    @POST("globalchat/check")
    Call<Object> globalChatCheckUserExist(@Body RequestBody user_id );

    @POST("globalchat/updateUser")
    Call<Object> globalChatUpdateUser(@Body RequestBody chatUser );

    @POST("analytic/plan")
    Call<Object> planAnalytic(@Body RequestBody data );

    //REFERRAL
    @POST("claimReward")
    Call<Object> claimReward(@Body RequestBody data );

    @POST("createReferral")
    Call<Object> createReferral(@Body RequestBody data );

    @POST("referralData")
    Call<Object> referralData(@Body RequestBody data );

    @POST("referredByGoogle")
    Call<Object> referredByGoogle(@Body RequestBody data );


}
