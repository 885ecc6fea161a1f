/*
 * Keeps one WebSocket connection per process to a backend server over OkHttp, sends JSON commands
 * to it and turns the server's JSON pushes into calls on a ServerCallback. The companion holds the
 * single instance: initialize creates it, reInitialize replaces it, and dispose clears it.
 * Incoming text and binary frames are posted to the main looper and decoded by handleMessage,
 * which switches on the "type" field. Every callback method is therefore invoked on the main
 * thread, including the posted connection, low-signal and error events. onFailure reconnects a
 * limited number of times, unless the instance has been stopped or another player has connected.
 */
package com.google.firebase.BackboneServer.ConnectionUtil

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * The constructor is private, so instances come only from initialize or reInitialize, and building
 * one starts connecting right away.
 */
class ClientBackboneServer private constructor(
    private val context: Context,
    private val uid: String,
    host: String,
    private var callback: ServerCallback?,
) : WebSocketListener() {

    /**
     * Built once in init and reused by onFailure, so every reconnect gets the same client
     * settings.
     */
    private val client: OkHttpClient
    /**
     * Replaced on each reconnect attempt, so the send methods always write to the most recently
     * opened socket.
     */
    private var webSocket: WebSocket
    /**
     * Set by dispose and reInitialize; once true, onFailure returns at once, so a retired instance
     * never reconnects or reports errors.
     */
    @Volatile private var stopped = false
    /**
     * Written on the main thread by handleMessage and read on OkHttp's thread in onFailure; once
     * set, later failures skip retrying and go straight to onErrorOccur.
     */
    @Volatile private var anotherPlayerConnected = false

    /**
     * Every callback is routed through this handler, so listeners can touch UI state even though
     * OkHttp delivers events on its own threads.
     */
    private val mainThreadHandler = Handler(Looper.getMainLooper())

    /**
     * Each method is called on the main thread, from handleMessage or from the posted connection,
     * low-signal and error events.
     */
    interface ServerCallback {
        fun onConnected()
        fun onTimeSync(currentTime: Long)
        fun connectionLost()
        fun onGlobalChatCreated(status: String, historyChat: JSONArray, remainingMs: Long)
        fun onGlobalChatMessageError()
        fun onGlobalChatMessageReceived(message: String)
        fun onGlobalChatMessageRefresh(historyChat: JSONArray)
        fun onGlobalKickFromRoom(uid: String, message: String, remainingMs: Long)
        fun onClanChatMessageReceived(message: String)
        fun onNotificationMessageReceived(message: String)
        fun onSinglePlayerMessageReceived(message: String)
        fun onErrorOccur(error: Exception)
        fun onAnotherPlayerConnected()
        fun onSeasonReset()
        fun onEventChange()
        fun onAppConfigChange(message: JSONArray)
        fun onLowSignal(error: Exception)
        fun onFriendsLiveInfo(message: String)
    }

    /**
     * Counts reconnect attempts in the current failure burst; onOpen and the give-up branch of
     * onFailure reset it to zero.
     */
    private var retryCount = 0
    /**
     * Zero means no burst is in progress; the first failure stores its time here so the 5-second
     * window is measured from that failure.
     */
    private var retryStartTime = 0L

    init {
        val clientBuilder = OkHttpClient.Builder()

        // In OkHttp a connect timeout of zero means no limit, so a connect attempt is never cut
        // off by the client.
        clientBuilder.connectTimeout(0, TimeUnit.MILLISECONDS)

        client = clientBuilder.build()

        // The user id travels to the server as the uid query parameter of the WebSocket URL.
        val requestBuilder = Request.Builder().url("wss://$host/?uid=$uid")

        // Connecting happens asynchronously; this object is the listener, so onOpen, onMessage and
        // onFailure arrive here.
        webSocket = client.newWebSocket(requestBuilder.build(), this)
    }

    /**
     * Runs on the main thread only, because both onMessage overloads post it. Any JSONException is
     * printed and the message is dropped, whether from non-JSON text, a missing "type" or a
     * missing required field. Unknown types are printed and ignored.
     */
    private fun handleMessage(message: String) {
        try {
            // Get the callback here once. If it's null, do nothing.
            val callback = this.callback ?: return

            val json = JSONObject(message)
            val type = json.getString("type")

            when (type) {
                "timeSync" -> {
                    val serverTime = json.getLong("currentTime")
                    callback.onTimeSync(serverTime)
                }

                "connectionLost" -> {
                    callback.connectionLost()
                }

                "globalMessageCreate" -> {
                    val status = json.getString("status")
                    val historyChat = json.getJSONArray("historyChat")
                    // remainingMs is optional; when it is absent the callback receives 0.
                    val remainingMs = json.optLong("remainingMs", 0L)
                    callback.onGlobalChatCreated(status, historyChat, remainingMs)

                }

                "globalMessageChatError" -> {
                    callback.onGlobalChatMessageError()

                }

                "globalMessageBroadCast" -> {
                    // The nested "message" object is serialized back to a JSON string, so
                    // listeners parse it themselves.
                    val messageData = json.getJSONObject("message").toString()
                    callback.onGlobalChatMessageReceived(messageData)

                }

                "globalMessageBroadCastRefresh" -> {
                    val historyChat = json.getJSONArray("historyChat")
                    callback.onGlobalChatMessageRefresh(historyChat)

                }

                "globalMessageKick" -> {
                    val uid = json.getString("uid")
                    val msg = json.getString("message")
                    val remainingMs = json.optLong("remainingMs", 0L)
                    callback.onGlobalKickFromRoom(uid, msg, remainingMs)

                }

                "receiveClanBroadcastMessage" -> {
                    val clanMessage = json.getString("message")
                    callback.onClanChatMessageReceived(clanMessage)

                }

                "receiveNotificationMessage" -> {
                    val notificationMessage = json.getString("message")
                    callback.onNotificationMessageReceived(notificationMessage)

                }

                "receiveSinglePlayerMessage" -> {
                    val singlePlayerMessage = json.getString("message")
                    callback.onSinglePlayerMessageReceived(singlePlayerMessage)

                }

                "anotherPlayerConnected" -> {
                    // Setting this before the callback also stops onFailure from reconnecting on
                    // any later failure of this instance.
                    anotherPlayerConnected = true
                    callback.onAnotherPlayerConnected()

                }

                "seasonReset" -> {
                    callback.onSeasonReset()
                }

                "eventChange" -> {
                    Log.d("Rowan","handleMessage:eventChange $json")
                    callback.onEventChange()

                }

                "appConfigChange" -> {
                    Log.d("Rowan","handleMessage:appConfigChange $json")
                    callback.onAppConfigChange(json.getJSONArray("message"))
                }
                "receiveFriendsBroadcastMessage" -> {
                    callback.onFriendsLiveInfo(json.getString("message"))
                }

                else -> println("Unknown message type: $type")
            }
        } catch (e: JSONException) {
            // Only JSON errors are caught here; an exception thrown inside a callback propagates
            // to the main looper.
            println("Error parsing JSON message: ${e.message}")
        }
    }

    /**
     * Sends clan join invitation data.
     */
    private fun sendClanJoinInvite(
        type: String,
        senderId: String,
        senderName: String,
        senderLeague: String,
        cid: String,
        senderClanName: String,
        senderClanLogo: String,
        receiverUID: String
    ) {
        // Each key is written with put; the catch also covers put's JSONException, so a failure is
        // printed and nothing is sent.
        val json = JSONObject()
        try {
            json.put("type", type)
            json.put("senderId", senderId)
            json.put("senderName", senderName)
            json.put("senderLeague", senderLeague)
            json.put("cid", cid)
            json.put("senderClanName", senderClanName)
            json.put("senderClanLogo", senderClanLogo)
            json.put("receiverUID", receiverUID)
            webSocket.send(json.toString())
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Sends a simple data object.
     */
    private fun sendData(type: String) {
        val json = JSONObject()
        try {
            json.put("type", type)
            webSocket.send(json.toString())
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Each private message builder receives one fixed type string from its single public wrapper,
     * hence the suppression.
     */
    @Suppress("SameParameterValue")
    private fun sendGlobalChatEmojiMessageData(
        type: String,
        emojiMessage: String,
        name: String,
        carromId: String,
        email: String,
        photourl: String,
        uid: String,
        countryId: String,
        isPremium: Boolean
    ) {
        val json = JSONObject()
        try {
            json.put("type", type)
            json.put("emojiMessage", emojiMessage)
            json.put("name", name)
            json.put("carromId", carromId)
            json.put("email", email)
            json.put("photourl", photourl)
            json.put("uid", uid)
            json.put("countryId", countryId)
            json.put("isPremium", isPremium)
            webSocket.send(json.toString())
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    @Suppress("SameParameterValue")
    private fun sendGlobalChatVoiceMessageData(
        type: String,
        voiceMessage: String,
        name: String,
        carromId: String,
        email: String,
        photourl: String,
        uid: String,
        countryId: String,
        isPremium: Boolean
    ) {
        val json = JSONObject()
        try {
            json.put("type", type)
            json.put("voiceMessage", voiceMessage)
            json.put("name", name)
            json.put("carromId", carromId)
            json.put("email", email)
            json.put("photourl", photourl)
            json.put("uid", uid)
            json.put("countryId", countryId)
            json.put("isPremium", isPremium)

            // Logs the whole payload, voice data included, before it is sent.
            Log.d("GlobalMessageData","sendGlobalChatVoiceMessageData: $json")
            webSocket.send(json.toString())
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    @Suppress("SameParameterValue")
    private fun sendGlobalMessageData(
        type: String,
        text: String,
        name: String,
        carromId: String,
        email: String,
        photourl: String,
        uid: String,
        countryId: String,
        isPremium: Boolean
    ) {
        Log.d("Clientbackbone","sendGlobalMessageData: ")
        Log.d("Clientbackbone","sendGlobalMessageData: $webSocket")
        val json = JSONObject()
        try {
            json.put("type", type)
            json.put("text", text)
            json.put("name", name)
            json.put("carromId", carromId)
            json.put("email", email)
            json.put("photourl", photourl)
            json.put("uid", uid)
            json.put("countryId", countryId)
            json.put("isPremium", isPremium)
            Log.d("GSM","sendGlobalMessageData: $json")
            webSocket.send(json.toString())
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Sends a global user report.
     */
    private fun sendGlobalPlayerReport(type: String, uid: String) {
        val json = JSONObject()
        try {
            json.put("type", type)
            json.put("uid", uid)
            webSocket.send(json.toString())
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Sends a generic message with a single string payload.
     */
    private fun sendData(type: String, key: String, value: String) {
        // The caller picks the payload key, which lets one helper serve the accept, donate and
        // clan-chat commands.
        val json = JSONObject()
        try {
            json.put("type", type)
            json.put(key, value)
            webSocket.send(json.toString())
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Sends a generic message with a single string payload and a UID.
     */
    private fun sendData(type: String, key: String, value: String, ownerUid: String) {
        val json = JSONObject()
        try {
            json.put("type", type)
            json.put(key, value)
            // The owner id goes under the uppercase key "UID", unlike the lowercase "uid" used by
            // the global-chat payloads.
            json.put("UID", ownerUid)
            webSocket.send(json.toString())
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Sends a generic message with a single string payload and a list of receiver UIDs.
     */
    private fun sendData(type: String, key: String, value: String, receiverUids: Array<String>) {
        val json = JSONObject()
        try {
            json.put("type", type)
            json.put(key, value)
            // The receivers are sent as a JSON array under "receiverUid", even when there is only
            // one.
            json.put("receiverUid", JSONArray(receiverUids))
            webSocket.send(json.toString())
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun acceptChallenge(challengeUid: String) {
        sendData("acceptChallenge", "challengeUid", challengeUid)
    }

    fun acceptFriendlyBattleRequest(messageId: String) {
        sendData("acceptFriendlyBattle", "messageId", messageId)
    }

    fun cancelChallenge() {
        sendData("cancelChallenge")
    }

    fun cancelFriendlyBattleRequest() {
        sendData("cancelFriendlyBattle")
    }

    fun closeConnection() {
        // Code 1000 is the WebSocket normal-closure status; the reason is left empty.
        webSocket.close(1000, null)
    }

    /**
     * The close comes first, then the callback is cleared and stopped is set, so the onFailure
     * guard and the null callback silence any late events.
     */
    fun dispose() {
        closeConnection()
        callback = null
        stopped = true
        // The lock is the companion object that the @Synchronized companion functions also lock
        // on. Clearing the slot only when it still holds this object keeps a disposed older
        // instance from wiping a newer one.
        synchronized(Companion) { if (instance === this) instance = null }
    }

    fun donateCardClan(messageId: String) {
        sendData("donateCard", "messageId", messageId)
    }

    
    override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
        // Only logs; retry counters and callbacks are untouched on a clean close.
        println("Disconnected from the server")
    }

    
    /**
     * For example, a first failure at 10,000 ms sets retryStartTime to 10,000 and retries with
     * retryCount going to 1. Failures two and three retry too, each after a 1-second sleep. The
     * fourth sees retryCount 3 and reports onErrorOccur. A failure 5,000 ms or more after the
     * first also reports instead of retrying.
     */
    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
        if (stopped) return

        val currentTime = System.currentTimeMillis()

        if (retryStartTime == 0L) {
            retryStartTime = currentTime
        }

        // Check if we should retry (time < 5s, retries < 3, game not started)
        if (currentTime - retryStartTime < RETRY_TIMEOUT_MS && retryCount < MAX_RETRY_COUNT && !anotherPlayerConnected) {
            println("Attempting to reconnect, try ${retryCount + 1}")

            // Throwables that are not Exceptions are wrapped, because the callback accepts only
            // Exception.
            mainThreadHandler.post {
                if (t is Exception) {
                    callback?.onLowSignal(t)
                } else {
                    callback?.onLowSignal(Exception(t))
                }
            }

            // Incremented before the sleep, so the log line above and the next check both see the
            // attempt already counted.
            retryCount++

            // 1-second delay between reconnect attempts
            try {
                // This sleep blocks the thread that delivered the failure for one second before
                // the new socket is requested.
                Thread.sleep(1000)
            } catch (e: InterruptedException) {
                Thread.currentThread().interrupt()
            }

            // Create a new connection (important: use the existing request)
            this.webSocket = client.newWebSocket(webSocket.request(), this)
        } else {
            // Max retries or timeout reached
            println("Connection error after retries: ${t.message}")

            // Reached when the burst has run out of time, run out of attempts, or another player
            // has connected.
            mainThreadHandler.post {
                if (t is Exception) {
                    callback?.onErrorOccur(t)
                } else {
                    callback?.onErrorOccur(Exception(t))
                }
            }

            // Reset values
            retryCount = 0
            // Resetting both fields lets a later failure start a fresh burst with the full three
            // attempts.
            retryStartTime = 0L
        }
    }

    
    /**
     * Handling is posted rather than done inline, so handleMessage and all callbacks run on the
     * main thread.
     */
    override fun onMessage(webSocket: WebSocket, text: String) {
        mainThreadHandler.post {
            handleMessage(text)
        }
    }

    
    override fun onOpen(webSocket: WebSocket, response: Response) {
        println("Connected to the server")

        // A successful open ends any failure burst, so the next drop again gets up to three
        // retries within 5 seconds.
        retryCount = 0
        retryStartTime = 0L

        // The callback reference is taken now, so onConnected goes to the listener that was set
        // when the socket opened.
        callback?.let { mainThreadHandler.post(it::onConnected) }

    }

    /**
     * Sends refresh time request.
     */
    fun refreshTime() {
        // Builds the same payload as sendData("refreshTime").
        val json = JSONObject()
        try {
            json.put("type", "refreshTime")
            webSocket.send(json.toString())
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun reportGlobalPlayer(uid: String) {
        sendGlobalPlayerReport("reportUser", uid)
    }

    fun requestCardClan(leagueIcon: String, isPremiumMember: Boolean, cardType: String, cardId: Int, cardName: String) {
        val json = JSONObject()
        try {
            json.put("type", "requestCard")
            json.put("leagueIcon", leagueIcon)
            json.put("isPremiumMember", isPremiumMember)
            json.put("cardType", cardType)
            json.put("cardId", cardId)
            json.put("cardName", cardName)
            webSocket.send(json.toString())
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun sendAdsShownMessage(adsType: String, ownerUid: String) {
        sendData("sendAdsShownMessage", "adsType", adsType, ownerUid)
    }

    fun sendChallenge(challengeUid: String, mapId: Int) {
        val json = JSONObject()
        try {
            json.put("type", "sendChallenge")
            json.put("challengeUid", challengeUid)
            json.put("mapId", mapId)
            webSocket.send(json.toString())
            Log.d("Rowan", "sendChallenge: $json")
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun sendClanChatEmojiMessage(text: String) {
        sendData("sendClanBroadcastEmojiMessage", "text", text)
    }

    fun sendClanChatMessage(text: String) {
        sendData("sendClanBroadcastMessage", "text", text)
    }

    fun sendClanChatVoiceMessage(text: String) {
        sendData("sendClanBroadcastVoiceMessage", "text", text)
    }

    fun sendFriendlyBattleRequest() {
        sendData("sendFriendlyBattle")
    }

    fun sendGlobalChatEmojiMessage(emojiMessage: String, name: String, carromId: String, email: String, photourl: String, uid: String, countryId: String, isPremium: Boolean) {
        sendGlobalChatEmojiMessageData("sendGlobalChatEmojiMessage", emojiMessage, name, carromId, email, photourl, uid, countryId, isPremium)
    }

    fun sendGlobalChatMessage(text: String, name: String, carromId: String, email: String, photourl: String, uid: String, countryId: String, isPremium: Boolean) {
        sendGlobalMessageData("sendGlobalChatMessage", text, name, carromId, email, photourl, uid, countryId, isPremium)
    }

    fun sendGlobalChatVoiceMessage(voiceMessage: String, name: String, carromId: String, email: String, photourl: String, uid: String, countryId: String, isPremium: Boolean) {
        sendGlobalChatVoiceMessageData("sendGlobalChatVoiceMessage", voiceMessage, name, carromId, email, photourl, uid, countryId, isPremium)
    }

    fun sendIAPMessage(iapType: String, ownerUid: String) {
        sendData("sendIAPMessage", "IAPType", iapType, ownerUid)
    }

    fun sendSinglePlayerChatMessage(text: String, receiverUid: String) {
        // The single receiver is wrapped in an array so the message matches the multi-receiver
        // "receiverUid" format.
        sendData("sendSinglePlayerMessage", "text", text, arrayOf(receiverUid))
    }

    fun shareGameHistory(gameData: String, gameId: String, senderAvatar: String, senderFrame: Int) {
        val json = JSONObject()
        try {
            json.put("type", "gameHistory")
            json.put("gameData", gameData)
            json.put("gameId", gameId)
            json.put("senderAvatar", senderAvatar)
            json.put("senderFrame", senderFrame)
            webSocket.send(json.toString())
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun startGlobalChat() {
        sendData("startGlobalChat")
    }

    fun stopGlobalChat() {
        sendData("stopGlobalChat")
    }

    
    /**
     * Binary frames are decoded as UTF-8 and go through the same JSON dispatch as text frames.
     */
    override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
        mainThreadHandler.post {
            handleMessage(bytes.utf8())
        }
    }

    companion object {
        /**
         * Works together with RETRY_TIMEOUT_MS; whichever limit is reached first ends the burst.
         */
        private const val MAX_RETRY_COUNT = 3  // Max 3 retry attempts
        private const val RETRY_TIMEOUT_MS: Long = 5000 // 5 seconds
        /**
         * Guarded by the companion lock in initialize, reInitialize and dispose.
         */
        private var instance: ClientBackboneServer? = null


        /**
         * Throws if an instance already exists, even a disconnected one; callers must dispose it
         * or use reInitialize instead.
         */
        @Synchronized
        fun initialize(
            context: Context,
            uid: String,
            host: String,
            callback: ServerCallback?
        ): ClientBackboneServer {
            if (instance != null) {
                throw RuntimeException("Re-Initialization of server")
            }

            instance = ClientBackboneServer(context, uid, host, callback)
            return instance!!
        }


        /**
         * Unlike initialize, this replaces any existing instance instead of throwing.
         */
        @Synchronized
        fun reInitialize(
            context: Context,
            uid: String,
            host: String,
            callback: ServerCallback?
        ): ClientBackboneServer {
            if (instance != null) {
                // The old instance is closed, its callback cleared and stopped set, so its queued
                // messages and failures no longer reach any listener.
                instance!!.closeConnection()
                instance!!.callback = null
                instance!!.stopped = true

                try {
                    // Waits 100 ms before creating the new connection; an interrupt during the
                    // wait is rethrown as a RuntimeException and no new instance is made.
                    Thread.sleep(100)
                } catch (e: InterruptedException) {
                    throw RuntimeException(e)
                }
            }

            // The new instance takes the slot at once; the old one's dispose will then leave it
            // alone because the identity check fails.
            instance = ClientBackboneServer(context, uid, host, callback)
            return instance!!
        }
    }
}
