/*
 * Sends add-user, user-exists, update-user and voice-upload requests through the given AppRestAPI,
 * each queued with Retrofit's enqueue. The JSON methods build a JSONObject and send it as UTF-8
 * application/json, while the voice method sends a multipart form. Each response or failure is
 * wrapped with the caller's callback in a Runnable and posted to a Handler on the main looper.
 * Errors while building a body are reported at once through the callback, and then no request is
 * sent.
 */
package com.google.firebase.CloudFunction.AppFunction

import android.os.Handler
import android.os.Looper
import android.util.Log
import app.ai.lab.bitaimplus.SupportClass.Storage.ServerClock
import com.google.firebase.CloudFunction.RestApi.AppRestAPI
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONException
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * A stateless singleton with no fields, so its methods may be called in any order and more than
 * once.
 */
object GlobalChatHandler {
    fun addNewUser(
        api: AppRestAPI,
        UID: String,
        name: String,
        carromId: String,
        email: String,
        googleAvatarUrl: String,
        photoUrl: String,
        selectedCountry: String,
        callback: AppFunctionManager.Callback
    ) {
        // A JSONException raised by any put, or by toString, skips the request and goes to the
        // catch below.
        val body = JSONObject()
        try {
            body.put("UID",UID)
            body.put("name",name)
            body.put("carromId",carromId)
            body.put("email",email)
            body.put("googleAvatarUrl",googleAvatarUrl)
            body.put("photoUrl",photoUrl)
            body.put("selectedCountry",selectedCountry)
            val jsonBody = body.toString()
            Log.d("GlobalChatHandler", "addNewUser: $jsonBody")


            // Posting to a main-looper Handler runs the result object on the main thread, on a
            // later turn of its queue.
            val handler = Handler(Looper.getMainLooper())
            api.globalChatAddNewUser(jsonBody.toRequestBody("application/json; charset=utf-8".toMediaType()))
                .enqueue(object : Callback<Any?> {
                    override fun onResponse(call: Call<Any?>, response: Response<Any?>) {
                        // Retrofit also calls onResponse for non-2xx HTTP codes, so the response
                        // is passed on without checks and AddUserResponse receives it unchanged.
                        handler.post(AddUserResponse(response, callback))
                    }

                    // onFailure covers cases with no usable response, such as network errors or a
                    // body that cannot be converted.
                    override fun onFailure(call: Call<Any?>, t: Throwable) {
                        handler.post(AddUserFailure(callback, t))
                    }
                })
        } catch (e: JSONException) {
            e.printStackTrace()
            // The exception text goes into the message, for example "json
            // error:org.json.JSONException: ...".
            callback.onError("json error:$e")
        }



    }

    fun checkUserExist(
        api: AppRestAPI,
        UID: String,
        email: String,
        callback: AppFunctionManager.Callback
    ) {
        // Only the two fields used to look up an existing user are sent.
        val body = JSONObject()
        try {
            body.put("UID",UID)
            body.put("email",email)
            val jsonBody = body.toString()

            val handler = Handler(Looper.getMainLooper())
            api.globalChatCheckUserExist(
                jsonBody.toRequestBody("application/json; charset=utf-8".toMediaType()))
                .enqueue(object : Callback<Any?> {
                    override fun onResponse(call: Call<Any?>, response: Response<Any?>) {
                        handler.post(CheckUserResponse(response, callback))
                    }

                    override fun onFailure(call: Call<Any?>, t: Throwable) {
                        handler.post(CheckUserFailure(callback, t))
                    }
                })
        } catch (e: JSONException) {
            e.printStackTrace()
            callback.onError("json error:$e")
        }
    }

    fun sendVoiceMessage(
        api: AppRestAPI,
        UID: String,
        audioBytes: ByteArray,
        callback: AppFunctionManager.Callback?
    ) {
        // The handler is created before the try block, so both request callbacks post to the same
        // main-looper Handler.
        val handler = Handler(Looper.getMainLooper())
        try {
            // The part is named "audio", with a file name built from the prefix and the UID, for
            // example prefix P and UID u1 give P_u1.mp3.
            val requestFile = MultipartBody.Part.createFormData(
                "audio", "${ServerClock.fileNamePrefix}_${UID}.mp3",
                audioBytes.toRequestBody("audio/mpeg".toMediaType())
            )

            // The UID is sent as its own text/plain part beside the file part.
            api.uploadVoice(
                UID.toRequestBody("text/plain".toMediaType()), // UID
                requestFile
            ).enqueue(object : Callback<Any?> {
                override fun onResponse(call: Call<Any?>, response: Response<Any?>) {
                    handler.post(VoiceUploadResponse(response, callback))
                }

                override fun onFailure(call: Call<Any?>, t: Throwable) {
                    handler.post(VoiceUploadFailure(callback, t))
                }
            })
        } catch (e: Exception) {
            // The callback is nullable here, so with a null callback this exception is dropped
            // silently.
            callback?.onError("Base64 decode error: ${e.message}")
        }
    }

    fun updateUser(
        api: AppRestAPI,
        UID: String,
        name: String,
        carromId: String,
        email: String,
        googleAvatarUrl: String,
        photoUrl: String,
        selectedCountry: String,
        callback: AppFunctionManager.Callback
    ) {
        // It builds the same seven-field body as addNewUser but sends it to globalChatUpdateUser.
        val body = JSONObject()
        try {
            body.put("UID",UID)
            body.put("name",name)
            body.put("carromId",carromId)
            body.put("email",email)
            body.put("googleAvatarUrl",googleAvatarUrl)
            body.put("photoUrl",photoUrl)
            body.put("selectedCountry",selectedCountry)
            val jsonBody = body.toString()
            Log.d("GlobalChatHandler", "addNewUser: $jsonBody")


            val handler = Handler(Looper.getMainLooper())
            api.globalChatUpdateUser(jsonBody.toRequestBody("application/json; charset=utf-8".toMediaType()))
                .enqueue(object : Callback<Any?> {
                    override fun onResponse(call: Call<Any?>, response: Response<Any?>) {
                        handler.post(UpdateUserResponse(response, callback))
                    }

                    override fun onFailure(call: Call<Any?>, t: Throwable) {
                        handler.post(UpdateUserFailure(callback, t))
                    }
                })
        } catch (e: JSONException) {
            e.printStackTrace()
            callback.onError("json error:$e")
        }
    }

}
