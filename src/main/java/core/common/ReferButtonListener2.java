/*
 * Builds an ACTION_SEND intent carrying the referral code as text and, when an image URI is
 * available, the image as a PNG stream with read access granted to the receiving app, then opens
 * it through the system chooser.
 */
package core.common;

import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import app.ai.lab.bitaimplus.UI.ReferralActivity;

/** Share: sends the cached refer image and this user's code through the system chooser. */
public class ReferButtonListener2 implements View.OnClickListener {
    private final ReferralActivity activity;

    public ReferButtonListener2(ReferralActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        // Uses the image that ShareRunnable prepared if it is ready, otherwise makes it now on the
        // main thread; a null result falls back to a text-only share.
        Uri uri = activity.shareUri != null ? activity.shareUri : activity.createShareImageUri();
        Intent send = new Intent(Intent.ACTION_SEND)
                .putExtra(Intent.EXTRA_TEXT, "Join me on Bitaim Plus with my referral code: " + activity.referralCode);
        if (uri != null) {
            send.setType("image/png").putExtra(Intent.EXTRA_STREAM, uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            send.setClipData(ClipData.newRawUri("refer", uri));
        } else {
            send.setType("text/plain");
        }
        activity.startActivity(Intent.createChooser(send, "Share referral code"));
    }
}
