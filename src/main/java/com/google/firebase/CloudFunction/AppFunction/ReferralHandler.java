/*
 * Sends four referral requests to a REST service: each static method packs its string arguments
 * into a JSON object, wraps it as a UTF-8 JSON request body and enqueues the matching AppRestAPI
 * call asynchronously. Replies arrive on a Retrofit callback and are handed to a task object
 * posted to a main-looper Handler, so the caller's AppFunctionManager.Callback is reached on the
 * main thread for both success and failure. A JSON building error instead calls callback.onError
 * directly on the calling thread, and no request is sent. The methods share no state and can be
 * called in any order.
 */
package com.google.firebase.CloudFunction.AppFunction;

import O0000000000000000000.OO000000000000000000.ClaimSuccessTask;
import O0000000000000000000.OO000000000000000000.CreateReferralSuccessTask;
import O0000000000000000000.OO000000000000000000.ReferralDataFailureTask;
import O0000000000000000000.OO000000000000000000.ReferralDataSuccessTask;
import O0000000000000000000.OO000000000000000000.UserReferredByFailureTask;
import O0000000000000000000.OO000000000000000000.UserReferredBySuccessTask;
import O0000000000000000000.OO000000000000000000.ClaimFailureTask;
import O0000000000000000000.OO000000000000000000.CreateReferralFailureTask;

import android.os.Handler;
import android.os.Looper;

import com.google.firebase.CloudFunction.RestApi.AppRestAPI;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

// 🎯 REFERRAL OPERATIONS HANDLER
public class ReferralHandler {

    /**
     * Sends UID, deviceId, referralCode and email to claimReward; any HTTP reply goes to
     * ClaimSuccessTask, and transport failures go to ClaimFailureTask.
     */
    public static void claimReferralReward(AppRestAPI api, String UID, String deviceId, String referralCode, String email, final AppFunctionManager.Callback callback) {
        // Create JSON object
        JSONObject jsonObject = new JSONObject();
        // Passing a null value to put removes that key, so a null argument simply leaves the field
        // out of the body instead of failing.
        try {
            jsonObject.put("UID", UID);
            jsonObject.put("deviceId", deviceId);
            jsonObject.put("referralCode", referralCode);
            jsonObject.put("email", email);

        } catch (JSONException e) {
            // The error is reported synchronously on the caller's thread, and the return keeps a
            // half-built request from being sent.
            e.printStackTrace();
            callback.onError("json error:" + e);
            return;
        }
        // The Handler is bound to the main looper before enqueueing, so the posted tasks run on
        // the main thread whichever thread Retrofit uses for its callbacks.
        final Handler handler = new Handler(Looper.getMainLooper());
        String json = jsonObject.toString();

        // Create RequestBody instance from JSON
        RequestBody requestBody = RequestBody.create(json, MediaType.parse("application/json; charset=utf-8"));
        // enqueue returns at once, so this method finishes before any reply arrives and its result
        // only reaches the caller through callback.
        api.claimReward(requestBody).enqueue(new retrofit2.Callback<Object>() {
            @Override
            public void onResponse(Call<Object> call, Response<Object> response) {
                // Retrofit calls onResponse for every HTTP reply, including error status codes
                // such as 404 or 500, so the success task receives the raw response and must judge
                // it itself.
                handler.post(new ClaimSuccessTask(response, callback));
            }

            @Override
            public void onFailure(Call<Object> call, Throwable throwable) {
                // onFailure covers cases with no usable HTTP reply, such as no network or a body
                // that could not be converted; the throwable is passed on unchanged.
                handler.post(new ClaimFailureTask(callback, throwable));
            }
        });
    }

    /**
     * Asks createReferral for a referral code for this UID and device; only these two fields are
     * sent, and the reply flows through the same handler-posting pattern.
     */
    public static void createReferralCode(AppRestAPI api, String UID, String deviceId, final AppFunctionManager.Callback callback) {
        // Create JSON object
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("UID", UID);
            jsonObject.put("deviceId", deviceId);

        } catch (JSONException e) {
            e.printStackTrace();
            callback.onError("json error:" + e);
            return;
        }
        final Handler handler = new Handler(Looper.getMainLooper());
        String json = jsonObject.toString();

        // Create RequestBody instance from JSON
        RequestBody requestBody = RequestBody.create(json, MediaType.parse("application/json; charset=utf-8"));
        api.createReferral(requestBody).enqueue(new retrofit2.Callback<Object>() {
            @Override
            public void onResponse(Call<Object> call, Response<Object> response) {
                handler.post(new CreateReferralSuccessTask(response, callback));
            }

            @Override
            public void onFailure(Call<Object> call, Throwable throwable) {
                handler.post(new CreateReferralFailureTask(callback, throwable));
            }
        });
    }

    /**
     * Looks up referral information through referralData with three fields, reporting through
     * ReferralDataSuccessTask or ReferralDataFailureTask on the main thread.
     */
    public static void getReferralData(AppRestAPI api, String UID, String deviceId, String referralCode, final AppFunctionManager.Callback callback) {
        // Create JSON object
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("UID", UID);
            jsonObject.put("deviceId", deviceId);
            jsonObject.put("referralCode", referralCode);

        } catch (JSONException e) {
            e.printStackTrace();
            callback.onError("json error:" + e);
            return;
        }
        final Handler handler = new Handler(Looper.getMainLooper());
        String json = jsonObject.toString();

        // Create RequestBody instance from JSON
        RequestBody requestBody = RequestBody.create(json, MediaType.parse("application/json; charset=utf-8"));
        api.referralData(requestBody).enqueue(new retrofit2.Callback<Object>() {
            @Override
            public void onResponse(Call<Object> call, Response<Object> response) {
                handler.post(new ReferralDataSuccessTask(response, callback));
            }

            @Override
            public void onFailure(Call<Object> call, Throwable throwable) {
                handler.post(new ReferralDataFailureTask(callback, throwable));
            }
        });
    }

    /**
     * Records which code referred this user, sending six fields, including the chosen email and
     * the device model name, in one JSON body.
     */
    public static void userReferredBy(AppRestAPI api, String UID, String deviceId, String referralCode, String referredByCode, String selectedEmail, String modelName, final AppFunctionManager.Callback callback) {
        // Create JSON object
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("UID", UID);
            jsonObject.put("deviceId", deviceId);
            jsonObject.put("referralCode", referralCode);
            jsonObject.put("referredByCode", referredByCode);
            jsonObject.put("selectedEmail", selectedEmail);
            jsonObject.put("modelName", modelName);

        } catch (JSONException e) {
            e.printStackTrace();
            callback.onError("json error:" + e);
            return;
        }
        final Handler handler = new Handler(Looper.getMainLooper());
        String json = jsonObject.toString();

        // Create RequestBody instance from JSON
        RequestBody requestBody = RequestBody.create(json, MediaType.parse("application/json; charset=utf-8"));
        api.referredByGoogle(requestBody).enqueue(new retrofit2.Callback<Object>() {
            @Override
            public void onResponse(Call<Object> call, Response<Object> response) {
                handler.post(new UserReferredBySuccessTask(response, callback));
            }

            @Override
            public void onFailure(Call<Object> call, Throwable throwable) {
                handler.post(new UserReferredByFailureTask(callback, throwable));
            }
        });
    }
}
