/*
 * Hands a finished check-chat-user response and its callback to ResponseTask under the label
 * "Check chat user".
 */
package com.google.firebase.CloudFunction.AppFunction;

import O0000000000000000000.OO000000000000000000.ResponseTask;

import retrofit2.Response;

public class CheckUserResponse extends ResponseTask {
    public CheckUserResponse(Response<Object> response, AppFunctionManager.Callback callback) {
        super("Check chat user", response, callback);
    }
}
