/*
 * Runs a one-shot step that the user never sees: on creation it asks GameDataProvider to create a
 * room, then sends the local broadcast GLOBAL_ROOM_READY and finishes. Window animations are
 * switched off on entry, after finish and on resume. The broadcast goes out whether or not the
 * room call throws.
 */
package app.ai.lab.bitaimplus.UI;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.BackboneServer.BackboneServerManager;
import com.google.firebase.GameData.GameDataProvider;

public class GlobalChatInitActivity extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // important: no window transitions
        overridePendingTransition(0, 0);
        super.onCreate(savedInstanceState);
        Log.d("FloatingGlobalButtonSvc", "GlobalChatInitActivity: onCreate() start");
        // Create room via the manager and notify listeners
        try {
            Log.d("FloatingGlobalButtonSvc", "GlobalChatInitActivity: creating room via GameDataProvider");
            // Gets both the application context and this activity, which finishes as soon as this
            // call returns.
            GameDataProvider.getInstance().createRoom(getApplicationContext(), this);
            Log.d("FloatingGlobalButtonSvc", "GlobalChatInitActivity: createRoom() invoked");
        } catch (Throwable t) {
            Log.e("FloatingGlobalButtonSvc", "GlobalChatInitActivity: createRoom() failed", t);
        } finally {
            // broadcast that room is ready
            Log.d("FloatingGlobalButtonSvc", "GlobalChatInitActivity: broadcasting GLOBAL_ROOM_READY");
            // Sent from finally, so listeners hear it even when createRoom threw; the intent
            // carries no extra telling success from failure.
            LocalBroadcastManager.getInstance(this)
                    .sendBroadcast(new Intent("GLOBAL_ROOM_READY"));

            // finish immediately (no visible activity)
            Log.d("FloatingGlobalButtonSvc", "GlobalChatInitActivity: finish()");
            finish();
            // Called after finish() so the exit shows no animation either.
            overridePendingTransition(0, 0);
        }
    }
    @Override
    public void onResume() {
        super.onResume();
        Log.d("FloatingGlobalButtonSvc", "GlobalChatInitActivity: onResume()");
        // Repeats the no-animation override whenever the activity resumes.
        overridePendingTransition(0, 0);
    }


}
