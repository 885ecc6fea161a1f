package core.common;

/** One run of the app, named by its session id. */
public class UserSession {
    public final String sessionId;

    public UserSession(String sessionId) {
        this.sessionId = sessionId;
    }
}
