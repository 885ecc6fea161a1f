/*
 * Robolectric tests for InstallResultActivity. A START_INSTALL intent with a bundle path makes it
 * check install permission, unpack the zip bundle into the cache and open a PackageInstaller
 * session. Later intents that carry EXTRA_STATUS are session results sent back to it. setUp
 * registers a local receiver that stores every ACTION_INSTALL_UI_SHOWN broadcast in uiShown, and
 * the tests count these to see when the activity reports its result UI. The tests cover success,
 * missing permission, a bundle without APKs, split ordering, the confirm step for system and
 * non-system targets, and a failure status.
 */
package app.ai.lab.bitaimplus.UI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class InstallResultActivityTest {
    /**
     * Each test gets a fresh folder. bundle uses a fixed file name, and TemporaryFolder.newFile
     * throws if that file already exists, so each test can build only one bundle.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private Application app;
    private final List<Intent> uiShown = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The receiver is registered before any activity is built, so no broadcast from the
        // activity under test is missed.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) { uiShown.add(intent); }
        }, new IntentFilter("app.ai.lab.bitaimplus.ACTION_INSTALL_UI_SHOWN"));
    }

    /**
     * Builds a zip with one entry per name, each holding its own name as bytes; names with a
     * folder, such as splits/..., stay as entry paths.
     */
    private File bundle(String... names) throws Exception {
        File zip = tmp.newFile("bundle.apkm");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (String name : names) {
                out.putNextEntry(new ZipEntry(name));
                out.write(name.getBytes());
                out.closeEntry();
            }
        }
        return zip;
    }

    /**
     * The action string and the bundlePath and from extras form the start request that the
     * activity reads.
     */
    private Intent startInstall(File bundle) {
        return new Intent(app, InstallResultActivity.class).setAction("com.example.installer.START_INSTALL")
                .putExtra("bundlePath", bundle.getPath()).putExtra("from", "test");
    }

    @Test
    public void installsBundleAndReportsTheSessionResult() throws Exception {
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        Robolectric.buildActivity(InstallResultActivity.class,
                startInstall(bundle("base.apk", "splits/split_config.arm64_v8a.apk", "split_config.x86.apk"))).setup();

        PackageInstaller installer = app.getPackageManager().getPackageInstaller();
        List<PackageInstaller.SessionInfo> sessions = installer.getAllSessions();
        assertEquals(1, sessions.size());
        // The extraction directory holds three entries, matching the three zipped files.
        assertEquals(3, new File(app.getCacheDir(), "extracted_apks").list().length);

        // Marking the session successful makes the shadow send the session's status intent, which
        // shows up here as a started activity.
        shadowOf(installer).setSessionSucceeds(sessions.get(0).getSessionId());
        Intent result = shadowOf(app).getNextStartedActivity();
        assertEquals("com.example.installer.INSTALL_RESULT", result.getAction());
        // What the system installer fills in before it sends the session's intent.
        result.putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS)
                .putExtra(PackageInstaller.EXTRA_PACKAGE_NAME, "com.example.game");
        // A new activity instance receives the filled-in intent, standing in for the system's
        // callback.
        Robolectric.buildActivity(InstallResultActivity.class, result).setup();
        // The main looper is idled so that posted work, the toast and the UI-shown broadcast,
        // actually runs.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Installed/Updated OK: com.example.game", ShadowToast.getTextOfLatestToast());
        assertEquals(1, uiShown.size());
    }

    @Test
    public void refusesWithoutInstallPermission() throws Exception {
        // Without install permission the activity shows a toast and never opens a session.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
        Robolectric.buildActivity(InstallResultActivity.class, startInstall(bundle("base.apk"))).setup();
        assertEquals("Grant install permission first", ShadowToast.getTextOfLatestToast());
        assertTrue(app.getPackageManager().getPackageInstaller().getAllSessions().isEmpty());
    }

    @Test
    public void bundleWithoutApkFailsThePipeline() throws Exception {
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        Robolectric.buildActivity(InstallResultActivity.class, startInstall(bundle("readme.txt"))).setup();
        assertEquals("Install pipeline failed: No APK inside bundle", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void ordersBaseThenArm64AndDropsOtherArchitectures() {
        // The activity is only created, not set up, because the test calls selectApksToInstall
        // directly.
        InstallResultActivity activity = Robolectric.buildActivity(InstallResultActivity.class).get();
        ArrayList<File> apks = new ArrayList<>();
        for (String n : new String[]{"split_config.en.apk", "split_config.armeabi_v7a.apk",
                "split_config.arm64_v8a.apk", "base.apk", "split_config.x86_64.apk"}) {
            apks.add(new File(n));
        }
        ArrayList<String> order = new ArrayList<>();
        for (File f : activity.selectApksToInstall(apks)) order.add(f.getName());
        // Trace: of the five inputs, base comes first, then the arm64 split, then the en language
        // split; the armeabi_v7a and x86_64 splits are dropped.
        assertEquals(List.of("base.apk", "split_config.arm64_v8a.apk", "split_config.en.apk"), order);
    }

    /**
     * Builds a CONFIRM_INSTALL intent that resolves to an activity in confirmPackage, with
     * FLAG_SYSTEM set only when system is true. The package is registered so its flags can be
     * looked up. Returns a PENDING_USER_ACTION status intent that wraps the confirm intent in
     * EXTRA_INTENT.
     */
    private Intent pendingUserAction(String confirmPackage, boolean system) {
        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = confirmPackage;
        info.activityInfo.name = confirmPackage + ".Confirm";
        PackageInfo pkg = new PackageInfo();
        pkg.packageName = confirmPackage;
        pkg.applicationInfo = new ApplicationInfo();
        pkg.applicationInfo.packageName = confirmPackage;
        pkg.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
        // The activity info and the package share one ApplicationInfo, so both report the same
        // flags.
        info.activityInfo.applicationInfo = pkg.applicationInfo;
        shadowOf(app.getPackageManager()).installPackage(pkg);
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(confirm, info);
        return new Intent(app, InstallResultActivity.class)
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
                .putExtra(Intent.EXTRA_INTENT, confirm);
    }

    @Test
    public void ignoresAConfirmTargetOutsideTheSystem() {
        Robolectric.buildActivity(InstallResultActivity.class, pendingUserAction("com.evil.clone", false)).setup().pause();
        // A confirm target without the system flag is not launched, and no UI-shown broadcast
        // follows.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(uiShown.isEmpty());
    }

    @Test
    public void confirmsThroughTheSystemInstaller() {
        Robolectric.buildActivity(InstallResultActivity.class, pendingUserAction("com.android.packageinstaller", true))
                .setup().pause();
        Intent started = shadowOf(app).getNextStartedActivity();
        // The launched confirm intent targets the system-flagged installer package.
        assertEquals("com.android.packageinstaller", started.getComponent().getPackageName());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, uiShown.size());
    }

    @Test
    public void failureStatusShowsItsToast() {
        Robolectric.buildActivity(InstallResultActivity.class, new Intent(app, InstallResultActivity.class)
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
                .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "INSTALL_FAILED_NO_SPACE")).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // status=1 is the value of STATUS_FAILURE, which the toast text starts with.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Install FAILED: status=1"));
        assertEquals(1, uiShown.size());
    }
}
