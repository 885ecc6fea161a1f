package app.ai.lab.bitaimplus.UI;

import java.util.ArrayList;

/** A segment's countdown ran out: the screen is set up again for the next segment. */
public class TimerFinishSegmentListener extends TimerFinishToNextListener {
    public TimerFinishSegmentListener(TournamentActivity activity, long stamp, Long tournamentStartDateMillis,
                                      ArrayList<Long> tournamentTiming, Long nextTournamentDateMillis) {
        super(activity, stamp, tournamentStartDateMillis, tournamentTiming, nextTournamentDateMillis);
    }
}
