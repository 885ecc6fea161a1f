/*
 * Lets the user pick one or more videos and sends them to the com.whatsapp app through
 * FloatingButtonService.instance. onCreate stores the "phone" extra and opens a multi-select video
 * picker. onActivityResult collects the picked URIs and tries to persist read access. It then
 * converts them with the service's toShareableUris and starts a send intent from the service. The
 * activity finishes after any result, with no transition.
 */
package app.ai.lab.bitaimplus.SupportClass.OverLay;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;

public class OverlayWhatsAppPickerActivity extends Activity {
    private static final int REQ_PICK_VIDEOS = 7001;
    public static final int NO_ANIM = 0; // no transition
    public String phone;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent in = getIntent();
        phone = in.getStringExtra("phone");

        // Multiple selection is allowed, so the picker result can hold several videos.
        Intent pick = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE).setType("video/*");
        pick.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        pick.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        pick.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);

        try {
            startActivityForResult(Intent.createChooser(pick, "Select Videos"), REQ_PICK_VIDEOS);
            overridePendingTransition(NO_ANIM, NO_ANIM); // no animation
        } catch (Exception e) {
            Log.e("OverlayWAPicker", "Launching picker failed: " + e.getMessage(), e);
            finish();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        FloatingButtonService svc = FloatingButtonService.instance;

        if (requestCode == REQ_PICK_VIDEOS) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                ArrayList<Uri> uris = new ArrayList<>();
                // Multi-select results come back in ClipData, while a single pick may only appear
                // in getData, so both are checked, ClipData first.
                if (data.getClipData() != null) {
                    ClipData cd = data.getClipData();
                    for (int i = 0; i < cd.getItemCount(); i++) {
                        Uri u = cd.getItemAt(i).getUri();
                        uris.add(u);
                        persistUriPermission(u, data);        // ensure readable later
                    }
                } else if (data.getData() != null) {
                    Uri u = data.getData();
                    uris.add(u);
                    persistUriPermission(u, data);
                }

                // Nothing is shared when the service isn't running or no URI came back; the
                // activity still finishes below.
                if (svc != null && !uris.isEmpty()) {
                    String phoneSafe = phone == null ? "" : phone;
                    try {
                        ArrayList<Uri> safe = svc.toShareableUris(uris);
                        Intent share;
                        // Two or more URIs use SEND_MULTIPLE and one uses SEND; both set the
                        // generic octet-stream type.
                        boolean multi = safe.size() > 1;

                        if (multi) {
                            share = new Intent(Intent.ACTION_SEND_MULTIPLE);
                            share.setType("application/octet-stream");
                            share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            share.putParcelableArrayListExtra(Intent.EXTRA_STREAM, safe);
                            // The read grant flag covers URIs in ClipData, so every stream is also
                            // added there. For three URIs, the first builds the ClipData and the
                            // other two are appended.
                            ClipData cd = ClipData.newUri(svc.getContentResolver(), "doc", safe.get(0));
                            for (int i = 1; i < safe.size(); i++) cd.addItem(new ClipData.Item(safe.get(i)));
                            share.setClipData(cd);
                        } else {
                            Uri u = safe.get(0);
                            share = new Intent(Intent.ACTION_SEND);
                            share.setType("application/octet-stream");
                            share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            share.putExtra(Intent.EXTRA_STREAM, u);
                            share.setClipData(ClipData.newUri(svc.getContentResolver(), "doc", u));
                        }

                        if (phoneSafe != null && !phoneSafe.isEmpty()) {
                            String digits = phoneSafe.startsWith("+") ? phoneSafe.substring(1) : phoneSafe;
                            share.putExtra("jid", digits + "@s.whatsapp.net");
                        }

                        share.setPackage("com.whatsapp");
                        // NEW_TASK is needed because the intent is started from the service's
                        // context, not from an activity.
                        share.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        // If starting against the com.whatsapp package throws, the same intent is
                        // retried against com.whatsapp.w4b. A failure there falls to the outer
                        // catch, which logs it and shows a toast.
                        try { svc.startActivity(share); } catch (Exception ignored) {
                            share.setPackage("com.whatsapp.w4b");
                            svc.startActivity(share);
                        }
                    } catch (Exception e) {
                        Log.e("FloatingButtonService", "WA share error: " + e.getMessage(), e);
                        Toast.makeText(svc, "Failed to share: " + e.getMessage(), Toast.LENGTH_LONG).show();
                    }
                }
            }
        }

        finish();
        overridePendingTransition(NO_ANIM, NO_ANIM);
    }

    public final void persistUriPermission(Uri u, Intent data) {
        if (u == null) return;
        try {
            // Only the read and write bits of the result's grant flags are taken. URIs that can't
            // be persisted throw and are silently skipped.
            int takeFlags = data.getFlags()
                    & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            getContentResolver().takePersistableUriPermission(u, takeFlags);
        } catch (Throwable ignore) {}
    }
}
