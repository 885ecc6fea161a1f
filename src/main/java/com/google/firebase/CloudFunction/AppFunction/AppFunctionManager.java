package com.google.firebase.CloudFunction.AppFunction;

import android.content.Context;

import com.google.firebase.CloudFunction.RestApi.APIAuth;
import com.google.firebase.CloudFunction.RestApi.AppRestAPI;

/**
 * Entry point of the screens to the cloud functions. Each call uses the API with the user's id
 * as its bearer token and hands on to the handler; results reach the callback on the main thread.
 */
public class AppFunctionManager {

    public interface Callback {
        void onSuccess(Object result);
        void onError(String error);
    }

    private static final AppFunctionManager instance = new AppFunctionManager();

    public static AppFunctionManager getInstance() {
        return instance;
    }

    private AppFunctionManager() {
    }

    private String apiToken;
    private AppRestAPI api;

    /** The API for this bearer token, kept while the same token is asked for so calls share one client. */
    public final synchronized AppRestAPI api(String UID) {
        if (api == null || !UID.equals(apiToken)) {
            api = new APIAuth(UID).getRetrofit().create(AppRestAPI.class);
            apiToken = UID;
        }
        return api;
    }

    public void createReferralCode(Context context, String UID, String deviceId, Callback callback) {
        ReferralHandler.createReferralCode(api(UID), UID, deviceId, callback);
    }

    public void getReferralData(Context context, String UID, String deviceId, String referralCode, Callback callback) {
        ReferralHandler.getReferralData(api(UID), UID, deviceId, referralCode, callback);
    }

    public void userReferredBy(Context context, String UID, String deviceId, String referralCode, String referredByCode,
                               String selectedEmail, String modelName, Callback callback) {
        ReferralHandler.userReferredBy(api(UID), UID, deviceId, referralCode, referredByCode, selectedEmail, modelName, callback);
    }

    public void claimReferralReward(Context context, String UID, String deviceId, String referralCode, String email, Callback callback) {
        ReferralHandler.claimReferralReward(api(UID), UID, deviceId, referralCode, email, callback);
    }
}
