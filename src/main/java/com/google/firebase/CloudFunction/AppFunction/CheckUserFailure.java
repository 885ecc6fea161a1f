/*
 * Passes the label "Check chat user", the callback and the error to FailureTask.
 */
package com.google.firebase.CloudFunction.AppFunction;

import O0000000000000000000.OO000000000000000000.FailureTask;

public class CheckUserFailure extends FailureTask {
    public CheckUserFailure(AppFunctionManager.Callback callback, Throwable throwable) {
        super("Check chat user", callback, throwable);
    }
}
