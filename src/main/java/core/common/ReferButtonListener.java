/*
 * Calls finish on the held ReferralActivity, so the previous screen in the task shows again; no
 * result is set.
 */
package core.common;

import android.view.View;

import app.ai.lab.bitaimplus.UI.ReferralActivity;

/** Back: closes the referral screen. */
public class ReferButtonListener implements View.OnClickListener {
    private final ReferralActivity activity;

    public ReferButtonListener(ReferralActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.finish();
    }
}
