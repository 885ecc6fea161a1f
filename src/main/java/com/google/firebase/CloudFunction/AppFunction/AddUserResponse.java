/*
 * Hands a finished add-chat-user response and its callback to ResponseTask under the label "Add
 * chat user".
 */
package com.google.firebase.CloudFunction.AppFunction;

import O0000000000000000000.OO000000000000000000.ResponseTask;

import retrofit2.Response;

public class AddUserResponse extends ResponseTask {
    public AddUserResponse(Response<Object> response, AppFunctionManager.Callback callback) {
        super("Add chat user", response, callback);
    }
}
