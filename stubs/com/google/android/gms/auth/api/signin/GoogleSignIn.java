package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;

/**
 * Stand-in for Google sign-in, which is not rebuilt here. The sign-in screen is whatever answers
 * the client's sign-in intent: the caller (a test, a try) hands back a result intent carrying the
 * account in the EXTRA_* extras, or EXTRA_STATUS_CODE for a failed sign-in.
 */
public final class GoogleSignIn {
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    public static final String EXTRA_ID = "googleSignInId";
    public static final String EXTRA_EMAIL = "googleSignInEmail";
    public static final String EXTRA_DISPLAY_NAME = "googleSignInDisplayName";
    public static final String EXTRA_PHOTO_URL = "googleSignInPhotoUrl";
    public static final String EXTRA_STATUS_CODE = "googleSignInStatusCode";

    private GoogleSignIn() {}

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(options);
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        if (data == null || data.hasExtra(EXTRA_STATUS_CODE)) {
            int code = data == null ? Status.SIGN_IN_FAILED : data.getIntExtra(EXTRA_STATUS_CODE, Status.SIGN_IN_FAILED);
            return new Task<>(null, new ApiException(new Status(code)));
        }
        return new Task<>(new GoogleSignInAccount(data.getStringExtra(EXTRA_ID), data.getStringExtra(EXTRA_EMAIL),
                data.getStringExtra(EXTRA_DISPLAY_NAME), data.getStringExtra(EXTRA_PHOTO_URL)), null);
    }
}
