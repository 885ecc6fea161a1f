/*
 * The constructor registers an app-wide lifecycle listener. requestPermission builds the dialog,
 * and its Allow button raises a flag before it opens the system overlay setting. When the same
 * activity next resumes with that flag up, the flag is cleared and the callback hears the result
 * of canDrawOverlays. "Not now" reports denial at once. release dismisses the dialog, unregisters
 * the listener and drops every reference, so the helper can't be used after it.
 */
package app.ai.lab.bitaimplus.Direct.SupportClass.Function;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * Asks for the "display over other apps" permission: a dialog shows the two images of how to
 * allow it and opens the system setting; when the activity comes back, the callback hears
 * whether the permission was granted.
 */
public class OverlayPermissionHelper {

    public interface PermissionCallback {
        void onPermissionGranted();
        void onPermissionDenied();
    }

    /**
     * Serves as the dialog's context and as the one activity whose resume is watched; it is null
     * after release.
     */
    private Activity activity;
    private PermissionCallback callback;
    private int overlayImage1, overlayImage2;
    public AlertDialog dialog;
    /**
     * Only the Allow button sets this, and the first matching resume clears it, so an ordinary
     * return to the activity never fires the callback.
     */
    private boolean waitingForSettings;

    private final Application.ActivityLifecycleCallbacks lifecycle = new Application.ActivityLifecycleCallbacks() {
        @Override public void onActivityResumed(Activity resumed) {
            // The listener sees every activity of the application, so the identity check keeps
            // other screens from answering.
            if (resumed != activity || !waitingForSettings) return;
            waitingForSettings = false;
            if (hasPermission(resumed)) callback.onPermissionGranted();
            else callback.onPermissionDenied();
        }

        @Override public void onActivityCreated(Activity a, Bundle state) {}
        @Override public void onActivityStarted(Activity a) {}
        @Override public void onActivityPaused(Activity a) {}
        @Override public void onActivityStopped(Activity a) {}
        @Override public void onActivitySaveInstanceState(Activity a, Bundle state) {}
        @Override public void onActivityDestroyed(Activity a) {}
    };

    public OverlayPermissionHelper(Activity activity, PermissionCallback callback) {
        this.activity = activity;
        this.callback = callback;
        // The Application holds this listener, and through it the activity, until release
        // unregisters it.
        activity.getApplication().registerActivityLifecycleCallbacks(lifecycle);
    }

    /**
     * Can be called without an instance, for example to skip the dialog when the permission is
     * already held.
     */
    public static boolean hasPermission(Context context) {
        return Settings.canDrawOverlays(context);
    }

    public OverlayPermissionHelper setOverlayImage1(int drawable) {
        overlayImage1 = drawable;
        return this;
    }

    public OverlayPermissionHelper setOverlayImage2(int drawable) {
        overlayImage2 = drawable;
        return this;
    }

    /**
     * Set both images before calling; an unset one stays at resource id 0, and the loop still adds
     * its view.
     */
    public void requestPermission() {
        LinearLayout images = new LinearLayout(activity);
        images.setOrientation(LinearLayout.VERTICAL);
        for (int drawable : new int[]{overlayImage1, overlayImage2}) {
            ImageView image = new ImageView(activity);
            image.setImageResource(drawable);
            images.addView(image);
        }
        dialog = new AlertDialog.Builder(activity)
                .setTitle("Allow display over other apps")
                .setView(images)
                .setPositiveButton("Allow", (d, which) -> {
                    waitingForSettings = true;
                    // The "package:" URI opens the overlay setting for this app itself rather than
                    // the list of all apps.
                    activity.startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                            Uri.parse("package:" + activity.getPackageName())));
                })
                .setNegativeButton("Not now", (d, which) -> callback.onPermissionDenied())
                .show();
    }

    public void release() {
        // Each step checks for null, so a second release does nothing more.
        if (dialog != null) dialog.dismiss();
        if (activity != null) activity.getApplication().unregisterActivityLifecycleCallbacks(lifecycle);
        dialog = null;
        activity = null;
        callback = null;
    }
}
