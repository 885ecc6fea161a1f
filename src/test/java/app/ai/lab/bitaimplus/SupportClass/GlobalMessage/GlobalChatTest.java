/*
 * Robolectric tests of the sign-in bridge, the global chat room and the backbone connection, run
 * against the backend object Await.backend() returns. setUp registers a local receiver for
 * GLOBAL_CHAT_READY and GLOBAL_ROOM_READY so tests can wait on and inspect those broadcasts.
 * signIn drives SignInBridgeActivity through a given sign-in result; openRoom resets the shared
 * GlobalMessageManager and launches GlobalChatInitActivity until the room reports joined. Peer
 * opens extra WebSocket clients to the same host to see what other players receive. Tests that
 * change the bitaim.backbone.host property put it back in finally, because both connect and Peer
 * read it on each use.
 */
package app.ai.lab.bitaimplus.SupportClass.GlobalMessage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.ai.lab.bitaimplus.SupportClass.Storage.ServerClock;
import app.ai.lab.bitaimplus.UI.GlobalChatInitActivity;
import app.ai.lab.bitaimplus.UI.SignInBridgeActivity;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.common.api.Status;
import com.google.firebase.BackboneServer.BackboneServerManager;
import com.google.firebase.BackboneServer.ConnectionUtil.ClientBackboneServer;
import com.google.firebase.GameData.GameDataProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import standin.BackendStandIn;
import testsupport.Await;

@RunWith(RobolectricTestRunner.class)
public class GlobalChatTest {
    private Application app;
    private BackendStandIn backend;
    /**
     * JUnit makes a new test instance for each method, so every test starts with an empty list.
     */
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Tests seed this backend (globalHistory), push frames to a user's socket (sendTo) and
        // read what the client sent (gameFrames).
        backend = Await.backend();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) { broadcasts.add(intent); }
        };
        IntentFilter filter = new IntentFilter("GLOBAL_CHAT_READY");
        filter.addAction("GLOBAL_ROOM_READY");
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    /**
     * Checks the bridge asked for Google sign-in with request code 9001, feeds back the given
     * result, waits until some broadcast has arrived, and returns the activity, which must already
     * be finishing.
     */
    private SignInBridgeActivity signIn(int resultCode, Intent result) throws InterruptedException {
        SignInBridgeActivity activity = Robolectric.buildActivity(SignInBridgeActivity.class).setup().get();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(GoogleSignIn.ACTION_SIGN_IN, started.intent.getAction());
        assertEquals(9001, started.requestCode);
        // receiveResult delivers the result to the activity as if the sign-in screen had returned
        // it.
        shadowOf(activity).receiveResult(started.intent, resultCode, result);
        Await.until(() -> !broadcasts.isEmpty());
        assertTrue(activity.isFinishing());
        return activity;
    }

    @Test
    public void signInBridgeReportsTheAccount() throws Exception {
        // Seeds the carromId that the bridge is expected to copy into its broadcast.
        app.getSharedPreferences("PremiumUserData", 0).edit().putString("carromId", "40211").apply();
        SignInBridgeActivity activity = signIn(Activity.RESULT_OK, new Intent()
                .putExtra(GoogleSignIn.EXTRA_EMAIL, "ana@example.com").putExtra(GoogleSignIn.EXTRA_DISPLAY_NAME, "Ana"));
        Intent ready = broadcasts.get(0);
        assertTrue(ready.getBooleanExtra("ok", false));
        assertEquals("ana@example.com", ready.getStringExtra("email"));
        assertEquals("Ana", ready.getStringExtra("name"));
        assertEquals("40211", ready.getStringExtra("carromId"));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void cancelledFailedOrMissingSignInReportsNotOk() throws Exception {
        // Three failing paths: a cancelled sign-in, RESULT_OK carrying a failure status, and a
        // cancel with no data at all.
        signIn(Activity.RESULT_CANCELED, new Intent().putExtra(GoogleSignIn.EXTRA_STATUS_CODE, Status.SIGN_IN_CANCELLED));
        signIn(Activity.RESULT_OK, new Intent().putExtra(GoogleSignIn.EXTRA_STATUS_CODE, Status.SIGN_IN_FAILED));
        // The RESULT_OK-with-failure case must show a toast naming the failed status code.
        assertEquals("Google sign-in failed: 12500", ShadowToast.getTextOfLatestToast());
        SignInBridgeActivity activity = signIn(Activity.RESULT_CANCELED, null);
        // One broadcast per attempt, each with ok false and no email.
        assertEquals(3, broadcasts.size());
        for (Intent ready : broadcasts) {
            assertFalse(ready.getBooleanExtra("ok", true));
            assertNull(ready.getStringExtra("email"));
        }
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    private GlobalMessageManager openRoom() throws Exception {
        // The manager is shared across tests, so its status and messages are reset before each
        // room is opened.
        GlobalMessageManager manager = GameDataProvider.getInstance().globalMessageManager;
        manager.roomStatus = null;
        manager.globalMessages.clear();
        GlobalChatInitActivity activity = Robolectric.buildActivity(GlobalChatInitActivity.class).setup().get();
        // The init activity finishes at once; the join goes on afterwards and is awaited through
        // roomStatus.
        assertTrue(activity.isFinishing());
        Await.until(() -> "joined".equals(manager.roomStatus));
        assertEquals("GLOBAL_ROOM_READY", broadcasts.get(0).getAction());
        return manager;
    }

    @Test
    public void roomStartsWithItsHistoryAndFinishesEvenOnFailure() throws Exception {
        // One seeded history message, expected back as the first entry of historyChat after
        // joining.
        backend.globalHistory.put(new JSONObject().put("uid", "peer").put("text", "welcome"));
        GlobalMessageManager manager = openRoom();
        assertEquals("welcome", manager.historyChat.getJSONObject(0).getString("text"));
        assertTrue(manager.connected);

        // Points connections at an unusable host to show the init activity still finishes and
        // still broadcasts when connecting fails.
        String host = System.getProperty("bitaim.backbone.host");
        System.setProperty("bitaim.backbone.host", "not a host");
        try {
            broadcasts.clear();
            assertTrue(Robolectric.buildActivity(GlobalChatInitActivity.class).setup().get().isFinishing());
            Await.until(() -> !broadcasts.isEmpty());
        } finally {
            System.setProperty("bitaim.backbone.host", host);
        }
    }

    /** Another player's app, connected to the stand-in as a plain WebSocket. */
    static class Peer extends WebSocketListener {
        /**
         * Appended from OkHttp's listener thread, hence the synchronized list and the explicit
         * locks while iterating over it.
         */
        final List<JSONObject> frames = Collections.synchronizedList(new ArrayList<>());
        final WebSocket socket;

        Peer(String uid) {
            // Connects over wss to the same host the app uses, identifying itself only by the uid
            // query parameter.
            socket = new OkHttpClient().newWebSocket(new Request.Builder()
                    .url("wss://" + System.getProperty("bitaim.backbone.host") + "/?uid=" + uid).build(), this);
        }

        @Override public void onMessage(WebSocket webSocket, String text) {
            try {
                frames.add(new JSONObject(text));
            } catch (Exception e) {
                // A frame that is not JSON raises an AssertionError from the listener.
                throw new AssertionError(e);
            }
        }

        /**
         * Polls until a frame of that type has arrived and returns the last such frame found in
         * the final scan; the one-slot array lets the lambda hand the frame out.
         */
        JSONObject await(String type) throws InterruptedException {
            JSONObject[] found = new JSONObject[1];
            Await.until(() -> {
                synchronized (frames) {
                    for (JSONObject f : frames) if (f.optString("type").equals(type)) found[0] = f;
                }
                return found[0] != null;
            });
            return found[0];
        }

        /**
         * Does not wait, so it shows whether a frame type has arrived so far; used to check one
         * has not.
         */
        boolean has(String type) {
            synchronized (frames) {
                for (JSONObject f : frames) if (f.optString("type").equals(type)) return true;
            }
            return false;
        }
    }

    @Test
    public void clientCallsReachThePeersTheyAreFor() throws Exception {
        GlobalMessageManager manager = openRoom();
        ClientBackboneServer server = BackboneServerManager.getInstance().server;
        Peer peer = new Peer("peer");
        Peer other = new Peer("other");
        // Waiting for timeSync on both peers shows their sockets are open before anything is sent.
        peer.await("timeSync");
        other.await("timeSync");
        // Only peer joins the global room, confirmed by its globalMessageCreate reply; other stays
        // outside it.
        peer.socket.send("{\"type\":\"startGlobalChat\"}");
        peer.await("globalMessageCreate");

        // The client's global message must reach peer, peer's emoji message must bring the
        // client's list to two entries, and other must see no global broadcast.
        server.sendGlobalChatMessage("hello room", "Ana", "40211", "a@example.com", "", "me", "IN", true);
        assertEquals("hello room", peer.await("globalMessageBroadCast").getJSONObject("message").getString("text"));
        peer.socket.send(new JSONObject().put("type", "sendGlobalChatEmojiMessage").put("emojiMessage", ":)").put("uid", "peer").toString());
        Await.until(() -> manager.globalMessages.size() == 2);
        assertFalse(other.has("globalMessageBroadCast"));

        server.sendSinglePlayerChatMessage("just you", "peer");
        // The payload arrives as a JSON string inside message, hence the second parse.
        assertEquals("just you", new JSONObject(peer.await("receiveSinglePlayerMessage").getString("message")).getString("text"));
        server.sendClanChatMessage("clan hi");
        // The clan message must reach other even though it never joined the global room.
        other.await("receiveClanBroadcastMessage");

        // Eleven calls whose frames the backend records in order, so the checks below read index 0
        // (sendChallenge), 7 (requestCardClan) and 10 (sendIAPMessage).
        server.sendChallenge("peer", 3);
        server.acceptChallenge("peer");
        server.cancelChallenge();
        server.sendFriendlyBattleRequest();
        server.acceptFriendlyBattleRequest("m1");
        server.cancelFriendlyBattleRequest();
        server.donateCardClan("m2");
        server.requestCardClan("gold", true, "rare", 7, "Striker");
        server.shareGameHistory("{}", "g1", "avatar", 2);
        server.sendAdsShownMessage("rewarded", "me");
        server.sendIAPMessage("premium", "me");
        Await.until(() -> backend.gameFrames.size() == 11);
        JSONObject challenge = backend.gameFrames.get(0);
        assertEquals("sendChallenge", challenge.getString("type"));
        assertEquals(3, challenge.getInt("mapId"));
        assertEquals("Striker", backend.gameFrames.get(7).getString("cardName"));
        assertEquals("premium", backend.gameFrames.get(10).getString("IAPType"));

        // Reporting peer must produce a kick frame for it that names its uid.
        server.reportGlobalPlayer("peer");
        assertEquals("peer", peer.await("globalMessageKick").getString("uid"));
        // Code 1000 is a normal WebSocket closure.
        peer.socket.close(1000, null);
        other.socket.close(1000, null);
    }

    @Test
    public void incomingFramesReachTheirCallbacks() throws Exception {
        GlobalMessageManager manager = openRoom();
        // The app's own user id, which the backend uses to address its socket.
        String uid = new core.common.UserStore(app).getUserId();
        // The backend sends a time one hour ahead; ServerClock must then run more than 3,500,000
        // ms ahead of the device clock, allowing 100 s for delay.
        long hourAhead = System.currentTimeMillis() + 3_600_000L;
        backend.sendTo(uid, new JSONObject().put("type", "timeSync").put("currentTime", hourAhead));
        Await.until(() -> ServerClock.nowMillis() - System.currentTimeMillis() > 3_500_000L);

        // An unknown type and a non-JSON text come first; the frames after them must still be
        // handled.
        backend.sendTo(uid, new JSONObject().put("type", "bogus"));
        backend.sockets.get(uid).send("not json");
        backend.sendTo(uid, new JSONObject().put("type", "receiveNotificationMessage").put("message", "season ends"));
        backend.sendTo(uid, new JSONObject().put("type", "anotherPlayerConnected"));
        backend.sendTo(uid, new JSONObject().put("type", "appConfigChange").put("message", new org.json.JSONArray().put("cfg")));
        // Sent last, so once roomStatus reads kicked the earlier frames have been handled and the
        // checks below can read their effects.
        backend.sendTo(uid, new JSONObject().put("type", "globalMessageKick").put("uid", uid).put("message", "out").put("remainingMs", 5));
        Await.until(() -> "kicked".equals(manager.roomStatus));
        assertEquals(List.of("season ends"), manager.notifications);
        assertTrue(manager.anotherPlayerConnected);
        assertEquals("cfg", manager.appConfig.getString(0));
        assertEquals(5, manager.remainingMs);
        // Syncs ServerClock back to the device time so the hour offset does not carry into later
        // tests.
        ServerClock.sync(System.currentTimeMillis());
    }

    @Test
    public void lostConnectionRetriesThenReportsTheError() throws Exception {
        // A fresh manager, not the shared one, receives this connection's callbacks.
        GlobalMessageManager manager = new GlobalMessageManager();
        String host = System.getProperty("bitaim.backbone.host");
        // Nothing is expected to answer on port 1 of the loopback address, so the connection fails
        // until manager.error is set.
        System.setProperty("bitaim.backbone.host", "127.0.0.1:1");
        try {
            BackboneServerManager.getInstance().connect(app, "lonely", manager);
            Await.until(() -> manager.error != null);
        } finally {
            System.setProperty("bitaim.backbone.host", host);
        }
        assertNotNull(manager.error.getMessage());
        assertFalse(manager.connected);

        // Disposing the failed connection, even twice, leaves the one opened after it working.
        ClientBackboneServer failed = BackboneServerManager.getInstance().server;
        GlobalMessageManager room = openRoom();
        // The handle was taken before openRoom swapped in a new server, so these calls dispose
        // only the old one.
        failed.dispose();
        failed.dispose();
        backend.sendTo(new core.common.UserStore(app).getUserId(), new JSONObject().put("type", "receiveNotificationMessage").put("message", "still here"));
        Await.until(() -> room.notifications.contains("still here"));
        // Cleared because room is the shared manager that later tests use.
        room.notifications.clear();
    }
}
