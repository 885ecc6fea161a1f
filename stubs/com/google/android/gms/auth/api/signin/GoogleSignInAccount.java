/*
 * Unlike the Play services class, the fields and constructor here are public.
 */
package com.google.android.gms.auth.api.signin;

import android.net.Uri;

/** Stand-in for a signed-in Google account. */
public class GoogleSignInAccount {
    public final String id;
    public final String email;
    public final String displayName;
    public final String photoUrl;

    public GoogleSignInAccount(String id, String email, String displayName, String photoUrl) {
        this.id = id;
        this.email = email;
        this.displayName = displayName;
        this.photoUrl = photoUrl;
    }

    public String getId() { return id; }

    public String getEmail() { return email; }

    public String getDisplayName() { return displayName; }

    public Uri getPhotoUrl() { return photoUrl == null ? null : Uri.parse(photoUrl); }
}
