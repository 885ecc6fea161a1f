package app.ai.lab.bitaimplus.UI;

import java.util.ArrayList;

/**
 * The current tournament as the status poller last read it: its schedule anchors (epoch millis:
 * joining opens, joining closes, then the match phases), start, the next tournament's start and
 * whether entries are still taken. pollEnabled turns the poller on for tournamentId.
 */
public final class MatchState {
    public static ArrayList<Long> tournamentTiming = new ArrayList<>();
    public static Long tournamentStartMillis = null;
    public static Long nextTournamentMillis = 0L;
    public static boolean othersAllowed = false;
    public static boolean pollEnabled = true;
    public static String tournamentId = null;

    private MatchState() {}
}
