package com.google.android.gms.auth.api.signin;

import android.content.Intent;

/** Stand-in for Google sign-in's client: its sign-in intent carries the options asked for. */
public class GoogleSignInClient {
    private final GoogleSignInOptions options;

    GoogleSignInClient(GoogleSignInOptions options) {
        this.options = options;
    }

    public Intent getSignInIntent() {
        return new Intent(GoogleSignIn.ACTION_SIGN_IN)
                .putExtra("requestEmail", options.requestEmail)
                .putExtra("idTokenClientId", options.idTokenClientId);
    }
}
