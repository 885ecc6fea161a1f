package core.common;

import android.content.Context;
import android.content.SharedPreferences;

/** This user's referral code, kept across restarts once the server has made it. */
public class ReferralPrefs {
    private final SharedPreferences prefs;

    public ReferralPrefs(Context context) {
        prefs = context.getSharedPreferences("ReferralPrefs", Context.MODE_PRIVATE);
    }

    public String getReferralCode() { return prefs.getString("referralCode", null); }

    public void setReferralCode(String code) { prefs.edit().putString("referralCode", code).apply(); }
}
