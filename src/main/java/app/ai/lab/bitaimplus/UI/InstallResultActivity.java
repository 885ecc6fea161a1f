/*
 * Installs an APK bundle through the platform package installer and reports the outcome. A
 * START_INSTALL intent with a bundle path makes the activity unpack each .apk entry into a cache
 * folder, put the base first and filter architecture splits, write the result into one
 * PackageInstaller session and commit it with a PendingIntent that points back at this activity.
 * Result intents go to handleInstallStatus, which either launches the system confirmation screen
 * or broadcasts locally and shows a toast. pendingUserAction ties that launch to onPause, which
 * sends the same broadcast once the confirmation UI covers this activity.
 */
package app.ai.lab.bitaimplus.UI;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Receives PackageInstaller callbacks sent via PendingIntent,
 * and receives install request intents.
 * Supports split-apks bundles by extracting them and using PackageInstaller.Session.
 */
public class InstallResultActivity extends Activity {
    /**
     * Set just before the confirmation activity starts; onPause clears it, so the broadcast goes
     * out once per confirmation.
     */
    public boolean pendingUserAction = false;

    @Override
    public void onCreate(Bundle s) {
        super.onCreate(s);
        Intent in = getIntent();
        final String LOG = "APKM_INSTALLER";

        // Handle request to start install pipeline
        if ("com.example.installer.START_INSTALL".equals(in.getAction())) {
            // A START_INSTALL intent without bundlePath does nothing but finish.
            String bundlePath = in.getStringExtra("bundlePath");
            String from = in.getStringExtra("from");
            if (bundlePath != null) {
                File bundle = new File(bundlePath);
                Log.d(LOG, from + " -> startInstallFlow");

                // Permission check (Android 8+)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !getPackageManager().canRequestPackageInstalls()) {
                    // Nothing is extracted or committed without the permission, and the activity
                    // still finishes below.
                    Toast.makeText(this, "Grant install permission first", Toast.LENGTH_SHORT).show();
                    Log.d(LOG, from + " -> cannot install yet, permission missing");
                } else {
                    try {
                        // extractApks empties this folder first, so files from an earlier bundle
                        // never join this session.
                        File extDir = new File(getCacheDir(), "extracted_apks");
                        ArrayList<File> apks = extractApks(bundle, extDir);

                        if (apks.isEmpty()) {
                            // A ZIP without .apk entries reaches the catch block below and ends as
                            // a failure toast, with no session created.
                            throw new IllegalStateException("No APK inside bundle");
                        }

                        ArrayList<File> installOrder = selectApksToInstall(apks);
                        int sessionId = commitInstallSession(installOrder.isEmpty() ? apks : installOrder);
                        Log.d(LOG, "install commit sent. sessionId=" + sessionId);
                    } catch (Throwable t) {
                        // ZIP, I/O and session errors all end here with the same log and toast; in
                        // that case no result intent comes back.
                        Log.e(LOG, "Pipeline failed: " + t.getMessage(), t);
                        Toast.makeText(this, "Install pipeline failed: " + t.getMessage(), Toast.LENGTH_LONG).show();
                    }
                }
            }
            // The result arrives later as a new intent to this activity, handled by onCreate or
            // onNewIntent.
            finish();
            return;
        }

        // Any other action, including the INSTALL_RESULT intent built in commitInstallSession, is
        // treated as a session status callback.
        handleInstallStatus(in);
        finish(); // always close
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A result delivered to a running instance gets the same handling as one in onCreate.
        handleInstallStatus(intent);
        finish();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Runs when the confirmation activity launched in handleInstallStatus comes to the front.
        if (pendingUserAction) {
            // User is looking at system installer UI, broadcast that it was shown
            Intent restore = new Intent("app.ai.lab.bitaimplus.ACTION_INSTALL_UI_SHOWN");
            LocalBroadcastManager.getInstance(this).sendBroadcast(restore);
            pendingUserAction = false;
        }
    }

    /**
     * Handles package install session status updates from PackageInstaller.
     * Works for session-based install callbacks.
     */
    public final void handleInstallStatus(Intent in) {
        // -999 marks a missing extra; it is neither pending nor success, so such an intent ends in
        // the failure toast.
        final int status = in.getIntExtra(PackageInstaller.EXTRA_STATUS, -999);
        String msg = in.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);

        String pkg = in.getStringExtra(PackageInstaller.EXTRA_PACKAGE_NAME);

        int legacy = in.getIntExtra("android.content.pm.extra.LEGACY_STATUS", -999);
        // Both values are only logged or shown, with -999 and -1 when the extra is absent.
        int sessionId = in.getIntExtra("sessionId", -1);

        Log.d("APKM_INSTALLER", "InstallResultActivity sessionId=" + sessionId + " status=" + status + " legacy=" + legacy + " pkg=" + pkg + " msg=" + msg);

        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            Intent confirm = in.getParcelableExtra(Intent.EXTRA_INTENT);
            Log.d("APKM_INSTALLER", "PENDING_USER_ACTION confirmIntent=" + confirm);
            if (confirm != null) {
                ComponentName target = confirm.resolveActivity(getPackageManager());
                // Only a confirm intent that resolves to an app with FLAG_SYSTEM is launched;
                // otherwise this returns with no broadcast and no toast.
                if (target == null || !isSystemPackage(target.getPackageName())) {
                    Log.w("APKM_INSTALLER", "PENDING_USER_ACTION target not a system component: " + target);
                    return;
                }
                confirm.setComponent(target);
                // Clears URI grant flags so launching the intent passes no URI access to its
                // target.
                confirm.setFlags(confirm.getFlags() & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                        | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                        | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION));
                pendingUserAction = true;
                // A new task is needed because this activity finishes right after the call.
                confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(confirm);
            }
            // No broadcast here; onPause sends it once the confirmation screen is showing.
            return;
        }

        // Success/failure
        Intent restore = new Intent("app.ai.lab.bitaimplus.ACTION_INSTALL_UI_SHOWN");
        // Sent for every final status, success or failure, with the same action onPause uses.
        LocalBroadcastManager.getInstance(this).sendBroadcast(restore);

        if (status == PackageInstaller.STATUS_SUCCESS) {
            Toast.makeText(this, "Installed/Updated OK: " + pkg, Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(this, "Install FAILED: status=" + status + " legacy=" + legacy + " msg=" + msg, Toast.LENGTH_LONG).show();
        }
    }

    private boolean isSystemPackage(String packageName) {
        try {
            ApplicationInfo info = getPackageManager().getApplicationInfo(packageName, 0);
            return (info.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
        } catch (PackageManager.NameNotFoundException e) {
            // A package that cannot be found counts as non-system.
            return false;
        }
    }

    /**
     * Clears the output directory, extracts all .apk files from a bundle ZIP into it
     * and returns the APK files on disk.
     */
    public final ArrayList<File> extractApks(File bundle, File outDir) throws IOException {
        if (!outDir.exists()) {
            outDir.mkdirs();
        }

        // Only entries directly inside are deleted; listFiles gives null when the path is not a
        // directory.
        File[] old = outDir.listFiles();
        if (old != null) {
            for (File f : old) {
                f.delete();
            }
        }

        ArrayList<File> apks = new ArrayList<>();
        try (ZipFile zipFile = new ZipFile(bundle)) {
            for (ZipEntry entry : Collections.list(zipFile.entries())) {
                if (entry.isDirectory()) continue;

                // Lowercasing makes the .apk check case-insensitive and makes the written file
                // names lowercase.
                String name = entry.getName().toLowerCase(Locale.US);
                if (!name.endsWith(".apk")) continue;

                // Only the last path segment is kept, so "splits/Config.Arm64_V8a.apk" is written
                // as "config.arm64_v8a.apk"; entries sharing a final name in different folders
                // overwrite one file, though each adds a list item.
                File out = new File(outDir, new File(name).getName());
                try (InputStream in = zipFile.getInputStream(entry);
                     FileOutputStream fos = new FileOutputStream(out)) {
                    byte[] buffer = new byte[8192];
                    int len;
                    while ((len = in.read(buffer)) != -1) {
                        fos.write(buffer, 0, len);
                    }
                }

                // Makes the extracted file readable by all users, not only the owner.
                out.setReadable(true, false);
                apks.add(out);
            }
        }

        return apks;
    }

    /**
     * Writes extracted APK files into a PackageInstaller session and commits it.
     */
    public final int commitInstallSession(ArrayList<File> apks) throws IOException {
        PackageInstaller installer = getPackageManager().getPackageInstaller();
        // Full-install mode means the written APKs together make up the whole package.
        PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        int sessionId = installer.createSession(params);
        PackageInstaller.Session session = installer.openSession(sessionId);

        try {
            for (int i = 0; i < apks.size(); i++) {
                File apk = apks.get(i);
                try (FileInputStream in = new FileInputStream(apk);
                     OutputStream out = session.openWrite("apk_" + i + ".apk", 0, apk.length())) {
                    byte[] buffer = new byte[8192];
                    int len;
                    while ((len = in.read(buffer)) != -1) {
                        out.write(buffer, 0, len);
                    }
                    // Syncs the staged bytes to disk before the stream closes and the session is
                    // committed.
                    session.fsync(out);
                }
            }

            Intent result = new Intent(this, InstallResultActivity.class);
            result.setAction("com.example.installer.INSTALL_RESULT");
            // With fixed request code 2001 and FLAG_UPDATE_CURRENT the same PendingIntent is
            // reused and its extras are replaced on each commit.
            result.putExtra("req", System.currentTimeMillis());
            int mutableFlag = 0;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // From API 31 the PendingIntent must be mutable so the installer can add the
                // status extras that handleInstallStatus reads.
                mutableFlag = PendingIntent.FLAG_MUTABLE;
            }
            PendingIntent pi = PendingIntent.getActivity(
                this,
                2001,
                result,
                PendingIntent.FLAG_UPDATE_CURRENT | mutableFlag
            );
            // Commit returns at once; the outcome arrives later through the PendingIntent, and
            // sessionId is returned only for logging.
            session.commit(pi.getIntentSender());
            return sessionId;
        } catch (IOException | RuntimeException e) {
            // A session that failed to fill is given up, so the installer drops what was staged.
            session.abandon();
            throw e;
        } finally {
            try {
                // Close errors are dropped so they cannot hide an exception already thrown or
                // replace the returned id.
                session.close();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Puts the base APK (or the first APK) first, then an arm64 split, then every other
     * APK except x86, armeabi and v7a splits.
     */
    public final ArrayList<File> selectApksToInstall(ArrayList<File> apks) {
        File base = null;
        for (File apk : apks) {
            if (apk.getName().equalsIgnoreCase("base.apk")) {
                base = apk;
                break;
            }
        }

        // Without a file named base.apk, the first extracted file stands in as the base.
        if (base == null && !apks.isEmpty()) {
            base = apks.get(0);
        }

        File preferredArch = null;
        for (File apk : apks) {
            String n = apk.getName().toLowerCase(Locale.US);
            // The first name containing "arm64" or "v8a" wins; "arm64_v8a" already matches both.
            if (n.contains("arm64") || n.contains("arm64_v8a") || n.contains("v8a")) {
                preferredArch = apk;
                break;
            }
        }

        ArrayList<File> selected = new ArrayList<>();
        HashSet<String> seen = new HashSet<>();
        if (base != null) {
            selected.add(base);
            seen.add(base.getAbsolutePath());
        }
        // add returns false when the arm64 file is the base itself, which keeps it from being
        // listed twice.
        if (preferredArch != null && seen.add(preferredArch.getAbsolutePath())) {
            selected.add(preferredArch);
        }

        for (File apk : apks) {
            String n = apk.getName().toLowerCase(Locale.US);
            // Example: [base.apk, split_config.arm64_v8a.apk, split_config.x86.apk,
            // split_config.en.apk] gives base.apk, split_config.arm64_v8a.apk,
            // split_config.en.apk; a base or arm64 file matching these markers stays, since it was
            // added earlier.
            boolean optionalArchitectureBundle =
                n.contains("x86") ||
                n.contains("armeabi") ||
                n.contains("v7a");
            if (optionalArchitectureBundle) continue;
            // Duplicates are found by absolute path, so each file appears once in the order it
            // first qualified.
            if (seen.add(apk.getAbsolutePath())) {
                selected.add(apk);
            }
        }

        return selected;
    }
}
