/*
 * Hands a finished update-chat-user response and its callback to ResponseTask under the label
 * "Update chat user".
 */
package com.google.firebase.CloudFunction.AppFunction;

import O0000000000000000000.OO000000000000000000.ResponseTask;

import retrofit2.Response;

public class UpdateUserResponse extends ResponseTask {
    public UpdateUserResponse(Response<Object> response, AppFunctionManager.Callback callback) {
        super("Update chat user", response, callback);
    }
}
