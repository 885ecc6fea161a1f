/*
 * Reads and writes one string under the key userId in the private UserStore preferences file;
 * apply updates the in-memory value at once and writes to disk later, so reads see it immediately.
 */
package core.common;

import android.content.Context;
import android.content.SharedPreferences;

/** The app's user id, kept across restarts. */
public class UserStore {
    private final SharedPreferences prefs;

    public UserStore(Context context) {
        prefs = context.getSharedPreferences("UserStore", Context.MODE_PRIVATE);
    }

    public boolean hasUserId() { return prefs.contains("userId"); }

    public String getUserId() { return prefs.getString("userId", null); }

    public void setUserId(String userId) { prefs.edit().putString("userId", userId).apply(); }
}
