package com.google.firebase.GameData;

import android.app.Activity;
import android.content.Context;

import app.ai.lab.bitaimplus.SupportClass.GlobalMessage.GlobalMessageManager;

import com.google.firebase.BackboneServer.BackboneServerManager;

import core.common.DeviceIdProvider;
import core.common.UserStore;

public class GameDataProvider {

    private static volatile GameDataProvider instance;
    public GlobalMessageManager globalMessageManager;

    private final FirestoreDataProvider firestoreDataProvider;
    private static final Object lock = new Object();

    /**
     * Lazy singleton: rechecking null under the lock stops concurrent first calls from creating
     * two instances, and the volatile field lets no thread see a partly built one.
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

    /**
     * Connects this user to the backbone server with globalMessageManager as its callback, which
     * joins the global chat room once the connection opens.
     */
    public void createRoom(Context context, Activity activity) {
        UserStore userStore = new UserStore(context);
        if (!userStore.hasUserId()) userStore.setUserId(DeviceIdProvider.generateId());
        BackboneServerManager.getInstance().connect(context, userStore.getUserId(), globalMessageManager);
    }

}
