/*
 * Drives a referral screen. On creation it binds views, starts a background thread that prepares a
 * shareable image, makes sure a user id exists, asks AppFunctionManager to create a referral code
 * when none is stored, and then requests referral data while a fullscreen loader is shown.
 * Listener and callback objects from core.common are built with this activity and can reach its
 * public fields and its static updateProgress and hideLoader helpers. updateProgress turns a
 * referral count into progress images and a claimable or locked claim button. A Google sign-in
 * result becomes a referred-by submission whose response refreshes the code, the count and the
 * progress.
 */
package app.ai.lab.bitaimplus.UI;

import core.common.BaseActivity;
import core.common.ClaimClickListener;
import core.common.Logger;
import core.common.ClaimListener;
import core.common.DeviceIdProvider;
import core.common.ShareRunnable;
import core.common.ReferButtonListener;
import core.common.AnalyticsLogger;
import core.common.ReferralPrefs;
import core.common.UserSession;
import core.common.GetReferralDataCallback;
import core.common.ReferredByClickListener;
import core.common.PremiumStore;
import core.common.UserStore;
import core.common.CreateCodeCallback;
import core.common.ReferButtonListener2;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import app.ai.lab.bitaimplus.R;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.firebase.CloudFunction.AppFunction.AppFunctionManager;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fields are public so the listener and callback classes constructed with this activity can read
 * and change them.
 */
public class ReferralActivity extends BaseActivity {

    public ReferralPrefs referralPrefs;
    public UserStore userStore;
    /**
     * ANDROID_ID from Settings.Secure, sent with the user id on each AppFunctionManager call in
     * this class.
     */
    public String deviceId;
    public ImageView backButton,
    referProgress,
    referProgressTitle,
    claimButton;
    public TextView referralCodeText;
    public ImageView referButton, areYouRefButton;
    public View fullscreenLoader;
    public TextView loaderText;
    /**
     * Count last shown, clamped to 0..maxReferrals in the sign-in success path before
     * updateProgress is called.
     */
    public int referredCount = 0;
    /**
     * Serves both as the upper clamp for referredCount and as the exact count at which
     * updateProgress makes the claim button active.
     */
    public int maxReferrals = 3;


    // Share-related fields
    public static final int defaultStage = 0;
    /**
     * Volatile, so writes made on another thread are seen by the UI thread. prepareShareImage
     * checks both fields before it starts a thread.
     */
    public volatile Uri shareUri = null;
    public volatile boolean loadingStarted = false;
    public String referralCode = "";
    /**
     * updateProgress compares this with the literal text "null". The empty default does not match,
     * so the referred-by button stays hidden until a response sets it.
     */
    public String referredBy = "";

    /**
     * Dismissed after a sign-in result if it has been set. onActivityResult also builds its own
     * local dialog with the same name for the submission, and that dialog is a separate object.
     */
    public Dialog loadingDialog = null;
    /**
     * Request code matched in onActivityResult to pick out the Google sign-in result.
     */
    private static final int RC_GOOGLE_SIGN_IN = 2002;
    /**
     * Read as the referrer email when the sign-in result arrives, and cleared when sign-in is not
     * completed.
     */
    public String pendingEmail = null;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_referral);

        // Initialize prefs
        referralPrefs = new ReferralPrefs(this);
        userStore = new UserStore(this);

        // device id
        deviceId = Settings.Secure.getString(
                getContentResolver(),
                Settings.Secure.ANDROID_ID
        );

        // Views
        backButton = findViewById(R.id.back);
        referProgress = findViewById(R.id.refer_progress);
        referProgressTitle = findViewById(R.id.refer_progress_title);
        claimButton = findViewById(R.id.refer_claim_button);
        referralCodeText = findViewById(R.id.referral_code);
        referButton = findViewById(R.id.refer_button);
        areYouRefButton = findViewById(R.id.are_you_ref_button);
        fullscreenLoader = findViewById(R.id.fullscreen_loader);
        loaderText = findViewById(R.id.loader_text);

        // The back button uses ReferButtonListener, while the share button below uses
        // ReferButtonListener2.
        backButton.setOnClickListener(new ReferButtonListener(this));

        // Pre-create share image on background thread while user views screen
        prepareShareImage();


        // Share button
        referButton.setOnClickListener(new ReferButtonListener2(this));


        // The id is generated and stored once, before either cloud call below reads
        // userStore.getUserId().
        if(!userStore.hasUserId()){
            String userId = DeviceIdProvider.generateId();
            Logger.log("onCreate: ", userId, "UIDGENERATED");


            userStore.setUserId(userId);
        }

        // Generate referral code if missing
        if (referralPrefs.getReferralCode() == null) {
            Log.d("ReferralActivity", "fetchReferralData: creating referral code");

            if (loaderText != null) loaderText.setText("Creating referral code...");
            if (fullscreenLoader != null) fullscreenLoader.setVisibility(View.VISIBLE);

            AppFunctionManager
                    .getInstance()
                    .createReferralCode(ReferralActivity.this,
                            userStore.getUserId(),
                            deviceId,
                            new CreateCodeCallback(ReferralActivity.this));
        }

        // Fetch referral data (progress etc.)
        String code = (referralPrefs != null && referralPrefs.getReferralCode() != null)
                ? referralPrefs.getReferralCode()
                : "1";

        // Both requests use the one loader, so this text replaces the code-creation message.
        if (loaderText != null) loaderText.setText("Loading referral data...");
        if (fullscreenLoader != null) fullscreenLoader.setVisibility(View.VISIBLE);

        AppFunctionManager
                .getInstance()
                .getReferralData(
                        ReferralActivity.this,
                        userStore.getUserId(),
                        deviceId,
                        code,
                        new GetReferralDataCallback(ReferralActivity.this));
    }

    /**
     * The referred-by button is shown, with its click listener, only while referredBy equals the
     * string "null"; otherwise it is hidden. The count then picks matching progress and title
     * images.
     */
    public static void updateProgress(ReferralActivity referralActivity, int count) {
        if(referralActivity.referredBy.equals("null")){
            referralActivity.areYouRefButton.setVisibility(View.VISIBLE);
            referralActivity.areYouRefButton.setOnClickListener(new ReferredByClickListener(referralActivity));
        }else{
            referralActivity.areYouRefButton.setVisibility(View.GONE);
        }

        switch (count) {
            case 0:
                referralActivity.referProgress.setImageResource(R.drawable.refer_p0);
                referralActivity.referProgressTitle.setImageResource(R.drawable.refer_pt0);
                break;
            case 1:
                referralActivity.referProgress.setImageResource(R.drawable.refer_p1);
                referralActivity.referProgressTitle.setImageResource(R.drawable.refer_pt1);
                break;
            case 2:
                referralActivity.referProgress.setImageResource(R.drawable.refer_p2);
                referralActivity.referProgressTitle.setImageResource(R.drawable.refer_pt2);
                break;
            case 3:
                referralActivity.referProgress.setImageResource(R.drawable.refer_p3);
                referralActivity.referProgressTitle.setImageResource(R.drawable.refer_pt3);
                break;
            // Counts outside 0..3, such as 5 or -1, show the stage-0 images and reset count to 0,
            // so the check below treats them as locked.
            default:
                referralActivity.referProgress.setImageResource(R.drawable.refer_p0);
                referralActivity.referProgressTitle.setImageResource(R.drawable.refer_pt0);
                count = 0;
                break;
        }

        // Example: a count of 3 equals maxReferrals, so the button gets the claim image, the
        // bubble_pop animation and a ClaimClickListener.
        if (count == referralActivity.maxReferrals) {
            referralActivity.claimButton.setImageResource(R.drawable.refer_claim_button);
            Animation anim = AnimationUtils.loadAnimation(
                    referralActivity, R.anim.bubble_pop
            );
            referralActivity.claimButton.startAnimation(anim);
            referralActivity.claimButton.setOnClickListener(new ClaimClickListener(referralActivity));
        }else{
            // Stops a bubble_pop animation left from an earlier claimable state. The locked
            // listener receives the count, which is already reset to 0 for out-of-range input.
            referralActivity.claimButton.clearAnimation();
            referralActivity.claimButton.setImageResource(R.drawable.refer_unclaim_button);
            referralActivity.claimButton.setOnClickListener(new ClaimListener(referralActivity, count));
        }

    }

    /** Writes the refer image to cacheDir/shared/refer.png and returns its FileProvider Uri, or null on failure. */
    public final Uri createShareImageUri() {
        try {
            File dir = new File(getCacheDir(), "shared");
            // Creates the cache subfolder the first time. Later calls find it already there.
            if (!dir.exists()) dir.mkdirs();
            File file = new File(dir, "refer.png");
            // If already exists and non-zero length, reuse
            if (file.exists() && file.length() > 0) {
                // The authority must equal the package name plus ".provider" for FileProvider to
                // resolve the file.
                return FileProvider.getUriForFile(this,getPackageName() + ".provider", file);
            }
            Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.refer_img);
            FileOutputStream fos = new FileOutputStream(file);
            // PNG is lossless, so Bitmap.compress ignores the quality argument of 90.
            bmp.compress(Bitmap.CompressFormat.PNG, 90, fos);
            fos.flush();
            fos.close();
            return FileProvider.getUriForFile(this, getPackageName() + ".provider", file);
        } catch (Exception e) {
            Log.e("ReferralActivity", "createAndCacheShareImage failed", e);
            return null;
        }
    }

    /** Start background thread to prepare shareUri (call from onCreate). Non-blocking. */
    public final void prepareShareImage() {
        // A second call does nothing once loading has started or a Uri already exists.
        if (loadingStarted || shareUri != null) return;
        loadingStarted = true;
        // Runs ShareRunnable on a new plain thread so the UI thread is not blocked.
        new Thread(new ShareRunnable(this)).start();
    }

    /**
     * Static like updateProgress, so callback objects holding the activity can call it. The null
     * check matches onCreate's guards for a missing loader view.
     */
    public static void hideLoader(ReferralActivity referralActivity) {
        if(referralActivity.fullscreenLoader != null){
            referralActivity.fullscreenLoader.setVisibility(View.GONE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == RC_GOOGLE_SIGN_IN) {
            // A result that is not OK, or that has no data, goes to the final else branch.
            if (resultCode == Activity.RESULT_OK && data != null) {
                Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
                try {
                    GoogleSignInAccount account = task.getResult(ApiException.class);
                    String email = account.getEmail();
                    // Without an email the submission cannot be sent, so the method stops after
                    // closing any field dialog.
                    if (TextUtils.isEmpty(email)) {
                        Toast.makeText(this, "Could not read email from Google account", Toast.LENGTH_SHORT).show();
                        if (loadingDialog != null) loadingDialog.dismiss();
                        return;
                    }
                    Log.d("ReferralActivity", "onActivityResult: " + email);
                    if (loadingDialog != null) loadingDialog.dismiss();
                    // Copied into a local variable, so the submission uses the email that is
                    // pending when the result arrives.
                    String referrerEmail = pendingEmail;
                    // This local full-screen dialog covers the submission. The callbacks dismiss
                    // it as well as the field dialog.
                    Dialog loadingDialog = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);

                    // Make the dialog content
                    LinearLayout layout = new LinearLayout(this);
                    layout.setLayoutParams(new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.MATCH_PARENT
                    ));
                    layout.setGravity(android.view.Gravity.CENTER);

                    ProgressBar progressBar = new ProgressBar(this);
                    layout.addView(progressBar);

                    loadingDialog.setContentView(layout);
                    if (loadingDialog.getWindow() != null) {
                        loadingDialog.getWindow().setBackgroundDrawable(
                                new ColorDrawable(
                                        Color.parseColor("#80000000") // semi-transparent black
                                )
                        );
                    }

                    // Not cancelable, so the user cannot dismiss it before the callback runs.
                    loadingDialog.setCancelable(false);
                    loadingDialog.show();

                    // The session id from AnalyticsLogger is sent with the submission.
                    UserSession userSession = AnalyticsLogger.getUserSession(ReferralActivity.this);
                // call Cloud Function
                    AppFunctionManager.getInstance().userReferredBy(
                            this,
                            userStore.getUserId(),
                            deviceId,
                            referralCode,
                            referrerEmail,
                            email,
                            userSession.sessionId,
                            new AppFunctionManager.Callback() {
                                @Override
                                public void onSuccess(Object result) {
                                    // ANDROID_ID is read again here rather than taken from
                                    // deviceId.
                                    AnalyticsLogger.logEvent(
                                            getApplicationContext(),
                                            Settings.Secure.getString(getContentResolver(),Settings.Secure.ANDROID_ID),
                                            "ReferredBySubmitted"
                                    );
                                    JSONObject json = (JSONObject) result;
                                    try {
                                        // Parse
                                        referralCode = json.getString("referralCode");
                                        referredBy = json.getString("referredBy");
                                        JSONArray referredDataArray = json.getJSONArray("referredData");
                                        // The count is the length of the referredData array, not a
                                        // separate number field.
                                        int referralCount = referredDataArray.length();
                                        referralCodeText.setText("Your Referral Code: " + referralCode);

                                        referredCount = referralCount;
                                        if (referredCount < 0) referredCount = 0;
                                        // Example: 5 entries become 3, which equals maxReferrals,
                                        // so updateProgress shows the claim button as active.
                                        if (referredCount > maxReferrals) referredCount = maxReferrals;
                                        updateProgress(ReferralActivity.this, referredCount);
                                    } catch (JSONException e) {
                                        Log.e("ReferralActivity", "Referral data parse error", e);
                                        Toast.makeText(ReferralActivity.this, "Parse error", Toast.LENGTH_SHORT).show();
                                    }

                                    // These lines come after the try block, so the dialog is
                                    // dismissed and the premium flag is set whether or not parsing
                                    // succeeded.
                                    loadingDialog.dismiss();
                                    // Sets oneTimePremium on the shared PremiumStore instance.
                                    PremiumStore.instance.oneTimePremium = true;
                                    Toast.makeText(ReferralActivity.this, "congratulation you got 1 time premium benefit", Toast.LENGTH_SHORT).show();
                                    if (ReferralActivity.this.loadingDialog != null) ReferralActivity.this.loadingDialog.dismiss();
                                }

                                @Override
                                public void onError(String error) {
                                    // Closes both dialogs and shows the error text; the referral
                                    // state is left as it was.
                                    loadingDialog.dismiss();
                                    Toast.makeText(ReferralActivity.this, "Error: " + error, Toast.LENGTH_SHORT).show();
                                    Log.d("ReferralActivity", "onError: " + error);
                                    if (ReferralActivity.this.loadingDialog != null) ReferralActivity.this.loadingDialog.dismiss();
                                }
                            }
                    );

                } catch (ApiException e) {
                    // A failed sign-in task shows its status code. The loading dialog was not
                    // shown yet, so there is nothing to dismiss.
                    Toast.makeText(this, "Google sign-in failed: " + e.getStatusCode(), Toast.LENGTH_SHORT).show();
                }
            } else {
                // A cancelled or empty result clears pendingEmail, so a later attempt has to set
                // it again.
                Toast.makeText(this, "Select an email to confirm the referral.", Toast.LENGTH_SHORT).show();
                pendingEmail = null;
            }
        }
    }
}
