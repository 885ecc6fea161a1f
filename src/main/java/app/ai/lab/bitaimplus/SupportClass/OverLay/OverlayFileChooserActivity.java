/*
 * Runs as an invisible step that shows a file picker and passes the picked URIs to the callback
 * stored on FloatingButtonService.instance. It launches the intent passed as "chooser_intent", or
 * builds its own. It then parses the result, tries to keep read access to each URI, and calls
 * deliverResult, which clears the callback and finishes.
 */
package app.ai.lab.bitaimplus.SupportClass.OverLay;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebChromeClient;

public class OverlayFileChooserActivity extends Activity {

    private static final int REQ_CHOOSE_FILES = 6001;

    // No animation
    public static final int NO_ANIM = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent chooser = getIntent().getParcelableExtra("chooser_intent");
        if (chooser == null) {
            Log.w("OverlayFileChooser", "No chooser intent provided; building fallback.");
            // With no supplied intent, the chooser offers an open-document picker for any type,
            // plus a get-content picker as an extra choice.
            Intent fallReader = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE)
                    .setType("*/*")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    .addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
            Intent fallGet = new Intent(Intent.ACTION_GET_CONTENT)
                    .addCategory(Intent.CATEGORY_OPENABLE)
                    .setType("*/*")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            chooser = Intent.createChooser(fallReader, "Choose file");
            chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{fallGet});
        } else {
            // Adds read and persistable grants to the supplied intent as well, so its results can
            // be persisted below.
            chooser.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            chooser.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        }

        try {
            startActivityForResult(chooser, REQ_CHOOSE_FILES);
            overridePendingTransition(NO_ANIM, NO_ANIM);
        } catch (Throwable t) {
            Log.e("OverlayFileChooser", "startActivityForResult failed: " + t.getMessage(), t);
            // If the picker can't start, the callback still receives null instead of being left
            // pending.
            deliverResult(null);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQ_CHOOSE_FILES) {
            // parseResult yields null when the pick was cancelled or returned no data, and that
            // null is passed on unchanged.
            Uri[] uris = WebChromeClient.FileChooserParams.parseResult(resultCode, data);
            // persist permissions if possible (best effort)
            if (uris != null) {
                for (Uri u : uris) {
                    try {
                        if (u != null) {
                            // Only the read and write bits of the result's grant flags are
                            // persisted. A URI that can't be persisted throws and is skipped
                            // without stopping the rest.
                            int takeFlags = (data != null ? data.getFlags() : 0)
                                    & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                            getContentResolver().takePersistableUriPermission(u, takeFlags);
                        }
                    } catch (Throwable ignore) {}
                }
            }
            deliverResult(uris);
        } else {
            deliverResult(null);
        }
    }

    public final void deliverResult(Uri[] uris) {
        FloatingButtonService svc = FloatingButtonService.instance;
        if (svc != null) {
            try {
                if (svc.filePathCallback != null) {
                    svc.filePathCallback.onReceiveValue(uris);
                }
            } finally {
                svc.filePathCallback = null; // one-shot
            }
        }
        finish();
        overridePendingTransition(NO_ANIM, NO_ANIM);
    }
}
