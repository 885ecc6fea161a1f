/*
 * Shows the fullscreen loader with a claiming label, then asks AppFunctionManager to claim the
 * reward using the stored user id, the activity's device id and referral code. Both the success
 * and the error callback hide the loader through ReferralActivity.hideLoader before showing a
 * toast, so the loader never stays up after a reply.
 */
package core.common;

import android.view.View;
import android.widget.Toast;

import app.ai.lab.bitaimplus.UI.ReferralActivity;

import com.google.firebase.CloudFunction.AppFunction.AppFunctionManager;

/** Claim at the full count: claims the reward through the server. */
public class ClaimClickListener implements View.OnClickListener {
    private final ReferralActivity activity;

    public ClaimClickListener(ReferralActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        // Each view is null-checked, so the claim request still goes out when the loader views are
        // absent.
        if (activity.loaderText != null) activity.loaderText.setText("Claiming reward...");
        if (activity.fullscreenLoader != null) activity.fullscreenLoader.setVisibility(View.VISIBLE);
        // No email is sent with the claim; that argument is null.
        AppFunctionManager.getInstance().claimReferralReward(activity, activity.userStore.getUserId(), activity.deviceId,
                activity.referralCode, null, new AppFunctionManager.Callback() {
                    @Override
                    public void onSuccess(Object result) {
                        ReferralActivity.hideLoader(activity);
                        Toast.makeText(activity, "Reward claimed!", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onError(String error) {
                        ReferralActivity.hideLoader(activity);
                        Toast.makeText(activity, "Error: " + error, Toast.LENGTH_SHORT).show();
                    }
                });
    }
}
