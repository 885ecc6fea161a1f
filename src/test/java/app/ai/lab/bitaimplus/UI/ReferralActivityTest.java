/*
 * Robolectric tests for ReferralActivity, run against the backend object from Await.backend, whose
 * referrals and analytics collections the tests edit and read directly. open builds and sets up
 * the activity, then waits until the loader is gone and a referral code exists. The tests then
 * check the code and progress images, the share intent, the three-referral claim rule including a
 * repeated claim, the referrer dialog followed by Google sign-in, its error toasts, and the back
 * button.
 */
package app.ai.lab.bitaimplus.UI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import app.ai.lab.bitaimplus.R;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.common.api.Status;

import core.common.PremiumStore;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.BackendStandIn;
import testsupport.Await;

@RunWith(RobolectricTestRunner.class)
public class ReferralActivityTest {
    private BackendStandIn backend;

    @Before
    public void setUp() throws Exception {
        backend = Await.backend();
        Await.clearFileProviderCache();
        // The flag lives on a shared singleton, so it is reset here to stop one test's premium
        // grant reaching the next.
        PremiumStore.instance.oneTimePremium = false;
    }

    private ReferralActivity open() throws InterruptedException {
        ReferralActivity activity = Robolectric.buildActivity(ReferralActivity.class).setup().get();
        // Loading finishes asynchronously, so open waits for both the hidden loader and a
        // non-empty code.
        Await.until(() -> activity.fullscreenLoader.getVisibility() == View.GONE && !activity.referralCode.isEmpty());
        return activity;
    }

    /**
     * Returns the resource id the view's drawable was created from, so it can be compared with
     * R.drawable ids.
     */
    private static int image(ImageView view) {
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    /**
     * Result toasts follow backend calls, so this waits for the text rather than reading it at
     * once.
     */
    private void toastSays(String text) throws InterruptedException {
        Await.until(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void newUserGetsACodeAndItsProgress() throws Exception {
        ReferralActivity activity = open();
        assertTrue(activity.userStore.hasUserId());
        assertEquals(activity.referralCode, activity.referralPrefs.getReferralCode());
        assertEquals("Your Referral Code: " + activity.referralCode, activity.referralCodeText.getText().toString());
        // A new user with no referrals shows the zero-progress images and the unclaimable button.
        assertEquals(R.drawable.refer_p0, image(activity.referProgress));
        assertEquals(R.drawable.refer_pt0, image(activity.referProgressTitle));
        assertEquals(R.drawable.refer_unclaim_button, image(activity.claimButton));
        assertEquals(View.VISIBLE, activity.areYouRefButton.getVisibility());
    }

    @Test
    public void shareSendsTheCachedImageAndTheCode() throws Exception {
        ReferralActivity activity = open();
        activity.referButton.performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The share sends a cached image exposed through the app's provider and text ending with
        // the user's code.
        assertEquals(Uri.parse("content://app.ai.lab.bitaimplus.provider/shared/refer.png"), send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith(activity.referralCode));
    }

    @Test
    public void claimNeedsThreeReferralsAndClaimsOnce() throws Exception {
        ReferralActivity first = open();
        first.claimButton.performClick();
        // With nobody referred yet, the toast asks for 3 more.
        assertEquals("Refer 3 more friends to claim your reward.", ShadowToast.getTextOfLatestToast());

        // Three entries are added straight to this user's referredData; a fresh open reloads them
        // and shows the claimable button.
        JSONArray referred = backend.referrals.get(first.userStore.getUserId()).getJSONArray("referredData");
        for (int i = 0; i < 3; i++) referred.put(new JSONObject().put("UID", "f" + i));
        ReferralActivity activity = open();
        assertEquals(R.drawable.refer_claim_button, image(activity.claimButton));
        activity.claimButton.performClick();
        toastSays("Reward claimed!");
        activity.claimButton.performClick();
        // The backend rejects the second claim with HTTP 409, and the activity shows that in its
        // error toast.
        toastSays("Error: Claim reward failed: HTTP 409 Reward already claimed");
    }

    /**
     * Types the code into the dialog's EditText, confirms, idles the looper so the click's work
     * runs, and returns the sign-in launch.
     */
    private ShadowActivity.IntentForResult askReferrer(ReferralActivity activity, String referrer) {
        activity.areYouRefButton.performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) shadowOf(dialog).getView()).setText(referrer);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    @Test
    public void referredUserSignsInAndGetsOneTimePremium() throws Exception {
        // Seeds a referrer entry whose code, BIT0777, is the one typed below.
        backend.referrals.put("friend", new JSONObject().put("referralCode", "BIT0777").put("referredBy", JSONObject.NULL)
                .put("referredData", new JSONArray()).put("claimed", false));
        ReferralActivity activity = open();
        ShadowActivity.IntentForResult signIn = askReferrer(activity, "BIT0777");
        assertEquals(GoogleSignIn.ACTION_SIGN_IN, signIn.intent.getAction());
        assertEquals(2002, signIn.requestCode);
        // pendingEmail holds the typed code while sign-in is outstanding.
        assertEquals("BIT0777", activity.pendingEmail);

        shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_OK,
                new Intent().putExtra(GoogleSignIn.EXTRA_EMAIL, "me@example.com"));
        toastSays("congratulation you got 1 time premium benefit");
        assertTrue(PremiumStore.instance.oneTimePremium);
        assertEquals("BIT0777", activity.referredBy);
        assertEquals(View.GONE, activity.areYouRefButton.getVisibility());
        // The referral is recorded in the referrer's referredData, and an analytics event follows.
        assertEquals(1, backend.referrals.get("friend").getJSONArray("referredData").length());
        Await.until(() -> !backend.analytics.isEmpty());
        assertEquals("ReferredBySubmitted", backend.analytics.get(0).getString("event"));
    }

    @Test
    public void cancelledFailedOrEmailLessSignInSaySo() throws Exception {
        ReferralActivity activity = open();
        ShadowActivity.IntentForResult signIn = askReferrer(activity, "BIT0777");
        shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_CANCELED, null);
        assertEquals("Select an email to confirm the referral.", ShadowToast.getTextOfLatestToast());
        // Cancelling shows a prompt and clears pendingEmail.
        assertNull(activity.pendingEmail);

        signIn = askReferrer(activity, "BIT0777");
        // A result with only an ID extra and no email gives this toast.
        shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_OK, new Intent().putExtra(GoogleSignIn.EXTRA_ID, "42"));
        assertEquals("Could not read email from Google account", ShadowToast.getTextOfLatestToast());

        // A result that carries a status code gives a failure toast showing the code's number, and
        // premium stays off.
        shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_OK,
                new Intent().putExtra(GoogleSignIn.EXTRA_STATUS_CODE, Status.SIGN_IN_FAILED));
        assertEquals("Google sign-in failed: 12500", ShadowToast.getTextOfLatestToast());
        assertFalse(PremiumStore.instance.oneTimePremium);
    }

    @Test
    public void backClosesTheScreen() throws Exception {
        ReferralActivity activity = open();
        activity.backButton.performClick();
        assertTrue(activity.isFinishing());
    }
}
