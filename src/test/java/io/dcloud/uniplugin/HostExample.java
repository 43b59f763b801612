/*
 * Drives the web view component the way the host runtime would, with input taken from system
 * properties. `load`, `setAttribute` and `callMethod` reach the component through its constructor,
 * `createView` and its annotations. `run` keeps a fixed order: `ua` and `src` are set, camera
 * permission is answered, `load` runs, then an optional link is followed, the file chooser is
 * opened, and the started intent's result is sent back through `onActivityResult`. `nextStarted`
 * skips the permission prompts that Robolectric records alongside the component's own intents.
 * `SuperWebViewTest` uses the static helpers too.
 */
package io.dcloud.uniplugin;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.webkit.WebView;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.ui.component.UniComponentProp;

/**
 * The host's part, under Robolectric: loads SuperWebView into a page as the host runtime does.
 * Input: -Dsrc, -Dua, -Dlink, -Dcamera=allow|deny, -Dvideo (a Uri the camera app returns).
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

    /** Creates the host instance for the activity and the component in it, and has it make its view. */
    static SuperWebView load(Activity activity) {
        // The parent container and component data are null; the base constructor keeps only the
        // instance, whose context `createView` later passes to `initComponentHostView`.
        SuperWebView component = new SuperWebView(new UniSDKInstance(activity), null, null);
        // `getHostView` returns null until this runs, since the base class sets its host view only
        // in `createView`.
        component.createView();
        return component;
    }

    /** Sets a page attribute through the method whose @UniComponentProp has that name. */
    static void setAttribute(Object component, String name, String value) throws Exception {
        // `getMethods` searches public methods only, inherited ones included. The value is passed
        // as the single argument, so the matching setter must take one String.
        for (Method method : component.getClass().getMethods()) {
            UniComponentProp prop = method.getAnnotation(UniComponentProp.class);
            if (prop != null && prop.name().equals(name)) {
                method.invoke(component, value);
                return;
            }
        }
        // An unknown attribute fails the run rather than being skipped, so a misspelled property
        // name surfaces at once.
        throw new NoSuchMethodException(name);
    }

    /** Calls the page method of that name, which must be marked @UniJSMethod. */
    static void callMethod(Object component, String name) throws Exception {
        // No parameter types are given, so only a public method with no arguments matches; any
        // other kind makes reflection throw `NoSuchMethodException`.
        Method method = component.getClass().getMethod(name);
        // A public method without `@UniJSMethod` is rejected the same way as a missing one, so
        // only methods a page may call can be reached.
        if (!method.isAnnotationPresent(UniJSMethod.class)) throw new NoSuchMethodException(name);
        method.invoke(component);
    }

    /** The next intent the component started for a result, passing over permission prompts; null if none. */
    static ShadowActivity.IntentForResult nextStarted(Activity activity) {
        ShadowActivity.IntentForResult started;
        // A permission request is also recorded as an activity started for result, with action
        // `ACTION_REQUEST_PERMISSIONS`, so those entries are discarded until another intent or
        // null turns up.
        do {
            started = shadowOf(activity).getNextStartedActivityForResult();
        } while (started != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(started.intent.getAction()));
        return started;
    }

    @Test
    public void run() throws Exception {
        // `setup()` takes the activity through create, start and resume before the component gets
        // its context.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ShadowActivity screen = shadowOf(activity);
        SuperWebView component = load(activity);
        WebView webView = component.getHostView();
        ShadowWebView shadowWebView = shadowOf(webView);

        // Both properties default to "" when unset. The `ua` attribute is set before `src` and
        // `load` so that `load` can apply it.
        setAttribute(component, "ua", System.getProperty("ua", ""));
        setAttribute(component, "src", System.getProperty("src", ""));
        // This is read before `load`, so it catches only a request made while the attributes were
        // being set, and is null otherwise.
        ShadowActivity.PermissionsRequest asked = screen.getLastRequestedPermission();
        answerCamera(activity, asked);
        callMethod(component, "load");
        System.out.println("loaded: " + shadowWebView.getLastLoadedUrl());
        System.out.println("user agent: " + webView.getSettings().getUserAgentString());
        System.out.println("camera asked for: " + (asked != null));

        String link = System.getProperty("link");
        if (link != null) {
            // This imitates the page following a link; the component's `WebViewClient` is expected
            // to load it in the same `WebView`, which the next line shows.
            shadowWebView.getWebViewClient().shouldOverrideUrlLoading(webView, link);
            System.out.println("link loaded: " + shadowWebView.getLastLoadedUrl());
        }

        // This snapshot is compared by reference below: a different object means opening the
        // chooser asked for the camera again.
        asked = screen.getLastRequestedPermission();
        openChooser(webView);
        if (screen.getLastRequestedPermission() != asked) {
            System.out.println("camera asked for at the chooser");
            // The permission is answered and the chooser reopened, because the recorder is
            // expected to start only once the camera is granted.
            answerCamera(activity, screen.getLastRequestedPermission());
            openChooser(webView);
        }
        ShadowActivity.IntentForResult started = nextStarted(activity);
        if (started == null) {
            System.out.println("no intent started");
            return;
        }
        Intent intent = started.intent;
        // The -1 defaults show absent extras. The test expects quality 0, a limit of 5, a size
        // limit of 5242880 bytes and request code 3.
        System.out.println("started: " + intent.getAction()
                + " videoQuality=" + intent.getIntExtra("android.intent.extra.videoQuality", -1)
                + " durationLimit=" + intent.getIntExtra("android.intent.extra.durationLimit", -1)
                + " sizeLimit=" + intent.getLongExtra("android.intent.extra.sizeLimit", -1)
                + " requestCode=" + started.requestCode);

        String video = System.getProperty("video");
        if (video != null) {
            // The returned Uri goes back through the component and reaches the "page received"
            // callback. A cancel passes null data, which the tests expect to come back as an empty
            // Uri.
            component.onActivityResult(started.requestCode, Activity.RESULT_OK, new Intent().setData(Uri.parse(video)));
        } else {
            component.onActivityResult(started.requestCode, Activity.RESULT_CANCELED, null);
        }
    }

    private static void answerCamera(Activity activity, ShadowActivity.PermissionsRequest request) {
        // The permission is granted only if a request exists and `camera=allow`; "deny" or no
        // value leaves it ungranted and records no answer.
        if (request != null && "allow".equals(System.getProperty("camera"))) {
            shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        }
    }

    private static void openChooser(WebView webView) {
        // The `FileChooserParams` argument is null. The callback prints only the first Uri the
        // page is handed.
        shadowOf(webView).getWebChromeClient().onShowFileChooser(webView,
                uris -> System.out.println("page received: \"" + uris[0] + "\""), null);
    }
}
