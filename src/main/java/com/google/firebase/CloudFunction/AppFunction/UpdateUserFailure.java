/*
 * Passes the label "Update chat user", the callback and the error to FailureTask.
 */
package com.google.firebase.CloudFunction.AppFunction;

import O0000000000000000000.OO000000000000000000.FailureTask;

public class UpdateUserFailure extends FailureTask {
    public UpdateUserFailure(AppFunctionManager.Callback callback, Throwable throwable) {
        super("Update chat user", callback, throwable);
    }
}
