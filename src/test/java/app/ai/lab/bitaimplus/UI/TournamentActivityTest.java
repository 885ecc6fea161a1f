/*
 * Robolectric tests drive TournamentActivity against the backend object from Await.backend(),
 * whose tournament JSON each test edits before the screen polls it. setUp resets the shared
 * singletons (session, server clock, MatchState schedule) so one test's schedule or sign-in does
 * not carry into the next. open() builds the activity and blocks until this screen's own poll has
 * written members_required into the tournament prefs cache. Tests then read the activity's
 * package-visible views and fields, click buttons, and inspect the latest dialog, toast, or
 * started activity or service through Robolectric shadows. After editing the backend, a test
 * pauses and resumes the controller and waits for the screen to reflect the new reply.
 */
package app.ai.lab.bitaimplus.UI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.ai.lab.bitaimplus.R;
import app.ai.lab.bitaimplus.SupportClass.OverLay.FloatingButtonService;
import app.ai.lab.bitaimplus.SupportClass.Storage.ServerClock;
import app.ai.lab.bitaimplus.SupportClass.Storage.SessionStore;
import app.ai.lab.bitaimplus.SupportClass.Storage.TournamentPrefs;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.squareup.picasso.PicassoProvider;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import standin.BackendStandIn;
import testsupport.Await;

@RunWith(RobolectricTestRunner.class)
public class TournamentActivityTest {
    /**
     * Its tournament JSON is the reply the screen's poll reads, so tests change the screen's data
     * by editing it.
     */
    private BackendStandIn backend;
    /**
     * Kept so tests can pause, resume or send new intents to the same activity instance.
     */
    private ActivityController<TournamentActivity> controller;

    @Before
    public void setUp() throws Exception {
        backend = Await.backend();
        // Registers Picasso's content provider under the app's authority so image loading can
        // initialize under Robolectric.
        Robolectric.setupContentProvider(PicassoProvider.class, "app.ai.lab.bitaimplus.com.squareup.picasso");
        // Overlay permission is granted by default; the join test revokes it for one step and
        // grants it back.
        ShadowSettings.setCanDrawOverlays(true);
        // A null account leaves the session logged out, so each test signs in explicitly when it
        // needs a member.
        SessionStore.getInstance().signIn(null);
        // The server clock starts at local time, so schedule offsets read as seconds from now
        // until a test moves it forward.
        ServerClock.sync(System.currentTimeMillis());
        // Both MatchState fields are static, so they are cleared here, letting each screen take
        // its schedule from its own poll.
        MatchState.tournamentTiming = new ArrayList<>();
        MatchState.tournamentStartMillis = null;
    }

    /** Moves the stand-in's schedule: anchors at these offsets from now, in seconds. */
    private void schedule(long... seconds) throws Exception {
        // Each offset becomes an absolute millisecond anchor, and the first anchor is also the
        // start. For example, schedule(-60, -30, 5, 60, 120) puts the start one minute ago and the
        // next boundary five seconds ahead.
        long now = System.currentTimeMillis();
        JSONArray timing = new JSONArray();
        for (long s : seconds) timing.put(now + s * 1000);
        backend.tournament.put("tournamentTiming", timing).put("tournamentStartMillis", now + seconds[0] * 1000);
    }

    /**
     * Returns the live JSON object inside the backend, so put calls on it change what the next
     * poll returns.
     */
    private JSONObject member(String email) throws Exception {
        return backend.tournament.getJSONObject("members").getJSONObject(email);
    }

    private void signIn(String email) {
        // The account is built directly with id "1" and display name "Player"; only the email
        // differs between tests.
        SessionStore.getInstance().signIn(new GoogleSignInAccount("1", email, "Player", null));
    }

    private TournamentActivity open(Intent intent) throws Exception {
        // Waits for this screen's own poll, which writes the cache: a late reply to the last test's
        // screen can set MatchState first.
        SharedPreferences cache = TournamentPrefs.of(RuntimeEnvironment.getApplication()).sp();
        // commit() is synchronous, so the key is gone before the activity is built, and the wait
        // below can only end once this screen's poll writes it again.
        cache.edit().remove("members_required").commit();
        controller = Robolectric.buildActivity(TournamentActivity.class, intent).setup();
        Await.until(() -> cache.contains("members_required"));
        return controller.get();
    }

    /**
     * Uses the package manager's launch intent, so the screen opens the way the launcher opens it,
     * with no extras.
     */
    private TournamentActivity open() throws Exception {
        return open(RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("app.ai.lab.bitaimplus"));
    }

    /**
     * Reads back the resource id the drawable was created from, so tests can compare it with
     * R.drawable constants.
     */
    private static int image(ImageView view) {
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    /**
     * Assumes each dialog puts its title TextView as the first child of the same container that
     * holds btnClose.
     */
    private static String dialogTitle() {
        View close = ShadowDialog.getLatestDialog().findViewById(R.id.btnClose);
        return ((TextView) ((ViewGroup) close.getParent()).getChildAt(0)).getText().toString();
    }

    @Test
    public void launcherShowsTheScheduleAndRankedMembersAfterThePoll() throws Exception {
        // A tournament that nobody has joined yet sends no members.
        JSONObject members = (JSONObject) backend.tournament.remove("members");
        // With no members sent, the empty view shows while the past-results button stays visible.
        TournamentActivity activity = open();
        assertTrue(activity.countdownView.getText().toString().startsWith("Qualifier match ends in: "));
        assertEquals(View.VISIBLE, activity.emptyListView.getVisibility());
        assertEquals(View.VISIBLE, activity.pastButton.getVisibility());

        // Putting back the removed members and resuming makes the screen poll again; the backend
        // sends two members, so the adapter holds two items.
        backend.tournament.put("members", members);
        controller.pause().resume();
        Await.until(() -> activity.userListView.getVisibility() == View.VISIBLE);
        assertEquals(2, activity.userListView.getAdapter().getItemCount());
        // Parses the members JSON the poll cached in prefs and checks which member parseMembers
        // places first.
        assertEquals("ravi@example.com", activity.parseMembers(new JSONObject(activity.getApplicationContext()
                .getSharedPreferences("TournamentPrefs", 0).getString("members_list_json", "{}"))).get(0).email);
        assertEquals(View.GONE, activity.emptyListView.getVisibility());
        assertEquals(View.VISIBLE, activity.joinButton.getVisibility());
        assertEquals(View.VISIBLE, activity.pastButton.getVisibility());

        // An empty member map, together with the string "null" as the past document id, hides the
        // past-results button.
        backend.tournament.put("members", new JSONObject()).put("pastResultDocId", "null");
        MatchState.tournamentStartMillis = null;
        controller.pause().resume();
        Await.until(() -> activity.emptyListView.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, activity.pastButton.getVisibility());
        // With no past document, opening past results only shows a toast.
        activity.openPastResult(null);
        assertEquals("Past result not available.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void countdownRollsThroughTheSegmentsAndEnds() throws Exception {
        schedule(-60, -30, 5, 60, 120);
        TournamentActivity activity = open();
        // The next anchor is five seconds ahead, so the qualifier label reads 5s or 4s depending
        // on how long the poll took.
        assertTrue(activity.countdownView.getText().toString().matches("Qualifier match ends in: [45]s"));
        // Moving the server clock and the looper six seconds past the +5 anchor starts the next
        // segment, whose end at +60 is about 54 seconds away.
        ServerClock.sync(System.currentTimeMillis() + 6_000);
        shadowOf(Looper.getMainLooper()).idleFor(6, TimeUnit.SECONDS);
        assertTrue(activity.countdownView.getText().toString().startsWith("Semi-Final match ends in: 5"));

        // Two hundred seconds ahead is past every anchor, so the label switches to the next
        // tournament, counted in days.
        ServerClock.sync(System.currentTimeMillis() + 200_000);
        shadowOf(Looper.getMainLooper()).idleFor(60, TimeUnit.SECONDS);
        assertTrue(activity.countdownView.getText().toString().startsWith("Next tournament in: 6d"));

        // Calling setupTournamentTimer directly with a third argument of 0 gives the fixed
        // "Tournament Ended" text instead of a countdown.
        activity.setupTournamentTimer(MatchState.tournamentStartMillis, MatchState.tournamentTiming, 0L);
        assertEquals("Tournament Ended", activity.countdownView.getText().toString());
    }

    @Test
    public void joinNeedsPremiumAndTheOverlayPermission() throws Exception {
        TournamentActivity activity = open();
        // Logged out, Join shows a premium dialog whose buy button starts StoreActivity tagged
        // with the source page.
        activity.joinButton.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnBuyPremium).performClick();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(StoreActivity.class.getName(), store.getComponent().getClassName());
        assertEquals("Tournament Page", store.getStringExtra("sourcePage"));
        StoreActivity storeActivity = Robolectric.buildActivity(StoreActivity.class, store).setup().get();
        // Billing is unavailable under Robolectric, so the purchase fails and the session stays
        // logged out.
        storeActivity.findViewById(R.id.btnBuy).performClick();
        assertEquals("Payment not completed: billing is unavailable",
                ((TextView) storeActivity.findViewById(R.id.storeStatus)).getText().toString());
        assertFalse(SessionStore.getInstance().isLoggedIn());

        signIn("new@example.com");
        // Signed in but without overlay permission, Join opens the overlay helper dialog, whose
        // positive button starts the overlay permission settings screen.
        ShadowSettings.setCanDrawOverlays(false);
        activity.joinButton.performClick();
        activity.overlayHelper.dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(activity).getNextStartedActivity().getAction());
        // Once permission is granted, resuming the screen starts TournamentActivity again.
        ShadowSettings.setCanDrawOverlays(true);
        controller.pause().resume();
        assertEquals(TournamentActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void joinRefusesOutsideTheWindowWhenJoinedOrFull() throws Exception {
        signIn("ana@example.com");
        schedule(30, 60, 90, 120);
        TournamentActivity activity = open();
        // An empty schedule is refused first, before any join window or membership check.
        MatchState.tournamentTiming = new ArrayList<>();
        activity.openJoinTournament(null);
        assertEquals("Schedule unavailable", ShadowToast.getTextOfLatestToast());
        // All anchors are in the future, so Join reports the time until the start.
        MatchState.tournamentTiming = backendTiming();
        activity.openJoinTournament(null);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Tournament starts in :"));
        // Both of the first two anchors are now past, so Join is refused with the same starts-in
        // toast; the toast is reset first so the assertion sees a fresh one.
        schedule(-60, -30, 90, 120);
        MatchState.tournamentTiming = backendTiming();
        ShadowToast.reset();
        activity.openJoinTournament(null);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Tournament starts in :"));

        // Now is between the first and second anchors, and the signed-in account is already a
        // member, so Join stops at "Already Joined.".
        schedule(-60, 30, 90, 120);
        MatchState.tournamentTiming = backendTiming();
        activity.openJoinTournament(null);
        assertEquals("Already Joined.", ShadowToast.getTextOfLatestToast());

        // The next tournament comes in with nobody in it yet: Join goes past "Already Joined.".
        JSONObject members = (JSONObject) backend.tournament.remove("members");
        controller.pause().resume();
        // Waits until the poll reports zero joined members, so the membership check no longer
        // applies.
        Await.until(() -> activity.membersJoined == 0);
        // With othersAllowed false, Join shows the slots-full dialog even though nobody has
        // joined.
        MatchState.othersAllowed = false;
        activity.openJoinTournament(null);
        assertEquals("Slots full", dialogTitle());
        ShadowDialog.getLatestDialog().dismiss();
        MatchState.othersAllowed = true;
        // Members are back with membersRequired 3; alreadyJoined is forced false so Join skips the
        // membership check, and it still shows the slots-full dialog.
        backend.tournament.put("members", members).put("membersRequired", 3);
        controller.pause().resume();
        Await.until(() -> activity.membersRequired == 3);
        activity.alreadyJoined = false;
        activity.openJoinTournament(null);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Slots full", dialogTitle());
    }

    /**
     * Copies the backend's anchors into the list form MatchState.tournamentTiming holds, so the
     * activity and backend agree.
     */
    private ArrayList<Long> backendTiming() throws Exception {
        ArrayList<Long> anchors = new ArrayList<>();
        JSONArray timing = backend.tournament.getJSONArray("tournamentTiming");
        for (int i = 0; i < timing.length(); i++) anchors.add(timing.getLong(i));
        return anchors;
    }

    @Test
    public void joinDetailsStartTheOverlayWithTheJoinMessage() throws Exception {
        signIn("new@example.com");
        TournamentActivity activity = open();
        activity.joinButton.performClick();
        Dialog details = ShadowDialog.getLatestDialog();
        // Submitting the empty details form only shows a toast.
        details.findViewById(R.id.btnSubmit).performClick();
        assertEquals("Please fill required details.", ShadowToast.getTextOfLatestToast());

        details.findViewById(R.id.selectAvatar).performClick();
        Dialog avatars = ShadowDialog.getLatestDialog();
        ((ViewGroup) ((ViewGroup) ((ViewGroup) avatars.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1)).getChildAt(2).performClick();
        assertEquals(R.drawable.avatar_icon_3, image(activity.avatarImage));
        assertEquals("icon:2", activity.photoUrl);

        ((EditText) details.findViewById(R.id.etName)).setText("Neo");
        ((EditText) details.findViewById(R.id.etCarromId)).setText("999");
        // A filled form saves the Carrom ID in PremiumUserData prefs and starts
        // FloatingButtonService with the email, the join message built from the fields, and
        // openDialog set.
        details.findViewById(R.id.btnSubmit).performClick();
        assertEquals("999", activity.getSharedPreferences("PremiumUserData", 0).getString("carromId", null));
        Intent service = shadowOf(activity).getNextStartedService();
        assertEquals(FloatingButtonService.class.getName(), service.getComponent().getClassName());
        assertEquals("new@example.com", service.getStringExtra("email"));
        assertEquals("Hello, I want to join your Bitaim tournament\n\n Name: Neo\n\n Carrom ID: 999", service.getStringExtra("msg"));
        assertTrue(service.getBooleanExtra("openDialog", false));
    }

    @Test
    public void playWaitsForThePhaseThenStartsTheOverlay() throws Exception {
        signIn("ana@example.com");
        // Status q1 before its phase shows a grey play button, and clicking it only shows the time
        // until the qualifier starts.
        member("ana@example.com").put("status", "q1");
        TournamentActivity activity = open();
        assertEquals(View.VISIBLE, activity.playButton.getVisibility());
        assertEquals(R.drawable.play_grey_button, image(activity.playButton));
        activity.playButton.performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Qualifier match starts in : "));

        // After the poll reports the status joined, the button turns active.
        member("ana@example.com").put("status", "joined");
        MatchState.tournamentStartMillis = null;
        controller.pause().resume();
        Await.until(() -> "joined".equals(activity.status));
        assertEquals(R.drawable.play_button, image(activity.playButton));
        activity.getSharedPreferences("PremiumUserData", 0).edit().putString("name", "Ana").putString("carromId", "40211").apply();
        // Clicking the active button starts the service with a greeting built from the name and
        // Carrom ID saved in PremiumUserData, without the join sentence.
        activity.playButton.performClick();
        Intent service = shadowOf(activity).getNextStartedService();
        assertEquals("Hello,\n\n Name: Ana\n\n Carrom ID: 40211", service.getStringExtra("msg"));
    }

    @Test
    public void pastResultListsTheDocumentsMembers() throws Exception {
        TournamentActivity activity = open();
        activity.pastButton.performClick();
        RecyclerView list = ShadowDialog.getLatestDialog().findViewById(R.id.recyclerPastResult);
        // The past-result list fills after an asynchronous read, so the test waits for the
        // adapter; the loading overlay is hidden by then.
        Await.until(() -> list.getAdapter() != null);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.loadingOverlay).getVisibility());
    }

    @Test
    public void infoDialogAndExit() throws Exception {
        TournamentActivity activity = open();
        activity.onInfoTournament(null);
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("How it works", dialogTitle());
        // The info action button dismisses the dialog, and exit finishes the activity.
        info.findViewById(R.id.btnInfoAction).performClick();
        assertFalse(info.isShowing());
        activity.onExitTournament(null);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void statusDialogShowsOncePerStatusPair() throws Exception {
        // The member's status pair is q1 after joined, which maps to the "Qualified!" dialog.
        member("ana@example.com").put("status", "q1").put("lastStatus", "joined");
        Intent start = new Intent(RuntimeEnvironment.getApplication(), TournamentActivity.class).putExtra("showDialog", true);
        // Not signed in: no entry, so no status dialog.
        open(start);
        assertNull(ShadowDialog.getLatestDialog());

        signIn("ana@example.com");
        // Opened without showDialog: nothing shows, and the pair is still to be shown.
        open();
        assertNull(ShadowDialog.getLatestDialog());
        // The first open with showDialog shows the dialog; the next open with the same pair shows
        // none, so the latest dialog is still the earlier one.
        open(start);
        assertEquals("Qualified!", dialogTitle());
        Dialog shown = ShadowDialog.getLatestDialog();
        open(start);
        assertEquals(shown, ShadowDialog.getLatestDialog());

        // A new status of d makes a new pair, which shows the out-of-tournament dialog.
        member("ana@example.com").put("status", "d");
        open(start);
        assertEquals("Out of the tournament", dialogTitle());
    }

    @Test
    public void forceReloadRendersAgain() throws Exception {
        TournamentActivity activity = open();
        // A new intent without forceReload keeps the same activity instance.
        controller.newIntent(new Intent(activity, TournamentActivity.class));
        assertEquals(activity, controller.get());
        backend.tournament.put("members", new JSONObject());
        MatchState.tournamentStartMillis = null;
        // With forceReload the screen renders again: the start millis is set again, the empty list
        // shows for the emptied members, and a status poller exists.
        controller.newIntent(new Intent(activity, TournamentActivity.class).putExtra("forceReload", true));
        Await.until(() -> MatchState.tournamentStartMillis != null);
        TournamentActivity reloaded = controller.get();
        Await.until(() -> reloaded.emptyListView.getVisibility() == View.VISIBLE);
        assertNotNull(reloaded.statusPoller);
    }
}
