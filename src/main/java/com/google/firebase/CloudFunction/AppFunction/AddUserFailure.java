/*
 * Passes the label "Add chat user", the callback and the error to FailureTask.
 */
package com.google.firebase.CloudFunction.AppFunction;

import O0000000000000000000.OO000000000000000000.FailureTask;

public class AddUserFailure extends FailureTask {
    public AddUserFailure(AppFunctionManager.Callback callback, Throwable throwable) {
        super("Add chat user", callback, throwable);
    }
}
