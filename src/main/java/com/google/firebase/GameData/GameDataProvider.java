package com.google.firebase.GameData;

import app.ai.lab.bitaimplus.SupportClass.GlobalMessage.GlobalMessageManager;

public class GameDataProvider {

    private static GameDataProvider instance;
    public GlobalMessageManager globalMessageManager;

    private final FirestoreDataProvider firestoreDataProvider;
    private static final Object lock = new Object();

    /**
     * Lazy singleton: rechecking null under the lock stops concurrent first calls from creating
     * two instances.
     */
    public static GameDataProvider getInstance(){
        if(instance!=null) {
            return instance;
        } else {
            synchronized (lock) {
                if(instance == null){
                    instance = new GameDataProvider();
                }
            }
        }

        return instance;
    }

    private GameDataProvider(){
        this.globalMessageManager = new GlobalMessageManager();
        // Also creates the FirestoreDataProvider singleton if it does not exist yet.
        this.firestoreDataProvider = FirestoreDataProvider.getInstance();
    }

}
