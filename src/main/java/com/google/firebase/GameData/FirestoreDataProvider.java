/*
 * Lazily creates one shared instance that holds the FirestoreManager singleton, which is fetched
 * when that instance is built.
 */
package com.google.firebase.GameData;

import com.google.firebase.Firestore.Core.FirestoreManager;

public class FirestoreDataProvider {
    private static FirestoreDataProvider instance;
    private static final Object lock = new Object();

    private FirestoreManager firestoreManager = FirestoreManager.getInstance();

    public static FirestoreDataProvider getInstance(){
        if(instance!=null) {
            return instance;
        } else {
            synchronized (lock) {
                // Rechecking under the lock stops two threads that both saw null from each
                // creating an instance.
                if(instance == null){
                    instance = new FirestoreDataProvider();
                }
            }
        }

        return instance;
    }

    private FirestoreDataProvider(){

    }

}
