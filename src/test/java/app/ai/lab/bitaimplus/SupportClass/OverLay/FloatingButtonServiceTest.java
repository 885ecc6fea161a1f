/*
 * Robolectric tests for FloatingButtonService, started with email, message and openDialog extras.
 * setUp installs a reflective WebView provider, clears a file-provider cache, then creates and
 * starts the service; the tests inspect its static instance and its panel view. They check that
 * starting adds two overlay windows and loads the support page with the email URL-encoded. They
 * check that the page's file chooser goes through OverlayFileChooserActivity and answers its
 * callback once. They check that the picker button shares the picked videos, falls back to a
 * second package, and ends in a failure toast.
 */
package app.ai.lab.bitaimplus.SupportClass.OverLay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.TextView;

import app.ai.lab.bitaimplus.R;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import testsupport.Await;

@RunWith(RobolectricTestRunner.class)
public class FloatingButtonServiceTest {
    private Application app;
    /**
     * Kept so that both a test and tearDown can destroy the same service instance.
     */
    private ServiceController<FloatingButtonService> controller;
    private FloatingButtonService service;

    /**
     * Does the host's part that Robolectric lacks: a WebView provider whose file-chooser result
     * parsing gives the picked URIs for RESULT_OK and null otherwise.
     */
    static void installWebViewProvider() throws Exception {
        ClassLoader loader = WebView.class.getClassLoader();
        Object statics = Proxy.newProxyInstance(loader, new Class<?>[]{Class.forName("android.webkit.WebViewFactoryProvider$Statics")},
                (proxy, method, args) -> {
                    // The method name is tested first so that the int cast of args[0] only runs
                    // for parseFileChooserResult.
                    if (!method.getName().equals("parseFileChooserResult") || (int) args[0] != Activity.RESULT_OK || args[1] == null) return null;
                    Uri data = ((Intent) args[1]).getData();
                    return data == null ? null : new Uri[]{data};
                });
        // This outer proxy returns the statics proxy from getStatics and null from every other
        // method.
        Object provider = Proxy.newProxyInstance(loader, new Class<?>[]{Class.forName("android.webkit.WebViewFactoryProvider")},
                (proxy, method, args) -> method.getName().equals("getStatics") ? statics : null);
        // Writing the static sProviderInstance field makes WebViewFactory hand out this proxy;
        // setAccessible lets the reflective write reach the field whatever its access modifier.
        Field instance = Class.forName("android.webkit.WebViewFactory").getDeclaredField("sProviderInstance");
        instance.setAccessible(true);
        instance.set(null, provider);
    }

    @Before
    public void setUp() throws Exception {
        // This runs first, so the provider is in place before the service and its WebView are
        // built.
        installWebViewProvider();
        Await.clearFileProviderCache();
        app = RuntimeEnvironment.getApplication();
        Intent start = new Intent(app, FloatingButtonService.class)
                .putExtra("email", "me@example.com").putExtra("msg", "Hello, I want to join").putExtra("openDialog", true);
        // create is called before startCommand, following the service lifecycle order; the extras
        // reach the service through this start command, with flags 0 and start id 1.
        controller = Robolectric.buildService(FloatingButtonService.class, start).create().startCommand(0, 1);
        service = controller.get();
    }

    @After
    public void tearDown() {
        // The startup test destroys the service and clears the instance itself, so a second
        // destroy is skipped here.
        if (FloatingButtonService.instance != null) controller.destroy();
    }

    @Test
    public void startShowsTheOverlayAndItsPanelWithTheMessage() {
        assertEquals(service, FloatingButtonService.instance);
        WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        // The two views are the overlay and the panel, which opens because openDialog was true.
        assertEquals(2, ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews().size());
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                ((WindowManager.LayoutParams) service.panel.getLayoutParams()).type);
        assertEquals("Hello, I want to join", ((TextView) service.panel.findViewById(R.id.overlay_message)).getText().toString());
        WebView web = service.panel.findViewById(R.id.overlay_web);
        // The '@' in the email extra appears percent-encoded as %40 in the query string.
        assertEquals("https://backend.example/tournament/support?email=me%40example.com", shadowOf(web).getLastLoadedUrl());

        // Destroying the service must clear the static instance and remove every window it added.
        controller.destroy();
        assertNull(FloatingButtonService.instance);
        assertTrue(((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews().isEmpty());
    }

    /**
     * Calls the page's onShowFileChooser as the web content would, passing answers::add as the
     * value callback, so the list counts each answer delivered. The params ask for multiple files
     * of any type, and createIntent returns a GET_CONTENT intent.
     */
    private List<Uri[]> askForFiles() {
        List<Uri[]> answers = new ArrayList<>();
        WebView web = service.panel.findViewById(R.id.overlay_web);
        shadowOf(web).getWebChromeClient().onShowFileChooser(web, answers::add, new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN_MULTIPLE; }
            @Override public String[] getAcceptTypes() { return new String[]{"*/*"}; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"); }
        });
        return answers;
    }

    @Test
    public void pageFileChooserGetsThePickedFilesOnce() {
        List<Uri[]> answers = askForFiles();
        // The service forwards the page's chooser intent to OverlayFileChooserActivity in the
        // chooser_intent extra.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(OverlayFileChooserActivity.class.getName(), started.getComponent().getClassName());
        Intent chooser = started.getParcelableExtra("chooser_intent");
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.getAction());

        // During setup the activity starts the chooser for a result, which the next line fetches
        // and answers.
        OverlayFileChooserActivity activity = Robolectric.buildActivity(OverlayFileChooserActivity.class, started).setup().get();
        Intent picked = new Intent().setData(Uri.parse("content://docs/1"));
        // A RESULT_OK reply is parsed by the proxied parseFileChooserResult into a one-URI array
        // for the page callback.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, picked);
        assertEquals(1, answers.size());
        assertEquals(Uri.parse("content://docs/1"), answers.get(0)[0]);
        // Once answered, the service clears its stored callback and the helper activity finishes.
        assertNull(service.filePathCallback);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void cancelledOrUnstartableChooserAnswersNull() {
        List<Uri[]> answers = askForFiles();
        Intent started = shadowOf(app).getNextStartedActivity();
        OverlayFileChooserActivity activity = Robolectric.buildActivity(OverlayFileChooserActivity.class, started).setup().get();
        // A cancelled reply reaches the proxy with RESULT_CANCELED and a null intent, so the page
        // gets null once.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals(1, answers.size());
        assertNull(answers.get(0));

        answers = askForFiles();
        // With activity checking on, the chooser intent has no resolving activity, so starting it
        // fails inside the helper activity; the page must still get exactly one null answer.
        shadowOf(app).checkActivities(true);
        Robolectric.buildActivity(OverlayFileChooserActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        assertEquals(1, answers.size());
        assertNull(answers.get(0));
    }

    private Uri video(String name) throws Exception {
        File file = new File(app.getFilesDir(), name);
        Files.write(file.toPath(), name.getBytes());
        return Uri.fromFile(file);
    }

    /**
     * When true, pickVideos switches on activity checking just before the picked result arrives,
     * so a share intent without a matching activity fails.
     */
    private boolean checkShareTargets;

    private Intent pickVideos(Uri... uris) {
        // Checking is turned off first, so the picker launch succeeds without a registered
        // activity and no earlier setting carries over.
        shadowOf(app).checkActivities(false);
        service.panel.findViewById(R.id.overlay_whatsapp).performClick();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals("+910000000000", started.getStringExtra("phone"));
        OverlayWhatsAppPickerActivity picker = Robolectric.buildActivity(OverlayWhatsAppPickerActivity.class, started).setup().get();
        Intent data = new Intent();
        // One URI goes in the intent data. Several go as ClipData, with the first as the raw URI
        // and the rest added as items; three URIs therefore give a clip of three items.
        if (uris.length == 1) {
            data.setData(uris[0]);
        } else {
            ClipData clip = ClipData.newRawUri("videos", uris[0]);
            for (int i = 1; i < uris.length; i++) clip.addItem(new ClipData.Item(uris[i]));
            data.setClipData(clip);
        }
        Intent chooser = shadowOf(picker).getNextStartedActivityForResult().intent;
        if (checkShareTargets) shadowOf(app).checkActivities(true);
        shadowOf(picker).receiveResult(chooser, Activity.RESULT_OK, data);
        Intent shared = shadowOf(app).getNextStartedActivity();
        while (shared != null && Intent.ACTION_CHOOSER.equals(shared.getAction())) shared = shadowOf(app).getNextStartedActivity();
        return shared;
    }

    @Test
    public void sharesPickedVideosToWhatsApp() throws Exception {
        // Three URIs are picked but the missing file is dropped, leaving two shared items whose
        // URIs are rewritten to the content scheme.
        Intent multi = pickVideos(video("a.mp4"), video("b.mp4"), Uri.parse("file:///missing.mp4"));
        assertEquals(Intent.ACTION_SEND_MULTIPLE, multi.getAction());
        assertEquals("com.whatsapp", multi.getPackage());
        // The jid is the phone extra's digits without the leading plus, followed by a fixed
        // suffix.
        assertEquals("910000000000@s.whatsapp.net", multi.getStringExtra("jid"));
        assertEquals(2, multi.getClipData().getItemCount());
        assertEquals("content", multi.getClipData().getItemAt(1).getUri().getScheme());

        Intent single = pickVideos(video("c.mp4"));
        assertEquals(Intent.ACTION_SEND, single.getAction());
        // A single video is sent in EXTRA_STREAM as a URI under the app's provider authority.
        assertEquals("app.ai.lab.bitaimplus.provider", ((Uri) single.getParcelableExtra(Intent.EXTRA_STREAM)).getAuthority());
    }

    @Test
    public void fallsBackToWhatsAppBusinessThenFails() throws Exception {
        checkShareTargets = true;
        ComponentName business = new ComponentName("com.whatsapp.w4b", "com.whatsapp.w4b.Share");
        // Only the second package gets an activity, with a filter for ACTION_SEND on any type.
        // With checking on, the first package's send has no target, so the share falls back to
        // com.whatsapp.w4b; the latest toast is used as the failure message.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(business);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("*/*");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(business, filter);
        Intent shared = pickVideos(video("d.mp4"));
        assertEquals(ShadowToast.getTextOfLatestToast(), "com.whatsapp.w4b", shared.getPackage());

        // With that activity removed, neither package resolves, so nothing is shared and a failure
        // toast is shown.
        shadowOf(app.getPackageManager()).removeActivity(business);
        assertNull(pickVideos(video("e.mp4")));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Failed to share: "));
    }
}
