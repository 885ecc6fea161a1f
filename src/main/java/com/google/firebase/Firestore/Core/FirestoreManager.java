/*
 * Posts a read request naming collection, document id and path to the document/read endpoint, and
 * delivers the parsed result through the given listeners. readDocument builds the JSON body, sends
 * it asynchronously through DocumentApi, and on a successful reply turns the body into plain Java
 * values with toPlain before wrapping them in a DocumentSnapshot. Outcomes of the network call
 * reach both listeners through the main-looper handler; only an error while building the body is
 * reported directly on the caller's thread.
 */
package com.google.firebase.Firestore.Core;

import android.os.Handler;
import android.os.Looper;

import com.google.firebase.Firestore.Util.ApiService;
import com.google.firebase.Firestore.Util.DocumentSnapshot;
import com.google.firebase.Firestore.Util.ListenerCallback.OnFailureListener;
import com.google.firebase.Firestore.Util.ListenerCallback.OnSuccessListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * Reads documents from the document store over ApiService.retrofit. A document's data reaches the
 * snapshot as HashMap, ArrayList and Long for whole numbers, as the screens cast it.
 */
public class FirestoreManager {

    /**
     * Created from ApiService.retrofit on each read, so the relative path resolves against that
     * instance's base URL.
     */
    interface DocumentApi {
        @POST("document/read")
        Call<ResponseBody> read(@Body RequestBody request);
    }

    private static final FirestoreManager instance = new FirestoreManager();

    public static FirestoreManager getInstance() {
        return instance;
    }

    /**
     * Every listener call from the network callbacks is posted here, so listeners run on the main
     * thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private FirestoreManager() {
    }

    public void readDocument(String collection, String docId, String path,
                             OnSuccessListener<DocumentSnapshot> onSuccess, OnFailureListener onFailure) {
        JSONObject body = new JSONObject();
        try {
            body.put("collection", collection);
            body.put("docId", docId);
            body.put("path", path);
        } catch (JSONException e) {
            // Reported synchronously, and readDocument returns without sending any request.
            onFailure.onFailure(e);
            return;
        }
        RequestBody requestBody = RequestBody.create(body.toString(), MediaType.parse("application/json; charset=utf-8"));
        ApiService.retrofit.create(DocumentApi.class).read(requestBody).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    // A non-2xx status becomes an exception so the catch below routes it to
                    // onFailure; for example a 404 on users/abc gives "Read of users/abc failed:
                    // HTTP 404".
                    if (!response.isSuccessful()) {
                        throw new Exception("Read of " + collection + "/" + docId + " failed: HTTP " + response.code());
                    }
                    // A null body or JSON that is not an object throws here and is caught as a
                    // failure like any other.
                    DocumentSnapshot snapshot = new DocumentSnapshot(toPlain(new JSONObject(response.body().string())));
                    handler.post(() -> onSuccess.onSuccess(snapshot));
                } catch (Exception e) {
                    handler.post(() -> onFailure.onFailure(e));
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // A Throwable that is not an Exception is wrapped, so OnFailureListener always
                // receives an Exception.
                handler.post(() -> onFailure.onFailure(t instanceof Exception ? (Exception) t : new Exception(t)));
            }
        });
    }

    /**
     * Recursively converts JSON values: objects become HashMap, arrays ArrayList, Integer and Long
     * become Long, JSONObject.NULL becomes null, and other values such as strings, booleans and
     * doubles pass through; for example {"n":3,"t":[1,null]} becomes {n=3L, t=[1L, null]}.
     */
    public static Object toPlain(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            HashMap<String, Object> map = new HashMap<>();
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, toPlain(object.get(key)));
            }
            return map;
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            ArrayList<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) list.add(toPlain(array.get(i)));
            return list;
        }
        // Normalising both widths means 3 and 5000000000 come out as the same type, so one cast to
        // Long works for either.
        if (value instanceof Integer || value instanceof Long) return ((Number) value).longValue();
        // JSONObject.NULL is a sentinel object, not Java null, so it has to be mapped explicitly.
        return value == JSONObject.NULL ? null : value;
    }
}
