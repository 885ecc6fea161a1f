/*
 * The constructor builds sign-in options that request an ID token for the given web client id, and
 * optionally the email. show starts Google's sign-in screen with RC_SIGN_IN. The bridge activity
 * must pass that result's data to handleSignInResult. On success the account, together with the
 * carromId, photoUrl and country stored in the "PremiumUserData" preferences, goes to
 * finishWithResult. Cancellation and failure go to the Callback. destroy detaches both references,
 * so later results are ignored.
 */
package app.ai.lab.bitaimplus.SupportClass.GlobalMessage;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;

import app.ai.lab.bitaimplus.UI.SignInBridgeActivity;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;

/**
 * Runs Google sign-in for the global chat (request code 9001) and hands the account, with the
 * player's stored tournament details, to SignInBridgeActivity.finishWithResult.
 */
public class GoogleSignInHelper {
    public static final int RC_SIGN_IN = 9001;

    public interface Callback {
        void onCancelled();
        void onError(String message, Throwable error);
    }

    private SignInBridgeActivity activity;
    private Callback callback;
    private final GoogleSignInOptions options;

    public GoogleSignInHelper(Activity activity, Callback callback, boolean requestEmail, String webClientId) {
        // The cast makes any activity other than SignInBridgeActivity fail here with
        // ClassCastException.
        this.activity = (SignInBridgeActivity) activity;
        this.callback = callback;
        GoogleSignInOptions.Builder builder = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(webClientId);
        if (requestEmail) builder.requestEmail();
        options = builder.build();
    }

    public void show() {
        // The result comes back to the activity's onActivityResult under request code 9001.
        activity.startActivityForResult(GoogleSignIn.getClient(activity, options).getSignInIntent(), RC_SIGN_IN);
    }

    public void handleSignInResult(Intent data) {
        // After destroy, a late result is dropped instead of reaching a finished activity.
        if (activity == null) return;
        try {
            // getResult throws ApiException when sign-in did not succeed, which sends control to
            // the catch below.
            GoogleSignInAccount account = GoogleSignIn.getSignedInAccountFromIntent(data).getResult(ApiException.class);
            SharedPreferences prefs = activity.getSharedPreferences("PremiumUserData", Activity.MODE_PRIVATE);
            // Two photos are passed: the Google profile photo (null if the account has none) and
            // the one stored in the preferences. Stored values that were never saved arrive as
            // null.
            activity.finishWithResult(true, account.getDisplayName(), prefs.getString("carromId", null), account.getEmail(),
                    account.getPhotoUrl() == null ? null : account.getPhotoUrl().toString(),
                    prefs.getString("photoUrl", null), prefs.getString("country", null));
        } catch (ApiException e) {
            // Cancellation by the user is told apart from other failures; the error message
            // carries the numeric status code.
            if (e.getStatusCode() == Status.SIGN_IN_CANCELLED) callback.onCancelled();
            else callback.onError("Google sign-in failed: " + e.getStatusCode(), e);
        }
    }

    public void destroy() {
        activity = null;
        callback = null;
    }
}
