package app.ai.lab.bitaimplus.UI;

/** The status poller's call back: the cache was updated, so the screen renders again. */
public class Storage_CallBack_Listener {
    private final TournamentActivity activity;

    public Storage_CallBack_Listener(TournamentActivity activity) {
        this.activity = activity;
    }

    public void onStatusUpdated() {
        if (!activity.isFinishing() && !activity.isDestroyed()) activity.renderTournamentFromCache();
    }
}
