package app.ai.lab.bitaimplus.SupportClass.Storage;

/**
 * The game server's clock: local time plus the offset of the last timeSync from the backbone.
 */
public final class ServerClock {
    public static volatile long offsetMillis = 0L;
    /** Leads the voice upload's file name; the time of the last sync, so names differ by sync. */
    public static volatile String fileNamePrefix = "voice";

    private ServerClock() {}

    public static long nowMillis() {
        return System.currentTimeMillis() + offsetMillis;
    }

    public static void sync(long serverTimeMillis) {
        offsetMillis = serverTimeMillis - System.currentTimeMillis();
        fileNamePrefix = String.valueOf(serverTimeMillis);
    }
}
