package com.google.firebase.BackboneServer;

import android.content.Context;

import com.google.firebase.BackboneServer.ConnectionUtil.ClientBackboneServer;

/**
 * Holds the program's one connection to the backbone server. The system property
 * bitaim.backbone.host (host:port) points it elsewhere, such as at this machine.
 */
public class BackboneServerManager {
    public static final String DEFAULT_HOST = "backbone.backend.example";

    private static final BackboneServerManager instance = new BackboneServerManager();

    public ClientBackboneServer server;

    public static BackboneServerManager getInstance() {
        return instance;
    }

    private BackboneServerManager() {
    }

    /** Opens a new connection for the user, closing any earlier one. */
    public synchronized ClientBackboneServer connect(Context context, String uid, ClientBackboneServer.ServerCallback callback) {
        server = ClientBackboneServer.Companion.reInitialize(context, uid, System.getProperty("bitaim.backbone.host", DEFAULT_HOST), callback);
        return server;
    }
}
