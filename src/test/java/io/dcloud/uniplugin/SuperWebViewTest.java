/*
 * Checks the component's visible behaviour under Robolectric, starting from a fresh activity and
 * component for each test. Tests reach the component only as the host and `WebView` would: by
 * annotated attributes and methods, through the `WebViewClient` and `WebChromeClient` it
 * installed, and through `onActivityResult` with request code 3. `received` collects, in order,
 * every Uri array the chooser callback is given. This lets a test check both what the page got and
 * how many answers were sent. Camera permission is granted before the chooser opens, except where
 * a test checks the path without it.
 */
package io.dcloud.uniplugin;

import static io.dcloud.uniplugin.HostExample.callMethod;
import static io.dcloud.uniplugin.HostExample.nextStarted;
import static io.dcloud.uniplugin.HostExample.setAttribute;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboWebSettings;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SuperWebViewTest {

    /**
     * The tests treat this value as a marked user agent; the one set in
     * `anUnmarkedUserAgentLeavesTheEarlierOneAndAsksForNothing` differs only at its end and is
     * treated as unmarked.
     */
    private static final String UA = "Mozilla/5.0 authChannel=AC07";

    private Activity activity;
    private ShadowActivity screen;
    private SuperWebView component;
    private WebView webView;
    /**
     * JUnit makes a new test instance per method, so this list starts empty in every test.
     */
    private final List<Uri[]> received = new ArrayList<>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        screen = shadowOf(activity);
        component = HostExample.load(activity);
        webView = component.getHostView();
    }

    private void allowCamera() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    private boolean openChooser() {
        // A true result means the component took the callback. The params are null, and each
        // answer is appended to `received`.
        return shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, received::add, null);
    }

    @Test
    public void makesTheWebView() {
        // The cast works because Robolectric backs `WebSettings` with `RoboWebSettings`, which
        // keeps the app cache settings readable.
        RoboWebSettings settings = (RoboWebSettings) webView.getSettings();
        assertTrue(settings.getJavaScriptEnabled());
        assertTrue(settings.getDomStorageEnabled());
        assertTrue(settings.getAllowFileAccess());
        assertTrue(settings.getAppCacheEnabled());
        // 8 * 1024 * 1024 is 8388608 bytes, or 8 MiB.
        assertEquals(8 * 1024 * 1024, settings.getAppCacheMaxSize());
        assertEquals(activity.getCacheDir().getAbsolutePath(), settings.getAppCachePath());
        assertNotNull(shadowOf(webView).getWebChromeClient());
        assertNotNull(shadowOf(webView).getWebViewClient());
    }

    @Test
    public void loadsTheSrcAttribute() throws Exception {
        setAttribute(component, "src", "https://example.com/page");
        callMethod(component, "load");
        assertEquals("https://example.com/page", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void appliesAMarkedUserAgentOnLoadAndAsksForTheCamera() throws Exception {
        setAttribute(component, "ua", UA);
        setAttribute(component, "src", "https://example.com/page");
        callMethod(component, "load");
        assertEquals(UA, webView.getSettings().getUserAgentString());
        // The camera request is expected during `load` when the user agent is marked, not when the
        // attribute is set.
        assertArrayEquals(new String[] {Manifest.permission.CAMERA},
                screen.getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void anUnmarkedUserAgentLeavesTheEarlierOneAndAsksForNothing() throws Exception {
        // The default user agent is captured first; an unmarked value must leave it as it was and
        // request no permission.
        String before = webView.getSettings().getUserAgentString();
        setAttribute(component, "ua", "Mozilla/5.0 authChannel=AC08");
        callMethod(component, "load");
        assertEquals(before, webView.getSettings().getUserAgentString());
        assertNull(screen.getLastRequestedPermission());
    }

    @Test
    public void keepsLinksInsideTheWebView() {
        // True means the component handled the URL itself, and it must then have loaded it into
        // the same `WebView`.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://example.com/next"));
        assertEquals("https://example.com/next", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void aFileInputStartsTheVideoRecorder() {
        allowCamera();
        assertTrue(openChooser());
        ShadowActivity.IntentForResult started = nextStarted(activity);
        assertEquals("android.media.action.VIDEO_CAPTURE", started.intent.getAction());
        assertEquals(0, started.intent.getIntExtra("android.intent.extra.videoQuality", -1));
        // The size limit is 5 * 1024 * 1024 = 5242880 bytes; quality 0 is `MediaStore`'s low
        // quality setting.
        assertEquals(5, started.intent.getIntExtra("android.intent.extra.durationLimit", -1));
        assertEquals(5L * 1024 * 1024, started.intent.getLongExtra("android.intent.extra.sizeLimit", -1));
        assertEquals(3, started.requestCode);
    }

    @Test
    public void aSecondChooserWhileOneIsPendingIsCancelledAndNotKept() {
        allowCamera();
        openChooser();
        // The first recorder intent is consumed, so the next `nextStarted` sees only what the
        // second chooser starts.
        nextStarted(activity);
        assertTrue(openChooser());
        assertNull(nextStarted(activity));
        // The second callback is answered at once with null, while the first stays pending until
        // the result below arrives; that makes two entries.
        assertNull(received.get(0));
        component.onActivityResult(3, Activity.RESULT_CANCELED, null);
        assertEquals(2, received.size());
    }

    @Test
    public void withoutCameraPermissionAnswersThePageAndRecordsOnceAllowed() {
        // SDK_INT is forced to API 23, where runtime permissions apply, so the component must ask
        // for the camera.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.M);
        assertTrue(openChooser());
        assertEquals(Manifest.permission.CAMERA, screen.getLastRequestedPermission().requestedPermissions[0]);
        // Without permission the page is answered at once with one Uri parsed from an empty
        // string, and no recorder starts.
        assertEquals("", received.get(0)[0].toString());
        assertNull(nextStarted(activity));
        allowCamera();
        // Once the camera is granted, reopening the chooser starts the recorder with the usual
        // request code.
        openChooser();
        ShadowActivity.IntentForResult started = nextStarted(activity);
        assertEquals("android.media.action.VIDEO_CAPTURE", started.intent.getAction());
        assertEquals(3, started.requestCode);
    }

    @Test
    public void handsTheRecordedVideoToThePage() {
        allowCamera();
        openChooser();
        Uri video = Uri.parse("content://media/video/7");
        component.onActivityResult(3, Activity.RESULT_OK, new Intent().setData(video));
        assertArrayEquals(new Uri[] {video}, received.get(0));
    }

    @Test
    public void aCancelledRecordingHandsThePageAnEmptyUriAndClearsIt() {
        allowCamera();
        openChooser();
        component.onActivityResult(3, Activity.RESULT_CANCELED, null);
        // After a cancel the pending callback is cleared, so a new chooser starts the recorder
        // instead of being refused as a duplicate.
        assertEquals("", received.get(0)[0].toString());
        assertTrue(openChooser());
        assertNotNull(nextStarted(activity));
    }

    @Test
    public void answersTheOlderOpenFileChooserCallback() throws Exception {
        allowCamera();
        WebChromeClient client = shadowOf(webView).getWebChromeClient();
        // `openFileChooser(ValueCallback<Uri>, String)` is not declared on `WebChromeClient`, so
        // it is found by reflection. `setAccessible` allows the call even when the client's class
        // is not public.
        Method openFileChooser = client.getClass().getMethod("openFileChooser", ValueCallback.class, String.class);
        openFileChooser.setAccessible(true);
        List<Uri> answers = new ArrayList<>();
        openFileChooser.invoke(client, (ValueCallback<Uri>) answers::add, "video/*");
        Uri video = Uri.parse("content://media/video/7");
        component.onActivityResult(3, Activity.RESULT_OK, new Intent().setData(video));
        // This older callback receives a single Uri rather than an array.
        assertEquals(List.of(video), answers);
    }
}
