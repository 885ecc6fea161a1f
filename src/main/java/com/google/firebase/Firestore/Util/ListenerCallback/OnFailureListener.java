/*
 * Callback type whose single method receives the Exception from a failed operation.
 */
package com.google.firebase.Firestore.Util.ListenerCallback;

public interface OnFailureListener {
    void onFailure(Exception exception);
}
