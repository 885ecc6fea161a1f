package app.ai.lab.bitaimplus.SupportClass.Storage;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

/**
 * The premium player's session. Its account is the signed-in Google account of a premium player;
 * without one the tournament stays closed to this player.
 */
public class SessionStore {
    public static class Session {
        public final GoogleSignInAccount account;

        public Session(GoogleSignInAccount account) {
            this.account = account;
        }
    }

    private static final SessionStore instance = new SessionStore();

    private Session current = new Session(null);

    public static SessionStore getInstance() {
        return instance;
    }

    public Session getCurrent() {
        return current;
    }

    public boolean isLoggedIn() {
        return current.account != null;
    }

    /** Opens the premium session of a signed-in account, or closes it with null. */
    public void signIn(GoogleSignInAccount account) {
        current = new Session(account);
    }
}
