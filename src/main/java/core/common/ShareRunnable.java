package core.common;

import app.ai.lab.bitaimplus.UI.ReferralActivity;

/** Prepares the share image off the main thread, so the share button finds it ready. */
public class ShareRunnable implements Runnable {
    private final ReferralActivity activity;

    public ShareRunnable(ReferralActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.shareUri = activity.createShareImageUri();
        activity.loadingStarted = false;
    }
}
