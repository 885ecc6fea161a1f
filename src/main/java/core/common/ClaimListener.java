/*
 * Tells the user how many referrals remain, from the activity's maxReferrals minus the count fixed
 * when this listener was made.
 */
package core.common;

import android.view.View;
import android.widget.Toast;

import app.ai.lab.bitaimplus.UI.ReferralActivity;

/** Claim below the full count: says how many more referrals the reward needs. */
public class ClaimListener implements View.OnClickListener {
    private final ReferralActivity activity;
    private final int count;

    public ClaimListener(ReferralActivity activity, int count) {
        this.activity = activity;
        this.count = count;
    }

    @Override
    public void onClick(View view) {
        int more = activity.maxReferrals - count;
        // For example a maximum of 5 and a count of 3 gives "Refer 2 more friends"; a difference
        // of one drops the "s".
        Toast.makeText(activity, "Refer " + more + " more friend" + (more == 1 ? "" : "s") + " to claim your reward.", Toast.LENGTH_SHORT).show();
    }
}
