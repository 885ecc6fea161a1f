package app.ai.lab.bitaimplus.UI;

import app.ai.lab.bitaimplus.SupportClass.Storage.ServerClock;

import java.util.ArrayList;

/**
 * After the last anchor: counts down to the next tournament when one is known, or shows
 * "Tournament Ended"; does nothing once a newer setup (timerSetupStamp) has replaced it.
 */
public class TournamentTimerTask implements Runnable {
    public final TournamentActivity activity;
    public final Long nextTournamentDateMillis;
    public final long stamp;
    public final ArrayList<Long> tournamentTiming;

    public TournamentTimerTask(TournamentActivity activity, Long nextTournamentDateMillis, long stamp, ArrayList<Long> tournamentTiming) {
        this.activity = activity;
        this.nextTournamentDateMillis = nextTournamentDateMillis;
        this.stamp = stamp;
        this.tournamentTiming = tournamentTiming;
    }

    @Override
    public void run() {
        if (activity.timerSetupStamp != stamp) return;
        long now = ServerClock.nowMillis();
        activity.cancelTimer("tournament-ended");
        if (nextTournamentDateMillis != null && nextTournamentDateMillis > now) {
            activity.countdownView.setPrefixText("Next tournament in");
            activity.countdownView.setDurationMillis(nextTournamentDateMillis - now);
            activity.countdownView.start();
        } else {
            activity.countdownView.setPrefixText("Tournament Ended");
            activity.countdownView.setDurationMillis(-1);
        }
    }
}
