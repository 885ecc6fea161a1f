/*
 * Hands a finished voice-upload response and its callback to ResponseTask under the label "Voice
 * upload".
 */
package com.google.firebase.CloudFunction.AppFunction;

import O0000000000000000000.OO000000000000000000.ResponseTask;

import retrofit2.Response;

public class VoiceUploadResponse extends ResponseTask {
    public VoiceUploadResponse(Response<Object> response, AppFunctionManager.Callback callback) {
        super("Voice upload", response, callback);
    }
}
