package com.google.android.gms.common.api;

/** Stand-in for a failed Google API call; O0000000000000000000 is its status, as callers read it. */
public class ApiException extends Exception {
    public final Status O0000000000000000000;

    public ApiException(Status status) {
        super("Google API status " + status.O00O0000000000000000_2);
        this.O0000000000000000000 = status;
    }
}
