package com.google.android.gms.auth.api.signin;

/** Stand-in for Google sign-in's options: what the sign-in asks for. */
public class GoogleSignInOptions {
    /**
     * Asks for no ID or profile, unlike the Play services default, which requests both.
     */
    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions(false, null);

    public final boolean requestEmail;
    public final String idTokenClientId;

    private GoogleSignInOptions(boolean requestEmail, String idTokenClientId) {
        this.requestEmail = requestEmail;
        this.idTokenClientId = idTokenClientId;
    }

    public static final class Builder {
        private boolean requestEmail;
        private String idTokenClientId;

        public Builder(GoogleSignInOptions options) {
            requestEmail = options.requestEmail;
            idTokenClientId = options.idTokenClientId;
        }

        public Builder requestEmail() {
            requestEmail = true;
            return this;
        }

        public Builder requestIdToken(String serverClientId) {
            idTokenClientId = serverClientId;
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(requestEmail, idTokenClientId);
        }
    }
}
