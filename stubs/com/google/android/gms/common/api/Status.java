package com.google.android.gms.common.api;

/** Stand-in for a Google API status; O00O0000000000000000_2 is its status code, as callers read it. */
public class Status {
    public static final int SIGN_IN_CANCELLED = 12501;
    public static final int SIGN_IN_FAILED = 12500;

    public final int O00O0000000000000000_2;

    public Status(int statusCode) {
        this.O00O0000000000000000_2 = statusCode;
    }
}
