package core.common;

import app.ai.lab.bitaimplus.UI.ReferralActivity;

/** Keeps and shows the code the server made; its reply is the user's referral data. */
public class CreateCodeCallback extends GetReferralDataCallback {
    public CreateCodeCallback(ReferralActivity activity) {
        super(activity);
    }
}
