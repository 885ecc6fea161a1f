package com.google.firebase.Firestore.Util;

import android.util.Log;

import com.google.gson.Gson;

public class DocumentSnapshot {
    private Object data;

    public DocumentSnapshot(Object data) {
        this.data = data;
    }

    /**
     * Only means the data is non-null, not that any fields are present.
     */
    public boolean exists(){
        return data != null;
    }

    public Object getData() {
        return data;
    }

    /** The value of one top-level field, or null when absent or when the data is no map. */
    public Object get(String key) {
        return data instanceof java.util.Map ? ((java.util.Map<?, ?>) data).get(key) : null;
    }

    /**
     * Never throws. Returns null on any failure, and also when data is null.
     */
    public <T> T toObject(Class<T> clazz)
    {
        try {
            String json = new Gson().toJson(data);
            return new Gson().fromJson(json, clazz);
        }catch (Exception ex)
        {
            Log.e("DocumentSnapshot" , "toObject cast failed , error: " + ex);
        }

        return null;
    }
}
