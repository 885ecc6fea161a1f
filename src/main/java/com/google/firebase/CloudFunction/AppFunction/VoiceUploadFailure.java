/*
 * Passes the label "Voice upload", the callback and the error to FailureTask for reporting.
 */
package com.google.firebase.CloudFunction.AppFunction;

import O0000000000000000000.OO000000000000000000.FailureTask;

public class VoiceUploadFailure extends FailureTask {
    public VoiceUploadFailure(AppFunctionManager.Callback callback, Throwable throwable) {
        super("Voice upload", callback, throwable);
    }
}
