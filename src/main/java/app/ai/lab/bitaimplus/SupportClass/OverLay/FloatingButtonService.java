/*
 * onCreate adds a floating button window, and each tap on it shows or removes a panel window.
 * onStartCommand records email and msg from each start intent and can rebuild an open panel with
 * them. Each panel is built anew: the message text, a WebView loading the overlay page with the
 * email as a query parameter, a WhatsApp share button and a close button. A page's file-chooser
 * request is kept in filePathCallback while an activity handles it. toShareableUris copies files
 * into the cache, and onDestroy removes both windows and answers any pending chooser.
 */
package app.ai.lab.bitaimplus.SupportClass.OverLay;

import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import app.ai.lab.bitaimplus.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Overlay over other apps: a floating button that opens a panel with the given message, the
 * tournament page (whose file chooser goes through OverlayFileChooserActivity) and a WhatsApp
 * share of videos through OverlayWhatsAppPickerActivity.
 */
public class FloatingButtonService extends Service {
    /**
     * Set in onCreate and cleared in onDestroy, so it is null whenever no service is running.
     */
    public static FloatingButtonService instance;

    /** The page's pending file chooser; OverlayFileChooserActivity answers it once. */
    public ValueCallback<Uri[]> filePathCallback;

    public WindowManager windowManager;
    public View floatingButton;
    public View panel;
    /**
     * Both are read from every start intent; a start without these extras sets them to null, which
     * hides the message and drops the email parameter.
     */
    public String email;
    public String msg;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        floatingButton = LayoutInflater.from(this).inflate(R.layout.overlay_floating_button, null);
        // The panel field doubles as the toggle state: null means hidden.
        floatingButton.setOnClickListener(v -> {
            if (panel == null) showPanel();
            else hidePanel();
        });
        // Adding a window of overlay type needs the "display over other apps" permission to be
        // granted already.
        windowManager.addView(floatingButton, overlayParams(WindowManager.LayoutParams.WRAP_CONTENT));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            email = intent.getStringExtra("email");
            msg = intent.getStringExtra("msg");
            // Removing before showing rebuilds an open panel with the new msg and email; when no
            // panel is open, hidePanel does nothing.
            if (intent.getBooleanExtra("openDialog", false)) {
                hidePanel();
                showPanel();
            }
        }
        // If the system kills the service, it is not restarted.
        return START_NOT_STICKY;
    }

    public final WindowManager.LayoutParams overlayParams(int width) {
        // API 26 and later allow only TYPE_APPLICATION_OVERLAY for such windows; older releases
        // use TYPE_PHONE.
        int type = Build.VERSION.SDK_INT >= 26 ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_PHONE;
        // FLAG_NOT_TOUCH_MODAL passes touches outside the window to whatever lies behind it; the
        // height always wraps its content.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(width, WindowManager.LayoutParams.WRAP_CONTENT,
                type, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, PixelFormat.TRANSLUCENT);
        // Both windows anchor at the top-left corner, so the panel opens over the button.
        params.gravity = Gravity.TOP | Gravity.START;
        return params;
    }

    public final void showPanel() {
        panel = LayoutInflater.from(this).inflate(R.layout.overlay_panel, null);
        TextView message = panel.findViewById(R.id.overlay_message);
        message.setText(msg == null ? "" : msg);
        // A null message hides the view, but an empty string leaves it visible and blank.
        message.setVisibility(msg == null ? View.GONE : View.VISIBLE);

        WebView web = panel.findViewById(R.id.overlay_web);
        web.getSettings().setJavaScriptEnabled(true);
        web.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
                // A chooser still open gets its answer now, so each request is answered once.
                if (filePathCallback != null) filePathCallback.onReceiveValue(null);
                filePathCallback = callback;
                // The page's own chooser intent travels as an extra, and NEW_TASK is required to
                // start an activity from a service.
                Intent chooser = new Intent(FloatingButtonService.this, OverlayFileChooserActivity.class)
                        .putExtra("chooser_intent", params.createIntent())
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(chooser);
                // Returning true tells the WebView that the callback will be answered by this
                // code.
                return true;
            }
        });
        Uri.Builder page = Uri.parse(getString(R.string.overlay_page_url)).buildUpon();
        if (email != null) page.appendQueryParameter("email", email);
        web.loadUrl(page.build().toString());

        // The phone number comes from a string resource and is passed to the picker activity.
        panel.findViewById(R.id.overlay_whatsapp).setOnClickListener(v -> startActivity(
                new Intent(this, OverlayWhatsAppPickerActivity.class)
                        .putExtra("phone", getString(R.string.overlay_whatsapp_phone))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)));
        panel.findViewById(R.id.overlay_close).setOnClickListener(v -> hidePanel());
        // The panel spans the full width, while the button only wraps its content.
        windowManager.addView(panel, overlayParams(WindowManager.LayoutParams.MATCH_PARENT));
    }

    public final void hidePanel() {
        if (panel != null) {
            // The field is cleared after removal so the next tap shows a fresh panel.
            windowManager.removeView(panel);
            panel = null;
        }
    }

    /**
     * Copies each picked file into the cache and gives its FileProvider URI, which another app
     * may read once granted; a URI that can't be read is left out.
     */
    public ArrayList<Uri> toShareableUris(ArrayList<Uri> uris) {
        ArrayList<Uri> out = new ArrayList<>();
        // FileProvider must be set up with the authority package + ".provider" and a path that
        // covers this cache folder.
        File dir = new File(getCacheDir(), "shared");
        dir.mkdirs();
        for (int i = 0; i < uris.size(); i++) {
            Uri uri = uris.get(i);
            // Only the last name part is kept, so a segment such as "video/clip.mp4" gives
            // "clip.mp4"; a URI with no path segment gives "file".
            String name = uri.getLastPathSegment() == null ? "file" : new File(uri.getLastPathSegment()).getName();
            // The index prefix keeps two picks with the same name apart, as share_0_clip.mp4 and
            // share_1_clip.mp4. A later call reuses those names and overwrites the old files.
            File file = new File(dir, "share_" + i + "_" + name);
            try (InputStream in = getContentResolver().openInputStream(uri);
                 OutputStream os = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int len;
                while ((len = in.read(buffer)) != -1) os.write(buffer, 0, len);
                out.add(FileProvider.getUriForFile(this, getPackageName() + ".provider", file));
            } catch (Exception e) {
                Log.w("FloatingButtonService", "toShareableUris: skipping " + uri + ": " + e);
            }
        }
        return out;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service can't be bound; it is only started.
        return null;
    }

    @Override
    public void onDestroy() {
        // Windows are removed first, then a pending chooser is answered with null so the page is
        // not left waiting.
        hidePanel();
        if (floatingButton != null) windowManager.removeView(floatingButton);
        if (filePathCallback != null) filePathCallback.onReceiveValue(null);
        filePathCallback = null;
        instance = null;
        super.onDestroy();
    }
}
