package app.ai.lab.bitaimplus.UI;

import app.ai.lab.bitaimplus.SupportClass.Timer.ReverseCountdownView;

import java.util.ArrayList;

/**
 * The countdown to the first anchor ran out: sets the timer up again for the schedule it was made
 * with and updates Join/Play, unless a newer setup (timerSetupStamp) has replaced it.
 */
public class TimerFinishToNextListener implements ReverseCountdownView.OnFinishListener {
    public final TournamentActivity activity;
    public final long stamp;
    public final Long tournamentStartDateMillis;
    public final ArrayList<Long> tournamentTiming;
    public final Long nextTournamentDateMillis;

    public TimerFinishToNextListener(TournamentActivity activity, long stamp, Long tournamentStartDateMillis,
                                     ArrayList<Long> tournamentTiming, Long nextTournamentDateMillis) {
        this.activity = activity;
        this.stamp = stamp;
        this.tournamentStartDateMillis = tournamentStartDateMillis;
        this.tournamentTiming = tournamentTiming;
        this.nextTournamentDateMillis = nextTournamentDateMillis;
    }

    @Override
    public void onFinish() {
        if (activity.timerSetupStamp != stamp) return;
        activity.setupTournamentTimer(tournamentStartDateMillis, tournamentTiming, nextTournamentDateMillis);
        activity.updatePlayButton();
    }
}
