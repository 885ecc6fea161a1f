/*
 * Reads a delete result by turning any object into JSON with Gson, then parsing acknowledged and
 * then deletedCount. A missing or mistyped key stops parsing, so any field not yet read stays
 * false or 0.
 */
package com.google.firebase.Firestore.Util;

import com.google.gson.Gson;

import org.json.JSONException;
import org.json.JSONObject;

public class DocumentDeleteReference {
    private int deletedCount;
    private boolean acknowledged;

    public DocumentDeleteReference(Object data) {
        try {
            String json = new Gson().toJson(data);
            JSONObject jsonObject = new JSONObject(json);
            acknowledged = jsonObject.getBoolean("acknowledged");
            deletedCount = jsonObject.getInt("deletedCount");

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public int getDeletedCount() {
        return deletedCount;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }
}
