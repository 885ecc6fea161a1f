/*
 * Builds a JSON event from the device id, this process's session id, the event name and the
 * wall-clock time, and posts it asynchronously through the planAnalytic call of the shared
 * cloud-function API. The device id is passed where AppFunctionManager.api takes its token, so the
 * cached client there is rebuilt whenever the token differs from the last one. Results are only
 * written to the log, so an event that fails to send is not retried.
 */
package core.common;

import android.content.Context;
import android.util.Log;

import com.google.firebase.CloudFunction.AppFunction.AppFunctionManager;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/** Sends app events to the backend's analytics call, tagged with this run's session. */
public final class AnalyticsLogger {
    /**
     * Created on first use and kept for the life of the process, so all events of one run share a
     * session id.
     */
    private static UserSession session;

    private AnalyticsLogger() {}

    public static synchronized UserSession getUserSession(Context context) {
        // The session id is a random UUID from DeviceIdProvider.
        if (session == null) session = new UserSession(DeviceIdProvider.generateId());
        return session;
    }

    public static void logEvent(Context context, String deviceId, String event) {
        JSONObject body = new JSONObject();
        try {
            body.put("deviceId", deviceId);
            body.put("sessionId", getUserSession(context).sessionId);
            body.put("event", event);
            body.put("time", System.currentTimeMillis());
        } catch (JSONException e) {
            Log.e("AnalyticsLogger", "logEvent: " + e);
            return;
        }
        // String.valueOf turns a null deviceId into the text "null" rather than failing in the
        // equals check inside api().
        AppFunctionManager.getInstance().api(String.valueOf(deviceId))
                .planAnalytic(RequestBody.create(body.toString(), MediaType.parse("application/json; charset=utf-8")))
                .enqueue(new Callback<Object>() {
                    @Override public void onResponse(Call<Object> call, Response<Object> response) {
                        // Any HTTP status, errors included, arrives here and is only logged.
                        Log.d("AnalyticsLogger", event + " -> HTTP " + response.code());
                    }

                    @Override public void onFailure(Call<Object> call, Throwable t) {
                        Log.w("AnalyticsLogger", event + " not sent: " + t);
                    }
                });
    }
}
