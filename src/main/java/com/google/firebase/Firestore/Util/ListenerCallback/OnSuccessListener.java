/*
 * Generic callback whose single method receives a result of type T.
 */
package com.google.firebase.Firestore.Util.ListenerCallback;

public interface OnSuccessListener<T> {
    void onSuccess(T result);
}
