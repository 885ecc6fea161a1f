package com.google.firebase.Firestore.Util;

import com.google.gson.Gson;

import org.json.JSONException;
import org.json.JSONObject;

public class DocumentUpdateReference {
    private int modifiedCount;
    private int upsertedCount;
    private int matchedCount;
    private String upsertedId;
    private boolean acknowledged;

    /**
     * Keys are read in order. A missing or null upsertedId reads as null; otherwise the first
     * missing or mistyped key ends parsing, and later fields keep their defaults of 0 or null.
     */
    public DocumentUpdateReference(Object data) {
        try {
            String json = new Gson().toJson(data);
            JSONObject jsonObject = new JSONObject(json);
            acknowledged = jsonObject.getBoolean("acknowledged");
            modifiedCount = jsonObject.getInt("modifiedCount");
            // Gson drops null map values by default, so a null upsertedId arrives as no key.
            upsertedId = jsonObject.isNull("upsertedId") ? null : jsonObject.getString("upsertedId");
            upsertedCount = jsonObject.getInt("upsertedCount");
            matchedCount = jsonObject.getInt("matchedCount");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public int getMatchedCount() {
        return matchedCount;
    }

    public int getModifiedCount() {
        return modifiedCount;
    }

    public int getUpsertedCount() {
        return upsertedCount;
    }

    public String getUpsertedId() {
        return upsertedId;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }
}
