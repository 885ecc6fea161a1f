/*
 * Collects backbone server events in public fields for other code to read. onConnected marks the
 * link up and asks the server to start the global chat, and the room's creation, refresh and kick
 * events then set its status, history and remaining time. Incoming chat, clan, notification,
 * single-player and friend messages are appended to their own lists. Nothing here clears those
 * lists or resets the event flags. Time syncs go to ServerClock.
 */
package app.ai.lab.bitaimplus.SupportClass.GlobalMessage;

import android.util.Log;

import app.ai.lab.bitaimplus.SupportClass.Storage.ServerClock;

import com.google.firebase.BackboneServer.BackboneServerManager;
import com.google.firebase.BackboneServer.ConnectionUtil.ClientBackboneServer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * The program's backbone callback: joins the global chat room once connected, keeps the room's
 * history and the messages that arrive, and follows the server's clock.
 */
public class GlobalMessageManager implements ClientBackboneServer.ServerCallback {
    private static final String TAG = "GlobalMessageManager";

    /**
     * Set true by onConnected; set false by connectionLost or onErrorOccur.
     */
    public boolean connected;
    public String roomStatus;
    /**
     * Comes from room creation or from a kick, whichever arrived last.
     */
    public long remainingMs;
    /**
     * Starts as an empty array; onGlobalChatCreated and onGlobalChatMessageRefresh replace it
     * whole rather than merge into it.
     */
    public JSONArray historyChat = new JSONArray();
    /**
     * Each received message is appended in arrival order, and the lists only grow here.
     */
    public final List<String> globalMessages = new ArrayList<>();
    public final List<String> clanMessages = new ArrayList<>();
    public final List<String> notifications = new ArrayList<>();
    public final List<String> singlePlayerMessages = new ArrayList<>();
    public final List<String> friendsLiveInfo = new ArrayList<>();
    public JSONArray appConfig;
    public String kickMessage;
    /**
     * These flags are only ever set to true here, so whoever reads them must clear them.
     */
    public boolean chatError, anotherPlayerConnected, seasonReset, eventChanged;
    public Exception error;

    @Override public void onConnected() {
        connected = true;
        // The chat is started only when the manager already holds a server; otherwise the join is
        // skipped for this connection.
        ClientBackboneServer server = BackboneServerManager.getInstance().server;
        if (server != null) server.startGlobalChat();
    }

    /**
     * Updates both the clock offset and the voice file-name prefix.
     */
    @Override public void onTimeSync(long currentTime) { ServerClock.sync(currentTime); }

    @Override public void connectionLost() { connected = false; }

    @Override public void onGlobalChatCreated(String status, JSONArray historyChat, long remainingMs) {
        roomStatus = status;
        this.historyChat = historyChat;
        this.remainingMs = remainingMs;
    }

    @Override public void onGlobalChatMessageError() { chatError = true; }

    @Override public void onGlobalChatMessageReceived(String message) { globalMessages.add(message); }

    @Override public void onGlobalChatMessageRefresh(JSONArray historyChat) { this.historyChat = historyChat; }

    @Override public void onGlobalKickFromRoom(String uid, String message, long remainingMs) {
        // Overrides the status from room creation; remainingMs now counts from the kick.
        roomStatus = "kicked";
        kickMessage = message;
        this.remainingMs = remainingMs;
    }

    @Override public void onClanChatMessageReceived(String message) { clanMessages.add(message); }

    @Override public void onNotificationMessageReceived(String message) { notifications.add(message); }

    @Override public void onSinglePlayerMessageReceived(String message) { singlePlayerMessages.add(message); }

    @Override public void onErrorOccur(Exception error) {
        // An error also marks the link as down, and the exception is kept for readers.
        connected = false;
        this.error = error;
        Log.e(TAG, "backbone connection failed", error);
    }

    @Override public void onAnotherPlayerConnected() { anotherPlayerConnected = true; }

    @Override public void onSeasonReset() { seasonReset = true; }

    @Override public void onEventChange() { eventChanged = true; }

    @Override public void onAppConfigChange(JSONArray message) { appConfig = message; }

    /**
     * A weak signal is only logged; connected stays as it was.
     */
    @Override public void onLowSignal(Exception error) { Log.w(TAG, "low signal, retrying: " + error); }

    @Override public void onFriendsLiveInfo(String message) { friendsLiveInfo.add(message); }
}
