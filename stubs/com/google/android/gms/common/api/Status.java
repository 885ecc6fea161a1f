package com.google.android.gms.common.api;

/** Stand-in for a Google API status. */
public class Status {
    public static final int SIGN_IN_CANCELLED = 12501;
    public static final int SIGN_IN_FAILED = 12500;

    public final int statusCode;

    public Status(int statusCode) {
        this.statusCode = statusCode;
    }
}
