/*
 * Robolectric tests that start MainActivity and check what it does. The bridge must load the
 * server URL, and the activity must create two push channels without overwriting a channel that
 * already exists. A blank or chrome-error page must be reloaded with an app_start query after 2200
 * ms, and notification permission must be requested once per activity instance unless it is
 * already granted. Each test builds the activity with setup(), then advances the paused main
 * looper or the system clock to reach the timed behaviour.
 */
package com.ralnobex.shubhlabs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;
import androidx.lifecycle.Lifecycle;
import java.time.Duration;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The bridge's expected server URL; the reload tests only check that the reloaded URL begins
     * with this value plus "?app_start=", since the rest of the query is not fixed.
     */
    private static final String START_URL = "https://start.example/";

    /** A WebView whose renderer reports the page as fully loaded, as a device's would. */
    @Implements(WebView.class)
    public static class ShadowLoadedWebView extends ShadowWebView {
        @Implementation
        protected int getProgress() {
            // Reporting 100 makes the activity's blank-page check treat the page as loaded, so the
            // only remaining reload trigger is a chrome-error URL.
            return 100;
        }
    }

    @Before
    public void setWebViewPackage() {
        // Robolectric reports no WebView package; a device has one.
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "131.0.6778.135";
        // Runs before every test, so the WebView package is already set whenever start() or
        // buildActivity creates the activity.
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
    }

    private static MainActivity start() {
        // setup() drives the activity through create, start and resume, so each test begins with a
        // RESUMED activity whose bridge exists.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static NotificationManager notificationManager() {
        return RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
    }

    private static String lastLoadedUrl(MainActivity activity) {
        // The shadow records the last URL passed to loadUrl on the bridge's WebView, which lets
        // the tests tell whether a reload happened.
        return shadowOf(activity.getBridge().getWebView()).getLastLoadedUrl();
    }

    private static void advance(long millis) {
        // idleFor moves the paused main looper's clock forward and runs every task due by then, so
        // delayed posts fire at exact times.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void startsOnTheBridgeAtTheServerUrl() {
        MainActivity activity = start();

        assertEquals(Lifecycle.State.RESUMED, activity.getLifecycle().getCurrentState());
        assertNotNull(activity.getBridge());
        assertEquals(START_URL, activity.getBridge().getServerUrl());
        assertEquals(START_URL, lastLoadedUrl(activity));
    }

    @Test
    public void createsBothPushChannelsWithTheirStringsAndSounds() {
        MainActivity activity = start();

        assertChannel(activity, "general", "General", "General notifications", R.raw.notification, "notification");
        assertChannel(activity, "messages", "Messages", "Notifications about new messages", R.raw.messages, "messages");
    }

    private static void assertChannel(MainActivity activity, String id, String name, String description, int soundId, String soundName) {
        NotificationChannel channel = notificationManager().getNotificationChannel(id);
        assertNotNull(id, channel);
        assertEquals(name, channel.getName().toString());
        assertEquals(description, channel.getDescription());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.getImportance());
        assertTrue(channel.shouldVibrate());
        // Android reads this pattern as wait 0 ms, vibrate 250 ms, pause 200 ms, vibrate 250 ms.
        assertArrayEquals(new long[] {0L, 250L, 200L, 250L}, channel.getVibrationPattern());
        Uri sound = channel.getSound();
        // The URI's last path segment is the raw resource id, which the next assertion maps back
        // to a resource name.
        assertEquals(Uri.parse("android.resource://com.ralnobex.shubhlabs/" + soundId), sound);
        // The committed R's id names that sound in the app's resources.
        assertEquals(soundName, activity.getResources().getResourceEntryName(Integer.parseInt(sound.getLastPathSegment())));
    }

    @Test
    public void leavesAnExistingChannelAsItWas() {
        // A pre-made "general" channel with a different name and low importance; the assertions
        // below show that the activity keeps it unchanged.
        notificationManager().createNotificationChannel(
            new NotificationChannel("general", "Earlier", NotificationManager.IMPORTANCE_LOW));

        start();

        NotificationChannel channel = notificationManager().getNotificationChannel("general");
        assertEquals("Earlier", channel.getName().toString());
        assertEquals(NotificationManager.IMPORTANCE_LOW, channel.getImportance());
        assertNull(channel.getVibrationPattern());
    }

    @Test
    public void reloadsABlankPageAtTheServerUrl() {
        // Robolectric's WebView reports progress 0, so the started page counts as blank.
        MainActivity activity = start();
        // Together with the single extra millisecond below, this pins the reload to exactly 2200
        // ms: at 2199 ms the start URL is still the last one loaded.
        advance(2199);
        assertEquals(START_URL, lastLoadedUrl(activity));

        advance(1);
        String reloaded = lastLoadedUrl(activity);
        assertTrue(reloaded, reloaded.startsWith(START_URL + "?app_start="));
    }

    @Test
    @Config(shadows = ShadowLoadedWebView.class)
    public void leavesALoadedPageAlone() {
        MainActivity activity = start();
        advance(5000);

        assertEquals(START_URL, lastLoadedUrl(activity));
    }

    @Test
    @Config(shadows = ShadowLoadedWebView.class)
    public void reloadsAChromeErrorPageWhateverItsProgress() {
        MainActivity activity = start();
        // Progress is 100 under this shadow, so the reload at 2200 ms can only come from the
        // chrome-error URL itself.
        activity.getBridge().getWebView().loadUrl("chrome-error://chromewebdata/");
        advance(2200);

        String reloaded = lastLoadedUrl(activity);
        assertTrue(reloaded, reloaded.startsWith(START_URL + "?app_start="));
    }

    @Test
    public void asksForNotificationPermissionOncePerInstance() {
        // Robolectric's clock starts at 100 ms, inside the 1500 ms throttle.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();

        PermissionsRequest request = shadowOf(controller.get()).getLastRequestedPermission();
        assertNotNull(request);
        assertEquals(1202, request.requestCode);
        assertArrayEquals(new String[] {Manifest.permission.POST_NOTIFICATIONS}, request.requestedPermissions);

        // Another 2 s puts the resume past the 1500 ms throttle, so assertSame shows that the
        // once-per-instance rule, not the throttle, stops a second request.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        controller.pause().resume();
        assertSame(request, shadowOf(controller.get()).getLastRequestedPermission());
    }

    @Test
    public void doesNotAskForAGrantedNotificationPermission() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Moving past the throttle means a null request can only come from the permission already
        // being granted.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));

        assertNull(shadowOf(start()).getLastRequestedPermission());
    }
}
