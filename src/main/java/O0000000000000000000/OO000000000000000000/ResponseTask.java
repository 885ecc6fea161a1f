package O0000000000000000000.OO000000000000000000;

import com.google.firebase.CloudFunction.AppFunction.AppFunctionManager;
import com.google.gson.GsonBuilder;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Response;

/**
 * Hands a cloud function's raw reply to its callback on the main thread: a 2xx body as a
 * JSONObject (JSON nulls kept, so a null field reads as "null"), any other status as an error
 * naming the action, the status and the server's message.
 */
public class ResponseTask implements Runnable {
    public final String action;
    public final Response<Object> response;
    public final AppFunctionManager.Callback callback;

    public ResponseTask(String action, Response<Object> response, AppFunctionManager.Callback callback) {
        this.action = action;
        this.response = response;
        this.callback = callback;
    }

    @Override
    public void run() {
        if (callback == null) return;
        if (!response.isSuccessful()) {
            callback.onError(action + " failed: HTTP " + response.code() + " " + errorMessage());
            return;
        }
        try {
            callback.onSuccess(new JSONObject(new GsonBuilder().serializeNulls().create().toJson(response.body())));
        } catch (JSONException e) {
            callback.onError(action + " failed: unreadable reply " + e.getMessage());
        }
    }

    private String errorMessage() {
        try {
            String body = response.errorBody() == null ? "" : response.errorBody().string();
            try {
                return new JSONObject(body).optString("message", body);
            } catch (JSONException notJson) {
                return body;
            }
        } catch (Exception e) {
            return response.message();
        }
    }
}
