package com.google.android.gms.auth.api.signin;

import android.net.Uri;

/** Stand-in for a signed-in Google account; O0O00000000000000000 is its email, as callers read it. */
public class GoogleSignInAccount {
    public final String id;
    public final String O0O00000000000000000;
    public final String displayName;
    public final String photoUrl;

    public GoogleSignInAccount(String id, String email, String displayName, String photoUrl) {
        this.id = id;
        this.O0O00000000000000000 = email;
        this.displayName = displayName;
        this.photoUrl = photoUrl;
    }

    public String getId() { return id; }

    public String getEmail() { return O0O00000000000000000; }

    public String getDisplayName() { return displayName; }

    public Uri getPhotoUrl() { return photoUrl == null ? null : Uri.parse(photoUrl); }
}
