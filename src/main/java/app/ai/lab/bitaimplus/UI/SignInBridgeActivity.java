/*
 * Hosts Google sign-in with no layout of its own. onCreate builds a GoogleSignInHelper with the
 * web client id and shows it, and onActivityResult passes results for the helper's request code
 * back to it. finishWithResult reports the outcome twice: as a local GLOBAL_CHAT_READY broadcast
 * and as this activity's result, then finishes. onDestroy lets the helper tear down.
 */
package app.ai.lab.bitaimplus.UI;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import app.ai.lab.bitaimplus.R;
import app.ai.lab.bitaimplus.SupportClass.GlobalMessage.GoogleSignInHelper;

import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class SignInBridgeActivity extends Activity {
    public GoogleSignInHelper signInHelper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // No content view; the helper shows the sign-in dialog
        signInHelper = new GoogleSignInHelper(this, new GoogleSignInHelper.Callback() {
            // Cancel and error both report failure with every profile field null; only the error
            // path first shows its message in a toast.
            @Override public void onCancelled() {
                finishWithResult(false, null,null,null,null,null,null);
            }
            @Override public void onError(String message, Throwable error) {
                Toast.makeText(SignInBridgeActivity.this, message, Toast.LENGTH_SHORT).show();
                finishWithResult(false, null,null,null,null,null,null);
            }
        },true,getString(R.string.default_web_client_id));
        // Shown right after construction; the outcome arrives later through onActivityResult or
        // the callback.
        signInHelper.show();
    }

    @Override public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the helper's sign-in request code is handled here. Missing data, or no helper, is
        // reported as a failed sign-in.
        if (requestCode == GoogleSignInHelper.RC_SIGN_IN) {
            if (data != null && signInHelper != null) {
                signInHelper.handleSignInResult(data);
            } else {
                finishWithResult(false, null,null,null,null,null,null);
            }
        }
    }



    /**
     * ok picks RESULT_OK or RESULT_CANCELED, and the six strings are copied into extras as given,
     * null included.
     */
    public final void finishWithResult(
            boolean ok,
            @Nullable String name,
            @Nullable String carromId,
            @Nullable String email,
            @Nullable String googleAvatarUrl,
            @Nullable String photo,
            @Nullable String countryId
    ) {
        // One intent serves as both the broadcast and the result data, so local listeners and a
        // caller waiting for a result see identical extras.
        Intent out = new Intent("GLOBAL_CHAT_READY");
        out.putExtra("ok", ok);
        out.putExtra("name", name);
        out.putExtra("carromId", carromId);
        out.putExtra("email", email);
        out.putExtra("googleAvatarUrl", googleAvatarUrl);
        out.putExtra("photo", photo);
        out.putExtra("countryId", countryId);

        // ✅ Notify listeners immediately
        LocalBroadcastManager.getInstance(this).sendBroadcast(out);

        // ✅ Also set this as the activity result for any callers
        setResult(ok ? RESULT_OK : RESULT_CANCELED, out);
        // The broadcast and setResult come before finish(), since a result set after finishing
        // would not reach the caller.
        finish();
    }


    @Override
    public void onDestroy() {
        // The null check covers a helper that was never built.
        if (signInHelper != null) signInHelper.destroy();
        super.onDestroy();
    }
}
