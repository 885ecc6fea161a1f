/*
 * Every HTTP request goes through dispatch, which holds the object's lock for all but WebSocket
 * upgrades. An upgrade becomes a Connection named by the text after uid= in the path. The voice
 * upload is read as multipart. Any other path has its body parsed as JSON and goes to one handler
 * per endpoint. Handlers reject bad input by throwing Refusal, which dispatch turns into a JSON
 * reply with that status and a message field; unparsable JSON gives 400 and an unknown path 404.
 * Socket frames change the same in-memory maps under the same lock, and load replaces that whole
 * state.
 */
package standin;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartReader;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the game's backend, run on 127.0.0.1 with okhttp's MockWebServer and its state in
 * memory: the cloud functions under /app-api/ (referrals, global chat users, voice upload,
 * analytics, tournament), the document store under /rest-api/ and the backbone WebSocket at /.
 * It is started with a JSON data file: {"documents": {"collection/docId": {..}}, "tournament":
 * {..}}; a tournament with "relativeTiming": true has its tournamentTiming, tournamentStartMillis
 * and nextTournamentMillis counted from the moment the file is loaded. start() points the app's
 * three server addresses at it through their system properties.
 */
public final class BackendStandIn extends Dispatcher {
    public static final int REWARD_REFERRALS = 3;
    public static final long KICK_MILLIS = 60_000L;
    private static BackendStandIn running;

    public final MockWebServer server = new MockWebServer();
    public JSONObject documents = new JSONObject();
    public JSONObject tournament = new JSONObject();
    /** Referral records by UID: referralCode, referredBy (null until referred), referredData, claimed. */
    public final Map<String, JSONObject> referrals = new HashMap<>();
    public final Map<String, JSONObject> chatUsers = new HashMap<>();
    public final Map<String, byte[]> voices = new HashMap<>();
    public final List<JSONObject> analytics = new ArrayList<>();
    /** Backbone frames of the game logic, which the stand-in keeps without playing them. */
    public final List<JSONObject> gameFrames = new ArrayList<>();
    public final Map<String, WebSocket> sockets = new LinkedHashMap<>();
    public final List<String> globalRoom = new ArrayList<>();
    public final JSONArray globalHistory = new JSONArray();

    /** Starts the shared stand-in once per process, then loads the data file as its whole state. */
    public static synchronized BackendStandIn start(File dataFile) throws IOException {
        if (running == null) {
            running = new BackendStandIn();
            running.server.setDispatcher(running);
            running.serveTls();
            running.server.start(java.net.InetAddress.getByName("127.0.0.1"), 0);
            String address = "127.0.0.1:" + running.server.getPort();
            System.setProperty("bitaim.functions.url", "https://" + address + "/app-api/");
            System.setProperty("bitaim.rest.url", "https://" + address + "/rest-api/");
            System.setProperty("bitaim.backbone.host", address);
        }
        running.load(dataFile);
        return running;
    }

    /**
     * Serves TLS with a certificate made for 127.0.0.1, and makes it alone the trust store that
     * this process's clients read, as they trust only the platform's certificates.
     */
    private void serveTls() throws IOException {
        HeldCertificate certificate = new HeldCertificate.Builder().addSubjectAlternativeName("127.0.0.1").build();
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false);
        File trustFile = File.createTempFile("standin-trust", ".p12");
        trustFile.deleteOnExit();
        try (java.io.OutputStream out = Files.newOutputStream(trustFile.toPath())) {
            KeyStore trust = KeyStore.getInstance("PKCS12");
            trust.load(null, null);
            trust.setCertificateEntry("standin", certificate.certificate());
            trust.store(out, "standin".toCharArray());
        } catch (java.security.GeneralSecurityException e) {
            throw new IOException(e);
        }
        System.setProperty("javax.net.ssl.trustStore", trustFile.getPath());
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        System.setProperty("javax.net.ssl.trustStorePassword", "standin");
    }

    public synchronized void load(File dataFile) throws IOException {
        try {
            JSONObject data = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
            documents = data.optJSONObject("documents") == null ? new JSONObject() : data.getJSONObject("documents");
            tournament = data.optJSONObject("tournament") == null ? new JSONObject() : data.getJSONObject("tournament");
            if (tournament.optBoolean("relativeTiming")) {
                long now = System.currentTimeMillis();
                JSONArray timing = tournament.getJSONArray("tournamentTiming");
                for (int i = 0; i < timing.length(); i++) timing.put(i, now + timing.getLong(i));
                tournament.put("tournamentStartMillis", now + tournament.getLong("tournamentStartMillis"));
                tournament.put("nextTournamentMillis", now + tournament.getLong("nextTournamentMillis"));
            }
        } catch (JSONException e) {
            throw new IOException("Bad data file " + dataFile + ": " + e.getMessage(), e);
        }
        referrals.clear();
        chatUsers.clear();
        voices.clear();
        analytics.clear();
        gameFrames.clear();
        globalRoom.clear();
        while (globalHistory.length() > 0) globalHistory.remove(0);
    }

    // ===================== HTTP =====================

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        String path = request.getPath() == null ? "" : request.getPath();
        if ("websocket".equalsIgnoreCase(request.getHeader("Upgrade"))) {
            String uid = path.contains("uid=") ? path.substring(path.indexOf("uid=") + 4) : "";
            return new MockResponse().withWebSocketUpgrade(new Connection(uid));
        }
        try {
            synchronized (this) {
                if (path.equals("/app-api/uploadVoice")) return uploadVoice(request);
                JSONObject body = new JSONObject(request.getBody().readUtf8());
                switch (path) {
                    case "/app-api/createReferral": return createReferral(body);
                    case "/app-api/referralData": return createReferral(body);
                    case "/app-api/referredByGoogle": return referredBy(body);
                    case "/app-api/claimReward": return claimReward(body);
                    case "/app-api/globalchat/login": return saveChatUser(body, false);
                    case "/app-api/globalchat/updateUser": return saveChatUser(body, true);
                    case "/app-api/globalchat/check":
                        return ok(new JSONObject().put("exists", chatUsers.containsKey(require(body, "UID"))));
                    case "/app-api/analytic/plan":
                        analytics.add(body);
                        return ok(new JSONObject().put("ok", true));
                    case "/app-api/tournament/activeStatus": return ok(tournament);
                    case "/rest-api/document/read": return readDocument(body);
                    default: return error(404, "No endpoint " + path);
                }
            }
        } catch (Refusal r) {
            return error(r.code, r.getMessage());
        } catch (JSONException | IOException e) {
            return error(400, "Bad request: " + e.getMessage());
        }
    }

    static final class Refusal extends RuntimeException {
        final int code;

        Refusal(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private static String require(JSONObject body, String key) {
        String value = body.optString(key, "");
        if (value.isEmpty()) throw new Refusal(400, key + " is required");
        return value;
    }

    private static MockResponse ok(JSONObject body) {
        return new MockResponse().setHeader("Content-Type", "application/json").setBody(body.toString());
    }

    private static MockResponse error(int code, String message) {
        try {
            return ok(new JSONObject().put("message", message)).setResponseCode(code);
        } catch (JSONException e) {
            return new MockResponse().setResponseCode(code);
        }
    }

    private JSONObject referralOf(String uid) {
        JSONObject record = referrals.get(uid);
        if (record == null) throw new Refusal(404, "No referral code for " + uid);
        return record;
    }

    /** Gives the user's record, made with a new code on the user's first call of either kind. */
    private MockResponse createReferral(JSONObject body) throws JSONException {
        String uid = require(body, "UID");
        JSONObject record = referrals.get(uid);
        if (record == null) {
            record = new JSONObject()
                    .put("referralCode", String.format(java.util.Locale.US, "BIT%04d", referrals.size() + 1))
                    .put("referredBy", JSONObject.NULL)
                    .put("referredData", new JSONArray())
                    .put("claimed", false);
            referrals.put(uid, record);
        }
        return ok(record);
    }

    private MockResponse referredBy(JSONObject body) throws JSONException {
        JSONObject user = referralOf(require(body, "UID"));
        String referrer = require(body, "referredByCode");
        String email = require(body, "selectedEmail");
        if (!user.isNull("referredBy")) throw new Refusal(409, "Already referred");
        JSONObject referrerRecord = null;
        for (JSONObject record : referrals.values()) {
            if (referrer.equalsIgnoreCase(record.getString("referralCode")) || referrer.equalsIgnoreCase(record.optString("email"))) {
                referrerRecord = record;
            }
        }
        if (referrerRecord == null) throw new Refusal(404, "Referrer " + referrer + " not found");
        if (referrerRecord == user) throw new Refusal(400, "You cannot refer yourself");
        user.put("email", email).put("referredBy", referrerRecord.getString("referralCode"));
        referrerRecord.getJSONArray("referredData").put(new JSONObject().put("UID", body.getString("UID")).put("email", email));
        return ok(user);
    }

    private MockResponse claimReward(JSONObject body) throws JSONException {
        JSONObject user = referralOf(require(body, "UID"));
        int count = user.getJSONArray("referredData").length();
        if (count < REWARD_REFERRALS) throw new Refusal(400, "Need " + REWARD_REFERRALS + " referrals, have " + count);
        if (user.getBoolean("claimed")) throw new Refusal(409, "Reward already claimed");
        user.put("claimed", true);
        return ok(new JSONObject().put("claimed", true).put("message", "Reward claimed"));
    }

    private MockResponse saveChatUser(JSONObject body, boolean update) throws JSONException {
        String uid = require(body, "UID");
        require(body, "email");
        if (update && !chatUsers.containsKey(uid)) throw new Refusal(404, "No chat user " + uid);
        chatUsers.put(uid, body);
        return ok(new JSONObject().put("user", body));
    }

    private MockResponse uploadVoice(RecordedRequest request) throws IOException, JSONException {
        MediaType type = MediaType.parse(String.valueOf(request.getHeader("Content-Type")));
        String boundary = type == null ? null : type.parameter("boundary");
        if (boundary == null) throw new Refusal(400, "multipart body required");
        String uid = null, fileName = null;
        byte[] audio = null;
        try (MultipartReader reader = new MultipartReader(request.getBody(), boundary)) {
            MultipartReader.Part part;
            while ((part = reader.nextPart()) != null) {
                String disposition = String.valueOf(part.headers().get("Content-Disposition"));
                if (disposition.contains("name=\"UID\"")) uid = part.body().readUtf8();
                else if (disposition.contains("name=\"audio\"")) {
                    audio = part.body().readByteArray();
                    fileName = disposition.replaceAll(".*filename=\"([^\"]*)\".*", "$1");
                }
            }
        }
        if (uid == null || uid.isEmpty()) throw new Refusal(400, "UID is required");
        if (audio == null || audio.length == 0) throw new Refusal(400, "audio file is required");
        voices.put(fileName, audio);
        return ok(new JSONObject().put("url", server.url("/voice/" + fileName).toString()).put("size", audio.length));
    }

    private MockResponse readDocument(JSONObject body) {
        String key = require(body, "collection") + "/" + require(body, "docId");
        JSONObject document = documents.optJSONObject(key);
        if (document == null) throw new Refusal(404, "No document " + key);
        return ok(document);
    }

    // ===================== Backbone WebSocket =====================

    /** Sends a frame to one connected user, as the game server pushes its own frames. */
    public synchronized boolean sendTo(String uid, JSONObject frame) {
        WebSocket socket = sockets.get(uid);
        return socket != null && socket.send(frame.toString());
    }

    final class Connection extends WebSocketListener {
        final String uid;

        Connection(String uid) {
            this.uid = uid;
        }

        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            synchronized (BackendStandIn.this) {
                sockets.put(uid, webSocket);
                sendTime(webSocket);
            }
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            synchronized (BackendStandIn.this) {
                try {
                    handle(webSocket, new JSONObject(text));
                } catch (JSONException e) {
                    webSocket.send("{\"type\":\"globalMessageChatError\"}");
                }
            }
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            webSocket.close(code, null);
        }

        @Override
        public void onClosed(WebSocket webSocket, int code, String reason) {
            synchronized (BackendStandIn.this) {
                sockets.remove(uid, webSocket);
                globalRoom.remove(uid);
            }
        }

        private void handle(WebSocket webSocket, JSONObject frame) throws JSONException {
            String type = frame.getString("type");
            switch (type) {
                case "refreshTime":
                    sendTime(webSocket);
                    break;
                case "startGlobalChat":
                    if (!globalRoom.contains(uid)) globalRoom.add(uid);
                    webSocket.send(new JSONObject().put("type", "globalMessageCreate").put("status", "joined")
                            .put("historyChat", globalHistory).put("remainingMs", 0).toString());
                    break;
                case "stopGlobalChat":
                    globalRoom.remove(uid);
                    break;
                case "sendGlobalChatMessage":
                case "sendGlobalChatEmojiMessage":
                case "sendGlobalChatVoiceMessage":
                    if (!globalRoom.contains(uid)) {
                        webSocket.send(new JSONObject().put("type", "globalMessageChatError").toString());
                        break;
                    }
                    frame.remove("type");
                    frame.put("kind", type).put("time", System.currentTimeMillis());
                    globalHistory.put(frame);
                    String broadcast = new JSONObject().put("type", "globalMessageBroadCast").put("message", frame).toString();
                    for (String member : globalRoom) sockets.get(member).send(broadcast);
                    break;
                case "reportUser":
                    String reported = frame.getString("uid");
                    globalRoom.remove(reported);
                    sendTo(reported, new JSONObject().put("type", "globalMessageKick").put("uid", reported)
                            .put("message", "You were reported and left the room").put("remainingMs", KICK_MILLIS));
                    break;
                case "sendClanBroadcastMessage":
                case "sendClanBroadcastEmojiMessage":
                case "sendClanBroadcastVoiceMessage":
                    String clanMessage = new JSONObject().put("uid", uid).put("kind", type).put("text", frame.getString("text")).toString();
                    for (Map.Entry<String, WebSocket> other : sockets.entrySet()) {
                        if (!other.getKey().equals(uid)) {
                            other.getValue().send(new JSONObject().put("type", "receiveClanBroadcastMessage").put("message", clanMessage).toString());
                        }
                    }
                    break;
                case "sendSinglePlayerMessage":
                    String single = new JSONObject().put("uid", uid).put("text", frame.getString("text")).toString();
                    JSONArray receivers = frame.getJSONArray("receiverUid");
                    for (int i = 0; i < receivers.length(); i++) {
                        sendTo(receivers.getString(i), new JSONObject().put("type", "receiveSinglePlayerMessage").put("message", single));
                    }
                    break;
                default:
                    gameFrames.add(frame.put("from", uid));
            }
        }

        private void sendTime(WebSocket webSocket) {
            webSocket.send("{\"type\":\"timeSync\",\"currentTime\":" + System.currentTimeMillis() + "}");
        }
    }
}
