/*
 * Robolectric tests for standalone helpers: the LogStore buffer, LongArrayCodec, ProcMapsLogger,
 * ApplicationPathFix, GoldenTextView, ReverseCountdownView with its formatters, and the Firestore
 * reply wrappers. Most tests build their own inputs and read results back directly; the view tests
 * step the main looper to drive timers and animation.
 */
package helpers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.BitmapShader;
import android.os.Looper;
import android.os.Parcelable;
import android.view.View;

import app.ai.lab.bitaimplus.SupportClass.GlobalMessage.GoldenTextView;
import app.ai.lab.bitaimplus.SupportClass.Timer.ReverseCountdownView;

import com.google.firebase.Firestore.Util.DocumentDeleteReference;
import com.google.firebase.Firestore.Util.DocumentSnapshot;
import com.google.firebase.Firestore.Util.DocumentUpdateReference;
import com.zentevia.Logger.LogStore;
import com.zentevia.Logger.LongArrayCodec;
import com.zentevia.client.ProcMapsLogger;
import com.zentevia.server.pm.parser.ApplicationPathFix;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

    @Test
    public void logStoreKeepsTheNewestLinesAndClearRestartsIds() {
        // init then clear discard anything an earlier test logged, and the cap of 10 means twelve
        // writes keep only m2 to m11.
        LogStore.init();
        LogStore.clear();
        LogStore.setMaxLogs(10);
        // The first entry uses a blank tag, but it is evicted, so the oldest kept line shows Tag
        // and m2.
        for (int i = 0; i < 12; i++) LogStore.i(i == 0 ? " " : "Tag", "m" + i);
        List<String> lines = LogStore.dump();
        assertEquals(10, lines.size());
        assertTrue(lines.get(0), lines.get(0).endsWith(" | I | Tag | m2"));
        assertTrue(LogStore.dumpAsText().endsWith("| m11"));
        // Ids keep counting past evicted entries, so the JSON keys reach log_12 while only ten
        // lines remain.
        assertTrue(LogStore.dumpAsJsonObject().has("log_12"));

        // clear() restarts ids at log_1, and a null tag is written as NO_TAG.
        LogStore.clear();
        LogStore.w(null, "again");
        assertTrue(LogStore.dumpAsJsonObject().has("log_1"));
        assertTrue(LogStore.dump().get(0).endsWith(" | W | NO_TAG | again"));
    }

    @Test
    public void codecRoundTripsAndReadsDamagedBytesAsEmpty() {
        // The values cover a small number, one above 32 bits and a negative, all of which must
        // round-trip exactly.
        long[] ids = {1L, 1L << 40, -7L};
        assertArrayEquals(ids, LongArrayCodec.fromBytes(LongArrayCodec.toBytes(ids)));
        // Twelve zero bytes and null input both decode to an empty array instead of throwing.
        assertEquals(0, LongArrayCodec.fromBytes(new byte[12]).length);
        assertEquals(0, LongArrayCodec.fromBytes(null).length);
    }

    @Test
    public void procMapsLoggerLogsChunksAndFilters() {
        ShadowLog.clear();
        // The last ProcMaps log line reports the finished line count; the filtered run must log
        // only lines containing the filter text.
        ProcMapsLogger.logSelfMaps();
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("ProcMaps");
        assertTrue(logs.get(logs.size() - 1).msg.startsWith("Finished /proc/self/maps lines="));

        ShadowLog.clear();
        ProcMapsLogger.logSelfMapsFiltered("[stack]");
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ProcMaps")) {
            for (String line : item.msg.split("\n")) assertTrue(line, line.contains("[stack]"));
        }
    }

    @Test
    public void pathFixCopiesTheHostRecordAndLeavesUnknownPackages() {
        // The host package is installed into the shadow package manager so the fix can look it up
        // by name.
        PackageInfo host = new PackageInfo();
        host.packageName = "com.example.game";
        host.applicationInfo = new ApplicationInfo();
        host.applicationInfo.packageName = "com.example.game";
        host.applicationInfo.sourceDir = "/data/app/game/base.apk";
        host.applicationInfo.publicSourceDir = "/data/app/game/base.apk";
        host.applicationInfo.splitSourceDirs = new String[]{"/data/app/game/split_config.arm64_v8a.apk"};
        host.applicationInfo.nativeLibraryDir = "/data/app/game/lib/arm64";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(host);

        ApplicationInfo info = new ApplicationInfo();
        info.packageName = "com.example.game";
        // An ApplicationInfo naming the installed package gets its source, split and native
        // library paths copied from the installed record.
        ApplicationPathFix.updateApplicationInfoToExternalInstallApkPath(info, RuntimeEnvironment.getApplication());
        assertEquals("/data/app/game/base.apk", info.sourceDir);
        assertArrayEquals(host.applicationInfo.splitSourceDirs, info.splitSourceDirs);
        assertEquals("/data/app/game/lib/arm64", info.nativeLibraryDir);

        ApplicationInfo unknown = new ApplicationInfo();
        unknown.packageName = "com.example.unknown";
        unknown.sourceDir = "/keep.apk";
        // A package the manager does not know leaves the given sourceDir unchanged.
        ApplicationPathFix.updateApplicationInfoToExternalInstallApkPath(unknown, RuntimeEnvironment.getApplication());
        assertEquals("/keep.apk", unknown.sourceDir);
    }

    @Test
    public void goldenTextViewPaintsWithTheGradientAndShimmers() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Attributes are supplied through a built attribute set, so the constructor reads source,
        // duration and repeat flag as it would from XML.
        GoldenTextView view = new GoldenTextView(activity, Robolectric.buildAttributeSet()
                .addAttribute(app.ai.lab.bitaimplus.R.attr.golden_src, "@drawable/refer_img")
                .addAttribute(app.ai.lab.bitaimplus.R.attr.golden_duration, "900")
                .addAttribute(app.ai.lab.bitaimplus.R.attr.golden_repeatX, "false")
                .build());
        assertEquals(900, view.duration);
        assertFalse(view.repeatX);
        view.setText("GOLD");
        activity.setContentView(view);
        // After a layout with a real size, the paint uses a bitmap shader and the shimmer animator
        // runs.
        view.layout(0, 0, 200, 60);
        assertTrue(view.getPaint().getShader() instanceof BitmapShader);
        assertTrue(view.animator.isRunning());

        // Disabling drops the shader and animator and puts back the very ColorStateList the view
        // held before, and later layouts do not bring them back.
        view.setGoldenEnabled(false);
        assertNull(view.getPaint().getShader());
        assertNull(view.animator);
        assertSame(view.originalTextColors, view.getTextColors());
        view.layout(0, 0, 240, 60);
        assertNull(view.getPaint().getShader());
        assertNull(view.animator);
    }

    @Test
    public void countdownCountsDownFinishesAndRestores() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ReverseCountdownView view = new ReverseCountdownView(activity, null);
        boolean[] finished = {false};
        view.setOnFinishListener(() -> finished[0] = true);
        view.setPrefixText("Ends in");
        view.setDurationMillis(3_000);
        // The text is the prefix, a colon and the remaining time; one second after start it reads
        // 2s.
        assertEquals("Ends in: 3s", view.getText().toString());
        view.start();
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        assertEquals("Ends in: 2s", view.getText().toString());

        // A view restored from the saved state shows the same 2s, and by the time the original
        // finishes it also reads 0s.
        Parcelable saved = view.onSaveInstanceState();
        ReverseCountdownView restored = new ReverseCountdownView(activity, null);
        restored.onRestoreInstanceState(saved);
        assertEquals("Ends in: 2s", restored.getText().toString());

        shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
        assertTrue(finished[0]);
        assertEquals("Ends in: 0s", view.getText().toString());
        assertEquals("Ends in: 0s", restored.getText().toString());

        // A new duration while running replaces the old countdown.
        view.start();
        view.setDurationMillis(10_000);
        view.start();
        shadowOf(Looper.getMainLooper()).idleFor(4, TimeUnit.SECONDS);
        assertEquals("Ends in: 6s", view.getText().toString());

        // A negative duration leaves only the prefix, with no colon or time.
        view.setDurationMillis(-1);
        assertEquals("Ends in", view.getText().toString());
    }

    @Test
    public void formatTextRoundsAndSkipsZeroUnits() {
        // 59,600 ms rounds up to 60 s and shows as 1m 0s.
        assertEquals("1m 0s", ReverseCountdownView.formatText(59_600, null, false));
        // 90,000,000 ms is 25 hours: 1d 1h, the zero minutes skipped, seconds still shown.
        assertEquals("1d 1h 0s", ReverseCountdownView.formatText(90_000_000, "", false));
        // With the last flag true every unit is shown, including zeros; a negative time shows 0s.
        assertEquals("0d 0h 0m 5s", ReverseCountdownView.formatText(5_000, null, true));
        assertEquals("0s", ReverseCountdownView.formatText(-10, null, false));
        // 90,061,000 ms is 1d 1h 1m 1s, which formatCompact cuts to 1d 1h; 2,880,000 ms is 48
        // minutes, shown as 48m 0s.
        assertEquals("1d 1h", ReverseCountdownView.formatCompact(90_061_000, "ignored"));
        assertEquals("48m 0s", ReverseCountdownView.formatCompact(2_880_000, null));
    }

    @Test
    public void documentResultsReadAServerReply() {
        // Counts are given as doubles, as a JSON reply parsed to a map holds numbers, and the
        // getters return them as ints.
        Map<String, Object> reply = new HashMap<>();
        reply.put("acknowledged", true);
        reply.put("modifiedCount", 2.0);
        reply.put("upsertedId", null);
        reply.put("upsertedCount", 0.0);
        reply.put("matchedCount", 2.0);
        DocumentUpdateReference update = new DocumentUpdateReference(reply);
        assertTrue(update.isAcknowledged());
        assertEquals(2, update.getModifiedCount());
        assertNull(update.getUpsertedId());
        assertEquals(0, update.getUpsertedCount());
        assertEquals(2, update.getMatchedCount());

        reply.put("deletedCount", 1.0);
        assertEquals(1, new DocumentDeleteReference(reply).getDeletedCount());

        Map<String, Object> doc = new HashMap<>();
        doc.put("name", "Ana");
        // toObject fills the public field of the same name, and a snapshot built from null data
        // does not exist.
        Member member = new DocumentSnapshot(doc).toObject(Member.class);
        assertEquals("Ana", member.name);
        assertFalse(new DocumentSnapshot(null).exists());
    }

    /**
     * Public static with a public field and no declared constructor, so toObject can instantiate
     * and fill it.
     */
    public static class Member {
        public String name;
    }
}
