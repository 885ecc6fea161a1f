/*
 * Robolectric tests call AppFunctionManager, the referral and global chat handlers, and
 * FirestoreManager against the backend from Await.backend(). Result records whichever callback
 * fires, and await() blocks until one does, so each test reads outcomes in call order. Failures
 * reach onError as a message made of an operation prefix, then either the HTTP code and backend
 * text or the transport exception. The referral test depends on its own earlier calls: codes
 * created first, then three referrals, then claims.
 */
package com.google.firebase.CloudFunction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import app.ai.lab.bitaimplus.SupportClass.Storage.ServerClock;

import com.google.firebase.CloudFunction.AppFunction.AppFunctionManager;
import com.google.firebase.CloudFunction.AppFunction.GlobalChatHandler;
import com.google.firebase.CloudFunction.AppFunction.ReferralHandler;
import com.google.firebase.CloudFunction.RestApi.AppRestAPI;
import com.google.firebase.Firestore.Core.FirestoreManager;
import com.google.firebase.Firestore.Util.DocumentSnapshot;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import standin.BackendStandIn;
import testsupport.Await;

@RunWith(RobolectricTestRunner.class)
public class CloudFunctionTest {
    private BackendStandIn backend;
    /**
     * Shared singleton used for referral calls and for building the chat API.
     */
    private final AppFunctionManager functions = AppFunctionManager.getInstance();

    /** Records the one outcome of a call. */
    static class Result implements AppFunctionManager.Callback {
        JSONObject success;
        String error;

        /**
         * Success results are cast to JSONObject, so a handler returning another type would fail
         * here.
         */
        @Override public void onSuccess(Object result) { success = (JSONObject) result; }
        @Override public void onError(String message) { error = message; }

        Result await() throws InterruptedException {
            Await.until(() -> success != null || error != null);
            return this;
        }
    }

    @Before
    public void setUp() throws Exception {
        backend = Await.backend();
    }

    /**
     * The device id is derived from the uid, so repeated calls for one uid look like the same
     * device.
     */
    private String createCode(String uid) throws Exception {
        Result r = new Result();
        functions.createReferralCode(null, uid, "device-" + uid, r);
        return r.await().success.getString("referralCode");
    }

    @Test
    public void referralCodeDataReferredByAndClaim() throws Exception {
        String code = createCode("u1");
        // Creating a code twice for the same uid returns the same code.
        assertEquals(code, createCode("u1"));

        Result data = new Result();
        functions.getReferralData(null, "u1", "device-u1", code, data);
        // An unreferred user's referredBy is the string "null", not a JSON null, and their
        // referred list is empty.
        assertEquals("null", data.await().success.getString("referredBy"));
        assertEquals(0, data.success.getJSONArray("referredData").length());

        Result claim = new Result();
        functions.claimReferralReward(null, "u1", "device-u1", code, null, claim);
        // A claim with no referrals fails with HTTP 400 quoting the three needed.
        assertEquals("Claim reward failed: HTTP 400 Need 3 referrals, have 0", claim.await().error);

        // Each friend first gets a code, then is referred by u1's code; the reply echoes the
        // referrer's code.
        for (String friend : new String[]{"u2", "u3", "u4"}) {
            String friendCode = createCode(friend);
            Result referred = new Result();
            functions.userReferredBy(null, friend, "d", friendCode, code, friend + "@example.com", "session", referred);
            assertEquals(code, referred.await().success.getString("referredBy"));
        }
        Result again = new Result();
        // Referring an already referred user fails with HTTP 409.
        functions.userReferredBy(null, "u2", "d", "x", code, "u2@example.com", "session", again);
        assertEquals("Referred by failed: HTTP 409 Already referred", again.await().error);

        claim = new Result();
        functions.claimReferralReward(null, "u1", "device-u1", code, null, claim);
        // After three referrals the claim succeeds once, and a second claim fails with HTTP 409.
        assertTrue(claim.await().success.getBoolean("claimed"));
        claim = new Result();
        functions.claimReferralReward(null, "u1", "device-u1", code, null, claim);
        assertEquals("Claim reward failed: HTTP 409 Reward already claimed", claim.await().error);
    }

    @Test
    public void httpErrorAndTransportFailureReachOnError() throws Exception {
        Result missing = new Result();
        // An empty uid fails at the backend with HTTP 400.
        functions.createReferralCode(null, "", "device", missing);
        assertEquals("Create referral failed: HTTP 400 UID is required", missing.await().error);

        // Port 1 on localhost is expected to refuse connections, so the call fails in transport
        // and onError gets the ConnectException text.
        AppRestAPI dead = new Retrofit.Builder().baseUrl("http://127.0.0.1:1/")
                .addConverterFactory(GsonConverterFactory.create()).build().create(AppRestAPI.class);
        Result failed = new Result();
        ReferralHandler.getReferralData(dead, "u1", "d", "c", failed);
        assertTrue(failed.await().error, failed.error.startsWith("Referral data failed: java.net.ConnectException"));
    }

    @Test
    public void globalChatUsersAndVoiceUpload() throws Exception {
        AppRestAPI api = functions.api("chat-1");
        Result check = new Result();
        // A user that was never added does not exist, and updating it fails with HTTP 404.
        GlobalChatHandler.INSTANCE.checkUserExist(api, "chat-1", "c@example.com", check);
        assertFalse(check.await().success.getBoolean("exists"));

        Result update = new Result();
        GlobalChatHandler.INSTANCE.updateUser(api, "chat-1", "C", "1", "c@example.com", "", "", "IN", update);
        assertEquals("Update chat user failed: HTTP 404 No chat user chat-1", update.await().error);

        Result add = new Result();
        // After adding, the user exists, and an update changes the name held in the backend's chat
        // users.
        GlobalChatHandler.INSTANCE.addNewUser(api, "chat-1", "C", "1", "c@example.com", "", "", "IN", add);
        assertEquals("C", add.await().success.getJSONObject("user").getString("name"));
        check = new Result();
        GlobalChatHandler.INSTANCE.checkUserExist(api, "chat-1", "c@example.com", check);
        assertTrue(check.await().success.getBoolean("exists"));

        update = new Result();
        GlobalChatHandler.INSTANCE.updateUser(api, "chat-1", "Cee", "1", "c@example.com", "", "", "BD", update);
        update.await();
        assertEquals("Cee", backend.chatUsers.get("chat-1").getString("name"));

        Result voice = new Result();
        // Uploading three bytes stores them under ServerClock.fileNamePrefix plus "_chat-1.mp3",
        // and the reply reports the size.
        GlobalChatHandler.INSTANCE.sendVoiceMessage(api, "chat-1", new byte[]{1, 2, 3}, voice);
        assertEquals(3, voice.await().success.getInt("size"));
        assertEquals(3, backend.voices.get(ServerClock.fileNamePrefix + "_chat-1.mp3").length);
    }

    @Test
    public void readsADocumentWithTheTypesThePastResultDialogCasts() throws Exception {
        DocumentSnapshot[] read = new DocumentSnapshot[1];
        Exception[] failed = new Exception[1];
        // Members come back as a list of HashMaps with rank as Long; String.valueOf lets the
        // Carrom ID check pass whether it arrives as a string or a number.
        FirestoreManager.getInstance().readDocument("Tournament", "past-2026-12-09", "/", s -> read[0] = s, e -> failed[0] = e);
        Await.until(() -> read[0] != null);
        ArrayList<HashMap<String, Object>> members = (ArrayList<HashMap<String, Object>>) read[0].get("members");
        assertEquals(1L, (long) (Long) members.get(0).get("rank"));
        assertEquals("40211", String.valueOf(members.get(0).get("carromId")));

        // A success callback would set read[0] to null, so the non-null check shows only the
        // failure callback fired, with HTTP 404.
        FirestoreManager.getInstance().readDocument("Tournament", "none", "/", s -> read[0] = null, e -> failed[0] = e);
        Await.until(() -> failed[0] != null);
        assertNotNull(read[0]);
        assertTrue(failed[0].getMessage().contains("HTTP 404"));
    }
}
