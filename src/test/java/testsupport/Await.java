package testsupport;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.util.function.BooleanSupplier;

import standin.BackendStandIn;

/** Runs the main looper until a condition holds, as replies from the stand-in arrive on it. */
public final class Await {
    private Await() {}

    public static BackendStandIn backend() throws Exception {
        return BackendStandIn.start(new File("stubs/standin/data.json"));
    }

    /**
     * FileProvider keeps each authority's roots in a static cache, which outlives the data folder
     * that Robolectric makes anew for each test.
     */
    public static void clearFileProviderCache() throws Exception {
        java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
    }

    public static void until(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out waiting");
            Thread.sleep(10);
        }
    }
}
