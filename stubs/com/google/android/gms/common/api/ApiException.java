package com.google.android.gms.common.api;

/** Stand-in for a failed Google API call, carrying its status. */
public class ApiException extends Exception {
    private final Status status;

    public ApiException(Status status) {
        super("Google API status " + status.statusCode);
        this.status = status;
    }

    public int getStatusCode() { return status.statusCode; }
}
