/*
 * Shows the tournament screen. It renders a locally cached member list, works out the signed-in
 * user's own status, runs a countdown over the schedule anchors in MatchState, and decides which
 * of the Join, Play and Past buttons to show. renderTournamentFromCache is the central step: it
 * fills status, lastStatus, alreadyJoined, membersJoined, membersRequired and pastResultDocId, and
 * the click handlers and updatePlayButton read those fields later. setupTournamentTimer tags each
 * countdown setup with a fresh timestamp and hands it to the finish listeners it creates. A
 * TournamentStatusPoller is started in onResume and stopped in onPause and onDestroy. The Join and
 * Play actions both end by starting FloatingButtonService with an email, an optional message and
 * openDialog set to true.
 */
package app.ai.lab.bitaimplus.UI;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.ai.lab.bitaimplus.Direct.SupportClass.Function.OverlayPermissionHelper;
import app.ai.lab.bitaimplus.R;
import app.ai.lab.bitaimplus.SupportClass.Adapter.MemberListAdapter;
import app.ai.lab.bitaimplus.SupportClass.Model.TournamentMember;
import app.ai.lab.bitaimplus.SupportClass.OverLay.FloatingButtonService;
import app.ai.lab.bitaimplus.SupportClass.Storage.ServerClock;
import app.ai.lab.bitaimplus.SupportClass.Storage.SessionStore;
import app.ai.lab.bitaimplus.SupportClass.Storage.TournamentPrefs;
import app.ai.lab.bitaimplus.SupportClass.Storage.TournamentStatusPoller;
import app.ai.lab.bitaimplus.SupportClass.Timer.ReverseCountdownView;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.firebase.Firestore.Core.FirestoreManager;
import com.hbb20.CountryCodePicker;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class TournamentActivity extends AppCompatActivity {

    /**
     * Built in onCreate after the first setupTournamentTimer call, so that first call skips its
     * refresh. It is started in onResume, stopped in onPause, and in onDestroy it is stopped and
     * its handler queue is cleared.
     */
    public TournamentStatusPoller statusPoller;

    public static final int ZERO_VALUE = 0;
    /**
     * Holds the profile photo URL as text while the join dialog is open. Choosing an avatar
     * replaces it with the avatar type, a colon and the index. Whatever it holds when the dialog
     * is submitted is saved under "photoUrl" in PremiumUserData.
     */
    public String photoUrl = null;
    /**
     * Bound anew each time the join dialog opens. The avatar selection callback draws into it, so
     * that callback only makes sense while this dialog is showing.
     */
    public ImageView avatarImage;

    /**
     * Created in onCreate and released in onDestroy. havePerm asks it to request the overlay
     * permission, and on a grant its callback starts a fresh TournamentActivity.
     */
    public OverlayPermissionHelper overlayHelper;

    /**
     * updatePlayButton shows exactly one of Join and Play; pastButton is shown or hidden by
     * updatePastButton.
     */
    public ImageView joinButton, playButton, pastButton;

    /**
     * Worked out by parseMembers from the members it is given each time.
     */
    public boolean alreadyJoined;

    /**
     * membersJoined counts every entry in the cached members JSON, approved or not.
     * membersRequired falls back to -1 when the preference is missing, which makes the slot-full
     * check in openJoinTournament true for any count.
     */
    public int membersJoined, membersRequired;
    /**
     * The user's own entry status from the cached JSON, or "" when signed out or absent. The code
     * compares it against "joined", "q1", "q2", "q3", "d", "r" and "w".
     */
    public String status;

    /**
     * When it equals a non-empty status, updatePlayButton, openJoinTournament and the start-up
     * dialog all treat the user as out of the tournament.
     */
    public String lastStatus;

    /**
     * Document id in the "Tournament" collection for the previous results. Both null and the
     * literal text "null" hide the Past button and block the dialog.
     */
    public String pastResultDocId;

    public ReverseCountdownView countdownView;

    public RecyclerView userListView;

    public ImageView emptyListView;

    /**
     * Set from elapsedRealtimeNanos at each setupTournamentTimer call and passed to every finish
     * listener and ended task that call creates, so each of them carries the setup it belongs to.
     */
    public long timerSetupStamp = 0L;

    /**
     * Read once from the "showDialog" intent extra in onCreate. It gates the qualified or
     * disqualified dialog at the end of renderTournamentFromCache.
     */
    public boolean showDialogOnStart;


    /**
     * Join click handler. The gates run in a fixed order: sign-in, overlay permission, schedule,
     * join window, the user's status, an existing join, othersAllowed, and free slots. Only input
     * that passes every gate reaches the details dialog. Each failed gate returns after a toast or
     * dialog.
     */
    public void openJoinTournament(View view) {
        if (!SessionStore.getInstance().isLoggedIn()){
            showNonPremiumDialog();
            return;
        }

        // havePerm has already fired the permission request when it returns false. On a grant the
        // helper's callback starts a new activity, so the user taps Join again there.
        if (!havePerm()) return;



        // Entries 0 and 1 are read below, so fewer than two entries cannot define a join window.
        if (MatchState.tournamentTiming == null || MatchState.tournamentTiming.size() < 2) {
            Toast.makeText(this, "Schedule unavailable", Toast.LENGTH_SHORT).show();
            return;
        }

        // Server-adjusted time, so the device clock does not move the window.
        long currentTime = ServerClock.nowMillis();
        // Entry 0 is when joining opens and entry 1 when it closes.
        long joinTime = MatchState.tournamentTiming.get(0);
        long joinEndTime = MatchState.tournamentTiming.get(1);
        long nextTournament = MatchState.nextTournamentMillis;

        Log.d("TournamentActivity", "openJoinTournament: " + currentTime + " joinTime:" + joinTime);

        // Both ends of the window are inclusive, because only now < joinTime and now > joinEndTime
        // reject. For example, joinTime 10:00:00 and now 9:58:00 gives a toast counting down the
        // remaining 120000 ms.
        if (currentTime < joinTime) {
            Log.d("TournamentActivity", "openJoinTournament:0 " + currentTime + " joinTime:" + joinTime);
            String timeNext = ReverseCountdownView.formatText(joinTime - currentTime, "", false);
            Toast.makeText(this, "Tournament starts in :" + timeNext, Toast.LENGTH_SHORT).show();
            return;
        }else if (currentTime>joinEndTime){
            Log.d("TournamentActivity", "openJoinTournament:1 " + currentTime + " joinTime:" + joinTime);
            String timeNext = ReverseCountdownView.formatText(nextTournament - currentTime, "", false);
            Toast.makeText(this, "Tournament starts in :" + timeNext, Toast.LENGTH_SHORT).show();
            return;
        }else if (status != null && !status.isEmpty() && lastStatus != null && !lastStatus.isEmpty() && !status.equalsIgnoreCase("joined") && (status.equalsIgnoreCase("d") || status.equalsIgnoreCase(lastStatus))) {
            Log.d("TournamentActivity", "openJoinTournament:2 " + currentTime + " joinTime:" + joinTime);
            String timeNext = ReverseCountdownView.formatText(nextTournament - currentTime, "", false);
            Toast.makeText(this, "Tournament starts in :" + timeNext , Toast.LENGTH_SHORT).show();
            return;
        } else if (alreadyJoined) {
            Toast.makeText(this, "Already Joined.", Toast.LENGTH_SHORT).show();
            return;
        } else if (!MatchState.othersAllowed) {
            Log.d("TournamentTimer", "openJoinTournament: others not allowed ");
            showSlotFullDialog();
            return;
        } else if (membersJoined >= membersRequired) {
            showSlotFullDialog();
            return;
        }

        showPremiumUserDialog();
    }

    /**
     * Returns false right after starting the permission request, so callers simply return and do
     * nothing else on that tap.
     */
    private boolean havePerm(){
        if (!OverlayPermissionHelper.hasPermission(this)){
            overlayHelper.requestPermission();
            return false;
        }
        return true;
    }

    public void onInfoTournament(View view) {
        showInfoDialog();
    }

    /**
     * Builds a plain info dialog. Both of its buttons only dismiss it.
     */
    private void showInfoDialog() {
        Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.tournament_dialog_info);

        Window window = dialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Copying the current attributes first keeps the window's other settings, so only width
        // and height are overridden.
        WindowManager.LayoutParams wlp = new WindowManager.LayoutParams();
        wlp.copyFrom(window.getAttributes());
        // 90 percent of the screen width; on a 1080-pixel-wide display that gives 972 pixels. The
        // same sizing is repeated in every dialog in this class.
        int width = (int) (getResources().getDisplayMetrics().widthPixels * 0.90);
        wlp.width = width;
        wlp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(wlp);

        Button btnAction = dialog.findViewById(R.id.btnInfoAction);
        btnAction.setOnClickListener(view -> {
            dialog.dismiss();
        });

        Button btnClose = dialog.findViewById(R.id.btnClose);
        btnClose.setOnClickListener(view -> {
            dialog.dismiss();
        });

        dialog.show();
    }


    /**
     * Play click handler. It maps the normalized status to a schedule anchor and shows a "starts
     * in" toast until that anchor is reached. After that it starts the overlay service. Only the
     * start anchor is checked here, so the grey Play image set by updatePlayButton does not block
     * this path.
     */
    public void openPlayButton(View view) {
        if (!havePerm()) return;

        if (MatchState.tournamentTiming == null || MatchState.tournamentTiming.isEmpty()) {
            Toast.makeText(this, "Schedule unavailable", Toast.LENGTH_SHORT).show();
            return;
        }

        // Trimmed and lower-cased with Locale.ROOT, so " Q1 " maps the same as "q1" whatever the
        // device locale.
        String status = this.status == null ? "" : this.status.trim().toLowerCase(java.util.Locale.ROOT);

        int timingIndex;
        String label;

        // “joined” corresponds to anchor timing[0]; q1→[1], q2→[2], q3→[3]
        if ("joined".equals(status)) {
            label = "Tournament starts in";
            timingIndex = 0;
        } else if ("q1".equals(status)) {
            label = "Qualifier match starts in";
            timingIndex = 1;
        } else if ("q2".equals(status)) {
            label = "Semi-Final match starts in";
            timingIndex = 2;
        } else if ("q3".equals(status)) {
            label = "Final match starts in";
            timingIndex = 3;
        } else {
            // other statuses don’t map to this button; show a generic message
            label = "Tournament starts in";
            timingIndex = 0; // fallback to the start anchor
        }

        // bounds check
        if (timingIndex < 0 || timingIndex >= MatchState.tournamentTiming.size()) {
            Toast.makeText(this, "Schedule unavailable", Toast.LENGTH_SHORT).show();
            return;
        }

        long currentServerTime = ServerClock.nowMillis();
        long joinTimeMillis = MatchState.tournamentTiming.get(timingIndex);

        Log.d("TournamentActivity", "openPlayButton: currentTime:" + currentServerTime + " joinTime:" + joinTimeMillis);

        // With anchor 12:00:00 and server time 11:59:30, the toast shows the label and the 30000
        // ms left.
        if (currentServerTime < joinTimeMillis) {
            String time = ReverseCountdownView.formatText(joinTimeMillis - currentServerTime, "", false);
            Toast.makeText(this, label + " : " + time, Toast.LENGTH_SHORT).show();
            return;
        }

        // stored user info
        SharedPreferences prefs = getSharedPreferences("PremiumUserData", MODE_PRIVATE);
        String name = prefs.getString("name", "");
        String userId = prefs.getString("email", "");
        String carromId = prefs.getString("carromId", "");
        String country = prefs.getString("country", "");
        String photoUrl = prefs.getString("photoUrl", "");

        // These details come from the join dialog's submit, so a user who joined before submitting
        // it gets no "msg" extra.
        Intent intent = new Intent(this, FloatingButtonService.class);
        intent.putExtra("email", SessionStore.getInstance().getCurrent().account.getEmail());
        // The message is attached only when both name and Carrom ID were saved. Otherwise the
        // service receives just the email and openDialog.
        if (name != null && !name.isEmpty() && carromId != null && !carromId.isEmpty()) {
            String msg = "Hello,\n\n Name: " + name + "\n\n Carrom ID: " + carromId;
            intent.putExtra("msg", msg);
        }
        intent.putExtra("openDialog", true);
        startService(intent);
    }


    public void openPastResult(View view) {
        // Firestore ids are strings, and the literal text "null" is treated the same as a missing
        // id.
        if (pastResultDocId == null || pastResultDocId.equalsIgnoreCase("null")) {
            Toast.makeText(this, "Past result not available.", Toast.LENGTH_SHORT).show();
            return;
        }
        showPastResultDialog();
    }

    /**
     * Uses the default back handling of the superclass to leave the screen.
     */
    public void onExitTournament(View view) {
        super.onBackPressed();
    }

    /**
     * Shown when no session is logged in. Buy opens StoreActivity, tagged with the source page,
     * and then closes the dialog.
     */
    private void showNonPremiumDialog() {
        Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.tournament_dialog_non_premium);

        Window window = dialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        WindowManager.LayoutParams wlp = new WindowManager.LayoutParams();
        wlp.copyFrom(window.getAttributes());
        int width = (int) (getResources().getDisplayMetrics().widthPixels * 0.90);
        wlp.width = width;
        wlp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(wlp);

        Button btnBuyPremium = dialog.findViewById(R.id.btnBuyPremium);
        btnBuyPremium.setOnClickListener(view -> {
            Intent intent = new Intent(TournamentActivity.this, StoreActivity.class);
            intent.putExtra("sourcePage", "Tournament Page");
            startActivity(intent);
            dialog.dismiss();
        });

        Button btnClose = dialog.findViewById(R.id.btnClose);
        btnClose.setOnClickListener(view -> {
            dialog.dismiss();
        });

        dialog.show();
    }

    /**
     * Collects name, Carrom ID and country, and lets the user swap the photo for an avatar. A
     * valid submit saves the details to PremiumUserData, which openPlayButton reads later, and
     * then sends the join request.
     */
    private void showPremiumUserDialog() {
        Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.tournament_dialog_premium_user);

        Window window = dialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        WindowManager.LayoutParams wlp = new WindowManager.LayoutParams();
        wlp.copyFrom(window.getAttributes());
        int width = (int) (getResources().getDisplayMetrics().widthPixels * 0.90);
        wlp.width = width;
        wlp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(wlp);

        avatarImage = dialog.findViewById(R.id.imgAvatar);
        Button changeCountry = dialog.findViewById(R.id.changeCountry);
        Button selectAvatar = dialog.findViewById(R.id.selectAvatar);
        EditText etName = dialog.findViewById(R.id.etName);
        EditText etCarromId = dialog.findViewById(R.id.etCarromId);
        CountryCodePicker etCountry = dialog.findViewById(R.id.etCountry);
        Button btnSubmit = dialog.findViewById(R.id.btnSubmit);

        // load Google profile photo
        photoUrl = String.valueOf(SessionStore.getInstance().getCurrent().account.getPhotoUrl());

        // fit() makes Picasso wait until the ImageView has been measured, then scales the image to
        // its size and crops it to the centre.
        Picasso.get()
                .load(photoUrl)
                .config(Bitmap.Config.ARGB_8888)
                .fit().centerCrop()
                .into(avatarImage);


        changeCountry.setOnClickListener(view -> etCountry.launchCountrySelectionDialog());
        selectAvatar.setOnClickListener(this::openDialogAvatarSelection);
        // All three fields must be non-empty after trimming, or only a toast is shown and the
        // dialog stays open.
        btnSubmit.setOnClickListener(view -> {
            String name = etName.getText().toString().trim();
            String carromId = etCarromId.getText().toString().trim();
            // Takes the picker's country name code, which the code trims nowhere and checks only
            // for being empty.
            String country = etCountry.getSelectedCountryNameCode();
            if (name.isEmpty() || carromId.isEmpty() || country.isEmpty()) {
                Toast.makeText(TournamentActivity.this, "Please fill required details.", Toast.LENGTH_SHORT).show();
                return;
            }
            // Play starts the overlay with these stored details.
            getSharedPreferences("PremiumUserData", MODE_PRIVATE).edit().putString("name", name)
                    .putString("email", SessionStore.getInstance().getCurrent().account.getEmail())
                    .putString("carromId", carromId).putString("country", country).putString("photoUrl", photoUrl).apply();
            dialog.dismiss();
            // Dismissing before sending closes the dialog before the overlay service takes over.
            sendJoinRequest(name, carromId);
        });

        Button btnClose = dialog.findViewById(R.id.btnClose);
        btnClose.setOnClickListener(view -> {
            dialog.dismiss();
        });

        dialog.show();
        // Set after show() so the window exists. It pans the dialog above the keyboard instead of
        // resizing it.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    }

    /**
     * The callback updates both the preview and photoUrl. An avatar type that matches neither
     * constant leaves the preview unchanged but still writes photoUrl, for example that type
     * followed by ":3" for index 3.
     */
    private void openDialogAvatarSelection(View view) {
        AvatarSelectionDialog dialog = new AvatarSelectionDialog(this, (avatarType, avatarIndex) -> {
            if (avatarType.equals(Constants.AVTAR_TYPE_NUMBER)) {
                avatarImage.setImageResource(Constants.AVTAR_NUMBER[avatarIndex]);
            } else if (avatarType.equals(Constants.AVTAR_TYPE_ICON)) {
                avatarImage.setImageResource(Constants.AVTAR_ICON[avatarIndex]);
            }
            photoUrl = avatarType + ":" + avatarIndex;
        });
        dialog.show();
    }

    /**
     * Same service hand-off as Play, but it always carries a join message built from the submitted
     * name and Carrom ID.
     */
    public final void sendJoinRequest(String name, String carromId) {
        String smsMessage = "Hello, I want to join your Bitaim tournament" + "\n\n Name: " + name + "\n\n Carrom ID: " + carromId;
        Intent intent = new Intent(this, FloatingButtonService.class);
        intent.putExtra("email", SessionStore.getInstance().getCurrent().account.getEmail());
        intent.putExtra("msg", smsMessage);
        intent.putExtra("openDialog", true);
        startService(intent);
    }

    /**
     * Loads past results straight from Firestore, not from the cache. Members keep the stored
     * array order, unlike parseMembers, which sorts by rank. The loading overlay stays up until
     * either callback hides it.
     */
    private void showPastResultDialog() {
        Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.tournament_dialog_past_result);

        Window window = dialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        WindowManager.LayoutParams wlp = new WindowManager.LayoutParams();
        wlp.copyFrom(window.getAttributes());
        int width = (int) (getResources().getDisplayMetrics().widthPixels * 0.90);
        wlp.width = width;
        wlp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(wlp);

        RecyclerView recyclerView = dialog.findViewById(R.id.recyclerPastResult);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        FrameLayout loadingOverlay = dialog.findViewById(R.id.loadingOverlay);
        loadingOverlay.setVisibility(View.VISIBLE);

        // Reads the document named by pastResultDocId from the "Tournament" collection. The first
        // callback gets the snapshot and the second gets the error.
        FirestoreManager.getInstance().readDocument(
                "Tournament", pastResultDocId, "/",
                documentSnapshot -> {
                    ArrayList<HashMap<String, Object>> groupsList =
                            (ArrayList<HashMap<String, Object>>) documentSnapshot.get("members");

                    ArrayList<TournamentMember> members = new ArrayList<>();
                    // Each array element is a map. carromId goes through String.valueOf so a
                    // numeric value still becomes text, and rank is cast to Long, the type
                    // Firestore uses for whole numbers.
                    for (HashMap<String, Object> memberData : groupsList) {
                        members.add(new TournamentMember(
                                (String) memberData.get("name"),
                                (String) memberData.get("email"),
                                String.valueOf(memberData.get("carromId")),
                                (String) memberData.get("country"),
                                (String) memberData.get("photo"),
                                (String) memberData.get("status"),
                                ((Long) memberData.get("rank")).intValue()
                        ));
                    }

                    MemberListAdapter memberListAdapter = new MemberListAdapter(members);
                    recyclerView.setAdapter(memberListAdapter);
                    loadingOverlay.setVisibility(View.GONE);
                },
                e -> {
                    // On failure the overlay is hidden and the list is left without an adapter.
                    loadingOverlay.setVisibility(View.GONE);
                }
        );

        Button btnClose = dialog.findViewById(R.id.btnClose);
        btnClose.setOnClickListener(view -> {
            dialog.dismiss();
        });

        dialog.show();
    }

    /**
     * Shown by renderTournamentFromCache when the status has moved on to a new stage. Both buttons
     * only dismiss it.
     */
    public void showQualifiedDialog() {
        Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.tournament_qualified_dialog);

        Window window = dialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        WindowManager.LayoutParams wlp = new WindowManager.LayoutParams();
        wlp.copyFrom(window.getAttributes());
        int width = (int) (getResources().getDisplayMetrics().widthPixels * 0.90);
        wlp.width = width;
        wlp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(wlp);

        Button btnClose = dialog.findViewById(R.id.gotItButton);
        btnClose.setOnClickListener(view -> {
            dialog.dismiss();
        });

        Button btnClose1 = dialog.findViewById(R.id.btnClose);
        btnClose1.setOnClickListener(view -> {
            dialog.dismiss();
        });

        dialog.show();
    }

    /**
     * Shown by renderTournamentFromCache for status "d", or when a non-empty status equals
     * lastStatus. Both buttons only dismiss it.
     */
    public void showDisqualifiedDialog() {
        Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.tournament_disqualified_dialog);

        Window window = dialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        WindowManager.LayoutParams wlp = new WindowManager.LayoutParams();
        wlp.copyFrom(window.getAttributes());
        int width = (int) (getResources().getDisplayMetrics().widthPixels * 0.90);
        wlp.width = width;
        wlp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(wlp);

        Button btnClose = dialog.findViewById(R.id.gotItButton);
        btnClose.setOnClickListener(view -> {
            dialog.dismiss();
        });

        Button btnClose1 = dialog.findViewById(R.id.btnClose);
        btnClose1.setOnClickListener(view -> {
            dialog.dismiss();
        });

        dialog.show();
    }

    @Override
    public void onDestroy() {
        // Releases the overlay helper created in onCreate.
        if (overlayHelper != null) {
            overlayHelper.release();
        }
        if (statusPoller != null) {
            statusPoller.stop();
            // Besides stopping, this clears every pending message on the poller's handler so
            // nothing queued runs after the activity is gone.
            statusPoller.handler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
    }

    /**
     * Views are bound before setupTournamentTimer because it writes to countdownView. The poller
     * is created afterwards, so the first timer setup skips its refresh. renderTournamentFromCache
     * then runs the setup again with the poller in place.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tournament);
        Log.d("FloatingButtonService", "onCreate: ");

        Intent it = getIntent();
        // A null intent or a missing extra both leave this false.
        showDialogOnStart = (it != null) && it.getBooleanExtra("showDialog", false);

        joinButton = findViewById(R.id.joinButton);

        playButton = findViewById(R.id.playButton);

        pastButton = findViewById(R.id.pastButton);

        countdownView = findViewById(R.id.reverseTimer);

        setupTournamentTimer(MatchState.tournamentStartMillis, MatchState.tournamentTiming, MatchState.nextTournamentMillis);

        userListView = findViewById(R.id.userListRecyclerView);

        emptyListView = findViewById(R.id.emptyListImage);

        userListView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));

        overlayHelper = new OverlayPermissionHelper(this, new OverlayPermissionHelper.PermissionCallback() {
            @Override
            public void onPermissionGranted() {
                Log.d("overLay__", "onPermissionGranted");
                // On a grant the screen is started again, so the user comes back to a fresh
                // instance.
                Intent intent = new Intent(TournamentActivity.this, TournamentActivity.class);
                startActivity(intent);
            }

            @Override
            public void onPermissionDenied() {
                Log.d("overLay__", "onPermissionDenied");
            }
        });
        // Sets the two images the helper was given for its permission prompt.
        overlayHelper
                .setOverlayImage1(R.drawable.overlay_img_1)
                .setOverlayImage2(R.drawable.overlay_img_2);

        // The listener receives this activity, so poll results can reach its methods.
        statusPoller = new TournamentStatusPoller(getApplicationContext(), new Storage_CallBack_Listener(this));
        statusPoller.setTournamentId(MatchState.pollEnabled, MatchState.tournamentId);
        // Renders from the cache right away, without waiting for the first poll.
        renderTournamentFromCache();
    }

    /**
     * Rebuilds the screen state from the TournamentPrefs cache in a fixed order: members, status
     * fields, timer, buttons, list, then the one-time status dialog. Any exception is logged
     * rather than thrown, which can leave the fields partly updated.
     */
    public final void renderTournamentFromCache() {
        try {
            TournamentPrefs p = TournamentPrefs.of(getApplicationContext());
            SharedPreferences sp = p.sp();

            String membersJson = sp.getString("members_list_json", null);
            JSONObject membersObj = null;
            if (membersJson != null && !membersJson.isEmpty()) {
                try {
                    // Malformed JSON is ignored, leaving membersObj null, which gives a count of 0
                    // and an empty list.
                    membersObj = new JSONObject(membersJson);
                } catch (JSONException ignored) {
                }
            }

            membersRequired = sp.getInt("members_required", -1);
            pastResultDocId = sp.getString("past_result_doc_id", null);

            int count = 0;
            if (membersObj != null) count = membersObj.length();
            // Counts keys before any filtering. For example, five entries with three approved give
            // membersJoined 5, while the list shows three.
            membersJoined = count;
            // Also sets alreadyJoined, so it must run before updatePlayButton below.
            List<TournamentMember> members = parseMembers(membersObj);

            // Reset first so a signed-out user or a missing entry ends up with "" rather than
            // stale values.
            status = "";
            lastStatus = "";
            GoogleSignInAccount acct = SessionStore.getInstance().getCurrent().account;
            if (acct != null) {
                String myEmail = acct.getEmail();
                if (membersObj != null) {
                    // Status is looked up by using the account email as the key, while
                    // parseMembers matches each entry's "email" field instead.
                    if (membersObj.has(myEmail)) {
                        JSONObject myData = membersObj.optJSONObject(myEmail);
                        if (myData != null) {
                            status = myData.optString("status", "");
                            lastStatus = myData.optString("lastStatus", "");
                        }
                    }
                }
            }

            // Rebuilds the countdown now that the poller exists, so this call also refreshes it.
            setupTournamentTimer(
                    MatchState.tournamentStartMillis,
                    MatchState.tournamentTiming,
                    MatchState.nextTournamentMillis
            );

            // Both depend on the fields set above: updatePlayButton on alreadyJoined and the
            // status fields, and updatePastButton on pastResultDocId.
            updatePlayButton();
            updatePastButton();

            userListView.setAdapter(new MemberListAdapter(members));
            if (members.isEmpty()) {
                userListView.setVisibility(View.GONE);
                emptyListView.setVisibility(View.VISIBLE);
            } else {
                userListView.setVisibility(View.VISIBLE);
                emptyListView.setVisibility(View.GONE);
            }

            // Remembers the last status pair for which a dialog was handled, so each pair is shown
            // at most once.
            SharedPreferences prefs = getSharedPreferences("TournamentStatusPrefs", MODE_PRIVATE);

            String currentStatus = this.status;
            String currentLastStatus = this.lastStatus;

            String lastShownStatus = prefs.getString("status", null);
            String lastShownLast = prefs.getString("lastStatus", null);

            // Compares without case. A saved pair of ("q1", "joined") against a current pair of
            // ("q1", "joined") skips the dialog, while ("q2", "q1") goes on.
            boolean alreadyShown =
                    lastShownStatus != null &&
                            lastShownLast != null &&
                            lastShownStatus.equalsIgnoreCase(currentStatus) &&
                            lastShownLast.equalsIgnoreCase(currentLastStatus);

            // Returning here skips only the dialog, since the whole screen has already been
            // updated above.
            if (alreadyShown) {
                Log.d("TournamentStatus", "Dialog already shown for same status. Skipping...");
                return;
            }

            // Show the dialog (only once per new status pair)
            if(showDialogOnStart){
                // Remember this status pair now that its dialog can show
                prefs.edit()
                        .putString("status", this.status)
                        .putString("lastStatus", this.lastStatus)
                        .putLong("timestamp", System.currentTimeMillis())
                        .apply();

                // "d" and a non-empty status equal to lastStatus both show the disqualified dialog.
                // "joined" and an empty status (no entry) show none, and any other change shows
                // the qualified dialog.
                if ("d".equalsIgnoreCase(this.status)) {
                    showDisqualifiedDialog();
                } else if (!status.isEmpty() && !"joined".equalsIgnoreCase(status)) {
                    if (status.equalsIgnoreCase(lastStatus)) {
                        showDisqualifiedDialog();
                    } else {
                        showQualifiedDialog();
                    }
                }
            }

        } catch (Throwable t) {
            // The tag is a single space, so this error appears under that tag in the log.
            Log.e(" ", "renderTournamentFromCache error", t);
        }
    }



    /**
     * Cancels any running countdown and stamps the new setup. It then picks one of three states
     * from the sorted, non-null anchors: before the first anchor it counts down to it, inside a
     * segment it counts to the segment's end, and from the last anchor on it runs the ended task.
     * The listeners receive the raw tournamentTiming list, not the sorted copy.
     */
    public final void setupTournamentTimer(Long tournamentStartDateMillis, ArrayList<Long> tournamentTiming, Long nextTournamentDateMillis) {
        Log.d("TournamentTimer",
                "setupTournamentTimer[STATIC+ENDS] args: " +
                        "tournamentStartDateMillis=" + tournamentStartDateMillis + ", " +
                        "tournamentTiming=" + tournamentTiming + ", " +
                        "nextTournamentDateMillis=" + nextTournamentDateMillis);

        // Asks the poller for fresh data each time the timer is set up; it is null only during the
        // first call from onCreate.
        if (statusPoller != null) statusPoller.refresh();

        cancelTimer("reconfigure(static+ends)");
        // Taken after cancelTimer, so every listener created below carries this setup's stamp.
        timerSetupStamp = SystemClock.elapsedRealtimeNanos();
        Log.d("TournamentTimer", "timerSetupStamp -> " + timerSetupStamp);

        // A missing start time or an empty schedule shows "Tournament Ended" with a -1 duration,
        // and no listener is set.
        if (tournamentStartDateMillis == null || tournamentTiming == null || tournamentTiming.isEmpty()) {
            Log.w("TournamentTimer", "[guard] Missing schedule data; marking ended.");
            countdownView.setPrefixText("Tournament Ended");
            countdownView.setDurationMillis(-1);
            return;
        }

        final long stamp = timerSetupStamp;

        // Normalize anchors (drop nulls, sort)
        ArrayList<Long> anchors = new ArrayList<>();
        // Nulls are dropped and the rest sorted, so anchors delivered out of order still form
        // ascending segments.
        for (Long t : tournamentTiming) if (t != null) anchors.add(t);
        java.util.Collections.sort(anchors);
        if (anchors.isEmpty()) {
            Log.w("TournamentTimer", "[guard] anchors empty; marking ended.");
            countdownView.setPrefixText("Tournament Ended");
            countdownView.setDurationMillis(-1);
            return;
        }

        // Built up front but run only in the two ended branches below.
        final Runnable markTournamentEnded = new TournamentTimerTask(this, nextTournamentDateMillis, stamp, tournamentTiming);

        // server-adjusted now
        long now = ServerClock.nowMillis();

        // Before first anchor → "starts in"
        if (now < anchors.get(0)) {
            // now is below the first anchor here, so the difference is positive and max only
            // guards against a negative value.
            long millis = Math.max(0, anchors.get(0) - now);
            // Cancelling again also detaches the old finish listener before the new one is
            // attached. The listener must be set before start().
            cancelTimer("before-first(starts-in)");
            countdownView.setPrefixText("Next tournament in");
            countdownView.setDurationMillis(millis);
            countdownView.setOnFinishListener(
                    new TimerFinishToNextListener(this, stamp, tournamentStartDateMillis, tournamentTiming, nextTournamentDateMillis)
            );
            countdownView.start();
            return;
        }

        // Find the current segment and show "<Label> ends in"
        for (int i = 0; i < anchors.size(); i++) {
            final long start = anchors.get(i);
            final long end = (i + 1 < anchors.size()) ? anchors.get(i + 1) : -1L;

            if (now >= start && (end == -1L || now < end)) {
                // end is -1 only for the last anchor; real times are positive.
                if (end > 0) {
                    long millis = Math.max(0, end - now);

                    int m = anchors.size();
                    String label;
                    if (i == 0) {
                        label = "Qualifier match";
                    } else {
                        // Index 0 of this array is never used because i == 0 is handled above. A
                        // segment needs an end, so "Final match" needs i = 3 and at least five
                        // anchors. With exactly four anchors the last labelled segment is
                        // "Semi-Final match".
                        String[] labels = new String[]{"Next tournament", "Qualifier match", "Semi-Final match", "Final match"};
                        // index 1=q1, 2=q2, 3=q3; falls back to "Tournament" past the label list or anchor count
                        label = (i >= 0 && i < Math.min(labels.length, m)) ? labels[i] : "Tournament";
                    }

                    cancelTimer("inside-segment(ends-in)");
                    countdownView.setPrefixText(label + " ends in");
                    countdownView.setDurationMillis(millis);
                    countdownView.setOnFinishListener(
                            new TimerFinishSegmentListener(this, stamp, tournamentStartDateMillis, tournamentTiming, nextTournamentDateMillis)
                    );
                    countdownView.start();
                } else {
                    // Last anchor has no end → tournament finished
                    markTournamentEnded.run();
                }
                return;
            }
        }

        // No segment matched → ended.
        markTournamentEnded.run();
    }


    /**
     * Half-open window from anchors[i] up to, but not including, anchors[j]. If j is past the end,
     * the window is open-ended from anchors[i]. An empty list, an i out of range, or a j at or
     * below i gives false. For anchors 100, 200, 300, 400: i 3 with j 4 is true from 400 on, and i
     * 1 with j 2 is true for 200 up to 299.
     */
    public final boolean isInTimeWindow(@NonNull ArrayList<Long> anchors, int i, int j) {
        if (anchors.isEmpty() || i < 0 || i >= anchors.size()) return false;
        long now = ServerClock.nowMillis();
        long start = anchors.get(i);
        if (j >= anchors.size())
            return now >= start;                  // open-ended to the end of schedule
        if (j <= i || j < 0)
            return false;
        long end = anchors.get(j);
        return now >= start && now < end;
    }

    /**
     * Sets alreadyJoined when an entry's email matches the signed-in account, before the approval
     * filter, and clears it otherwise. An unapproved request therefore still counts as joined but
     * is not listed. Null members give an empty list. Throws JSONException if a value is not a
     * JSON object.
     */
    public final List<TournamentMember> parseMembers(JSONObject members) throws JSONException {
        List<TournamentMember> list = new ArrayList<>();
        alreadyJoined = false;
        if (members == null) return list;
        Iterator<String> keys = members.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            JSONObject m = members.getJSONObject(key);
            String email = m.optString("email", "");
            // The account is read again for each entry; a null account never sets alreadyJoined.
            GoogleSignInAccount acct = SessionStore.getInstance().getCurrent().account;
            if (acct != null && email.equals(acct.getEmail())) {
                alreadyJoined = true;
            }
            // A missing "approved" flag reads as false, so that entry is left out of the list.
            if (!m.optBoolean("approved")) continue;
            // Missing text fields become "" and a missing rank becomes 0. After the ascending
            // sort, unranked members therefore come first, and the stable sort keeps ties in key
            // order.
            list.add(new TournamentMember(
                    m.optString("name", ""),
                    email,
                    m.optString("carromId", ""),
                    m.optString("country", ""),
                    m.optString("photo", ""),
                    m.optString("status", ""),
                    m.optInt("rank", 0)
            ));
        }
        // Sort by rank
        java.util.Collections.sort(list, (a, b) -> Integer.compare(a.rank, b.rank));
        return list;
    }

    /**
     * Works in two phases. First it chooses between Join and Play from the user's status and the
     * schedule. Then, if Play is shown, it picks the active image only while the user's own match
     * window is open. Anyone who has not joined always sees Join.
     */
    public final void updatePlayButton() {
        if (!alreadyJoined) {
            joinButton.setVisibility(View.VISIBLE);
            playButton.setVisibility(View.GONE);
            joinButton.setImageResource(R.drawable.tournament_join_button);
            return;
        }

        // Stays false unless a check below proves the user is still taking part.
        boolean participantPhaseOngoing = false;

        if (MatchState.tournamentTiming != null && !MatchState.tournamentTiming.isEmpty()) {
            // cleaned + sorted copy of anchors
            ArrayList<Long> anchors = new ArrayList<>();
            for (Long t : MatchState.tournamentTiming) if (t != null) anchors.add(t);
            if (!anchors.isEmpty()) {
                java.util.Collections.sort(anchors);

                long now = ServerClock.nowMillis();
                final String st = (status == null) ? "" : status.trim().toLowerCase(java.util.Locale.ROOT);
                final String ls = (lastStatus == null) ? "" : lastStatus.trim().toLowerCase(java.util.Locale.ROOT);

                // Guards: schedule over / disqualified / rejected / won
                final boolean scheduleOver = now > anchors.get(anchors.size() - 1);

                // A non-empty status equal to lastStatus, once the second anchor has passed,
                // counts as out. For example, "q1" and "q1" at or after anchors[1] shows Join
                // again.
                final boolean newlyDisqualified =
                        !st.isEmpty() && st.equals(ls) && anchors.size() > 1 && now >= anchors.get(1);

                final boolean isDisqualified = "d".equals(st);
                final boolean isRejected = "r".equals(st);
                final boolean isWon = "w".equals(st);

                // Any one guard being true leaves participantPhaseOngoing false, and so shows
                // Join.
                if (!scheduleOver && !newlyDisqualified && !isDisqualified && !isRejected && !isWon) {
                    switch (st) {
                        case "joined":
                            // Ongoing inside the first window [T0, T1)
                            if (anchors.size() > 1) {
                                long t0 = anchors.get(0), t1 = anchors.get(1);
                                participantPhaseOngoing = (now >= t0 && now < t1);
                            }
                            break;

                        case "q1":
                            // Ongoing until anchor[2] (or the last anchor on shorter schedules)
                            participantPhaseOngoing = !(anchors.size() > 2 ?
                                    (now >= anchors.get(2)) : (anchors.size() > 1 && now >= anchors.get(anchors.size() - 1)));
                            break;

                        case "q2":
                            // Ongoing until anchor[3] (or the last anchor on shorter schedules)
                            participantPhaseOngoing = !(anchors.size() > 3 ?
                                    (now >= anchors.get(3)) : (anchors.size() > 2 && now >= anchors.get(anchors.size() - 1)));
                            break;

                        case "q3":
                            // Ongoing until anchor[4] (or the last anchor on shorter schedules)
                            participantPhaseOngoing = !(anchors.size() > 4 ?
                                    (now >= anchors.get(4)) : (anchors.size() > 3 && now >= anchors.get(anchors.size() - 1)));
                            break;

                        default:
                            participantPhaseOngoing = false;
                    }
                }
            }
        }

        // Join comes back both for users out of the tournament and for users whose phase has not
        // started or has ended.
        if (!participantPhaseOngoing) {
            joinButton.setVisibility(View.VISIBLE);
            playButton.setVisibility(View.GONE);
            joinButton.setImageResource(R.drawable.tournament_join_button);
            return;
        }

        joinButton.setVisibility(View.GONE);
        playButton.setVisibility(View.VISIBLE);

        // Play is active only while the player's own match window is open
        boolean playWindowOpen = false;

        if (MatchState.tournamentTiming != null && !MatchState.tournamentTiming.isEmpty()) {
            ArrayList<Long> anchors = new ArrayList<>();
            for (Long t : MatchState.tournamentTiming) if (t != null) anchors.add(t);
            if (!anchors.isEmpty()) {
                java.util.Collections.sort(anchors);

                long now = ServerClock.nowMillis();
                final String st = (status == null) ? "" : status.trim().toLowerCase(java.util.Locale.ROOT);

                // Inclusive of the last anchor, unlike scheduleOver above, which needs now to be
                // strictly past it.
                if (now <= anchors.get(anchors.size() - 1)) {
                    switch (st) {
                        case "joined":
                            if (anchors.size() > 1) {
                                playWindowOpen = isInTimeWindow(anchors, 0, 1);
                            }
                            break;

                        case "q1":
                            if (anchors.size() > 2) {
                                playWindowOpen = isInTimeWindow(anchors, 1, 2);
                            }
                            break;

                        case "q2":
                            if (anchors.size() > 3) {
                                playWindowOpen = isInTimeWindow(anchors, 2, 3);
                            }
                            break;

                        case "q3":
                            if (anchors.size() > 3) {
                                // With exactly four anchors, j becomes 4, which equals the size,
                                // so the window is open from anchors[3] on. With five or more it
                                // is anchors[3] up to anchors[4].
                                playWindowOpen = isInTimeWindow(anchors, 3, anchors.size() <= 4 ? anchors.size() : 4);
                            }
                            break;

                        default:
                            break;
                    }
                }
            }
        }

        // Only the image changes; the button stays clickable either way.
        if (playWindowOpen) {
            playButton.setImageResource(R.drawable.play_button);   // clickable-looking asset
        } else {
            playButton.setImageResource(R.drawable.play_grey_button); // greyed asset
        }
    }

    public final void updatePastButton() {
        // Same test as openPastResult, so the button is shown exactly when that handler can open
        // the dialog.
        if (pastResultDocId == null || pastResultDocId.equalsIgnoreCase("null")) {
            pastButton.setVisibility(View.GONE);
        } else {
            pastButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Stops the countdown and redraws it at its full duration, or at -1 when unlimited, then
     * detaches the finish listener. If the first block throws, the method returns and the listener
     * is left attached.
     */
    public final void cancelTimer(String reason) {
        try {
            if (countdownView == null) return;
            Log.d("TournamentTimer", "[timer] cancel -> " + reason);
            if (countdownView.isUnlimited()) {
                countdownView.cancelTimer();
                countdownView.renderTime(-1);
            } else {
                countdownView.cancelTimer();
                // Resets the remaining time to the full duration so the view shows the starting
                // value rather than where it stopped.
                countdownView.remainingMillis = countdownView.durationMillis;
                countdownView.renderTime(countdownView.remainingMillis);
            }
        } catch (Throwable t) {
            Log.w("TournamentTimer", "[timer] cancel error", t);
            return;
        }
        try {
            // Detaching the listener here means a countdown that is replaced later cannot deliver
            // a finish to an old listener.
            countdownView.setOnFinishListener(null);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Shown when others are not allowed or the joined count has reached the required number. Both
     * buttons only dismiss it.
     */
    public final void showSlotFullDialog() {
        Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.tournament_dialog_slot_full);

        Window window = dialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        WindowManager.LayoutParams wlp = new WindowManager.LayoutParams();
        wlp.copyFrom(window.getAttributes());
        int width = (int) (getResources().getDisplayMetrics().widthPixels * 0.90);
        wlp.width = width;
        wlp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(wlp);

        Button btnGotIt = dialog.findViewById(R.id.btnSlotGot);
        btnGotIt.setOnClickListener(view -> dialog.dismiss());

        Button btnClose = dialog.findViewById(R.id.btnClose);
        btnClose.setOnClickListener(view -> dialog.dismiss());

        dialog.show();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stores the new intent so getIntent, including in the recreated activity, sees its extras
        // such as showDialog.
        setIntent(intent);
        if (intent.getBooleanExtra("forceReload", false)) {
            // recreate rebuilds the activity through onCreate, and the current poller is also
            // asked to refresh.
            recreate();              // full re-render
            statusPoller.refresh();
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // Polling runs only while the screen is in the foreground, paired with the stop in
        // onPause.
        if (statusPoller != null) statusPoller.start();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (statusPoller != null) statusPoller.stop();
    }
}
