/*
 * Fills the referral screen from the server's JSON reply: it copies referralCode and referredBy
 * onto the activity, saves the code in ReferralPrefs, shows it, and caps the referred count before
 * updating the progress. The loader is hidden after success, a parse failure, or an error reply
 * alike.
 */
package core.common;

import android.util.Log;
import android.widget.Toast;

import app.ai.lab.bitaimplus.UI.ReferralActivity;

import com.google.firebase.CloudFunction.AppFunction.AppFunctionManager;

import org.json.JSONException;
import org.json.JSONObject;

/** Shows the referral data: the code, who referred this user, and the referral count. */
public class GetReferralDataCallback implements AppFunctionManager.Callback {
    public final ReferralActivity activity;

    public GetReferralDataCallback(ReferralActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSuccess(Object result) {
        // Any result that is not a JSONObject throws ClassCastException here, before the loader is
        // hidden.
        JSONObject json = (JSONObject) result;
        try {
            activity.referralCode = json.getString("referralCode");
            // If referredBy is missing, getString throws and the code set just above stays on the
            // activity but is not saved or shown.
            activity.referredBy = json.getString("referredBy");
            activity.referralPrefs.setReferralCode(activity.referralCode);
            activity.referralCodeText.setText("Your Referral Code: " + activity.referralCode);
            // For example 7 referred entries with a maximum of 5 count as 5.
            activity.referredCount = Math.min(json.getJSONArray("referredData").length(), activity.maxReferrals);
            ReferralActivity.updateProgress(activity, activity.referredCount);
        } catch (JSONException e) {
            Log.e("ReferralActivity", "Referral data parse error", e);
            Toast.makeText(activity, "Parse error", Toast.LENGTH_SHORT).show();
        }
        ReferralActivity.hideLoader(activity);
    }

    @Override
    public void onError(String error) {
        Toast.makeText(activity, "Error: " + error, Toast.LENGTH_SHORT).show();
        ReferralActivity.hideLoader(activity);
    }
}
