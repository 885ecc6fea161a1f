/*
 * start posts poll at once. Each poll schedules the next one before it sends the activeStatus
 * request, so a slow or failed call does not stop the cycle. The reply is parsed on the main
 * thread. save writes the timing fields to MatchState and the members, required count and past
 * result id to TournamentPrefs, and the listener hears of it only after a full save. refresh
 * pushes the next poll a full interval away, and stop cancels it.
 */
package app.ai.lab.bitaimplus.SupportClass.Storage;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import app.ai.lab.bitaimplus.UI.MatchState;
import app.ai.lab.bitaimplus.UI.Storage_CallBack_Listener;

import com.google.firebase.CloudFunction.AppFunction.AppFunctionManager;
import com.google.gson.Gson;

import core.common.UserStore;

import java.util.ArrayList;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Fetches the tournament's state through activeStatus while started, every POLL_MILLIS, writes it
 * to MatchState and TournamentPrefs, and calls the screen back on the main thread.
 */
public class TournamentStatusPoller {
    public static final long POLL_MILLIS = 15_000L;

    /**
     * Bound to the main looper, so poll, save and the listener all run on the main thread.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    private final Context context;
    private final Storage_CallBack_Listener listener;
    /**
     * Disabled polls return without rescheduling, so polling stays halted until start is called
     * again, even after enabled is set back to true.
     */
    private boolean enabled;
    private String tournamentId;
    private boolean started;
    /**
     * One Runnable instance, so removeCallbacks can always find the pending poll.
     */
    private final Runnable poll = this::poll;

    public TournamentStatusPoller(Context context, Storage_CallBack_Listener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void setTournamentId(boolean enabled, String tournamentId) {
        this.enabled = enabled;
        this.tournamentId = tournamentId;
    }

    public void start() {
        started = true;
        // Removing first keeps repeated start calls from running two chains at once.
        handler.removeCallbacks(poll);
        handler.post(poll);
    }

    public void stop() {
        started = false;
        handler.removeCallbacks(poll);
    }

    /** Starts the wait for the next poll anew, as the screen has just rendered. */
    public void refresh() {
        // For example, a render at 5 s after a poll at 0 s moves the next poll from 15 s to 20 s;
        // when stopped, nothing is scheduled.
        if (!started) return;
        handler.removeCallbacks(poll);
        handler.postDelayed(poll, POLL_MILLIS);
    }

    private void poll() {
        if (!started || !enabled) return;
        // Scheduling comes first so that a failed or dropped request still leaves the next poll
        // queued.
        handler.postDelayed(poll, POLL_MILLIS);
        JSONObject body = new JSONObject();
        try {
            // A null tournamentId leaves the key out of the body, because org.json removes the key
            // on a null put.
            body.put("tournamentId", tournamentId);
        } catch (JSONException ignored) {
        }
        AppFunctionManager.getInstance().api(String.valueOf(new UserStore(context).getUserId()))
                .activeStatus(RequestBody.create(body.toString(), MediaType.parse("application/json; charset=utf-8")))
                .enqueue(new Callback<Object>() {
                    @Override
                    public void onResponse(Call<Object> call, Response<Object> response) {
                        // A non-2xx reply is logged and dropped; the next scheduled poll tries
                        // again.
                        if (!response.isSuccessful()) {
                            Log.w("TournamentStatusPoller", "activeStatus: HTTP " + response.code());
                            return;
                        }
                        // The body is turned back into JSON text on the network callback's thread
                        // and parsed later on the main thread.
                        String reply = new Gson().toJson(response.body());
                        // Saved on the main thread, where the screen reads MatchState.
                        handler.post(() -> {
                            try {
                                save(new JSONObject(reply));
                                // The listener is told only when save finished without a
                                // JSONException.
                                listener.onStatusUpdated();
                            } catch (JSONException e) {
                                Log.w("TournamentStatusPoller", "activeStatus: unreadable reply " + e);
                            }
                        });
                    }

                    @Override
                    public void onFailure(Call<Object> call, Throwable t) {
                        // A transport failure is only logged; the cycle goes on from the poll
                        // already scheduled.
                        Log.w("TournamentStatusPoller", "activeStatus failed: " + t);
                    }
                });
    }

    private void save(JSONObject state) throws JSONException {
        // tournamentTiming, tournamentStartMillis and nextTournamentMillis are required. If the
        // second one is missing, the timing list has already been replaced while the later fields
        // keep their old values.
        JSONArray timing = state.getJSONArray("tournamentTiming");
        ArrayList<Long> anchors = new ArrayList<>();
        for (int i = 0; i < timing.length(); i++) anchors.add(timing.getLong(i));
        MatchState.tournamentTiming = anchors;
        MatchState.tournamentStartMillis = state.getLong("tournamentStartMillis");
        MatchState.nextTournamentMillis = state.getLong("nextTournamentMillis");
        // Optional keys fall back to defaults: othersAllowed to false, tournamentId to the
        // requested id, and membersRequired to -1.
        MatchState.othersAllowed = state.optBoolean("othersAllowed");
        MatchState.tournamentId = state.optString("tournamentId", tournamentId);
        JSONObject members = state.optJSONObject("members");
        // A null string removes that key from the preferences, so a reply without members or
        // pastResultDocId clears the cached value. apply writes asynchronously.
        TournamentPrefs.of(context).sp().edit()
                .putString("members_list_json", members == null ? null : members.toString())
                .putInt("members_required", state.optInt("membersRequired", -1))
                .putString("past_result_doc_id", state.optString("pastResultDocId", null))
                .apply();
    }
}
