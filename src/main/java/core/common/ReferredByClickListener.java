/*
 * Opens a dialog with one text field and stores it as the activity's loadingDialog. On Confirm,
 * empty input only shows a toast; otherwise the trimmed text goes to pendingEmail and Google
 * sign-in starts, asking for the user's email and an ID token for the app's web client id. Cancel
 * just closes the dialog.
 */
package core.common;

import android.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import app.ai.lab.bitaimplus.R;
import app.ai.lab.bitaimplus.UI.ReferralActivity;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;

/**
 * "Are you referred": asks for the referrer, keeps it in pendingEmail, then starts Google sign-in
 * for the user's own email; ReferralActivity.onActivityResult handles request code 2002.
 */
public class ReferredByClickListener implements View.OnClickListener {
    public static final int RC_GOOGLE_SIGN_IN = 2002;
    private final ReferralActivity activity;

    public ReferredByClickListener(ReferralActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        EditText input = new EditText(activity);
        input.setHint("Referrer's code or email");
        activity.loadingDialog = new AlertDialog.Builder(activity)
                .setTitle("Who referred you?")
                .setView(input)
                .setPositiveButton("Confirm", (dialog, which) -> {
                    // Trimming keeps "  abc  " as "abc" and makes whitespace-only input count as
                    // empty.
                    String referrer = input.getText().toString().trim();
                    if (TextUtils.isEmpty(referrer)) {
                        Toast.makeText(activity, "Enter who referred you.", Toast.LENGTH_SHORT).show();
                        // The dialog still closes here, since AlertDialog's positive button
                        // dismisses it after this handler returns.
                        return;
                    }
                    activity.pendingEmail = referrer;
                    // requestIdToken makes the sign-in result carry an ID token for the web client
                    // id alongside the email.
                    GoogleSignInOptions options = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                            .requestEmail()
                            .requestIdToken(activity.getString(R.string.default_web_client_id))
                            .build();
                    // pendingEmail is set before launching so it is already in place when the
                    // sign-in result comes back to the activity.
                    activity.startActivityForResult(GoogleSignIn.getClient(activity, options).getSignInIntent(), RC_GOOGLE_SIGN_IN);
                })
                .setNegativeButton("Cancel", null)
                .show();
    }
}
