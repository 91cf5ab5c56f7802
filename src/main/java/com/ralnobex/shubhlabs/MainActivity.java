/*
 * Hosts the app's Capacitor web view and keeps it from staying blank, sets up notification
 * channels, and asks for notification permission. Each of onCreate, onStart, onRestart and
 * onResume queues two delayed checks on the WebView, at 2.2 s and 4.8 s. A check that finds no
 * real page reloads a target URL with a timestamp query parameter, so a cold start queues six
 * independent checks. The target is the bridge's server URL, else the WebView's current URL, else
 * a built-in default. The permission prompt is limited by two fields: a once-per-instance flag and
 * a timestamp throttle.
 */
package com.ralnobex.shubhlabs;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.webkit.WebView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    private static final long BLANK_WATCHDOG_DELAY_MS = 2200L;
    private static final long SECONDARY_WATCHDOG_DELAY_MS = 4800L;
    private static final String DEFAULT_START_URL = "https://start.example/";
    private static final int CORE_PERMISSIONS_REQUEST_CODE = 1202;
    private static final long PERMISSION_REQUEST_THROTTLE_MS = 1500L;
    /**
     * Once set, this blocks any further prompt for the life of this activity instance, even after
     * the throttle window has passed.
     */
    private boolean notificationPermissionPrompted = false;
    private long lastPermissionPromptMs = 0L;

     @Override
     public void onCreate(Bundle savedInstanceState) {
        // The superclass receives an emptied bundle, so none of the saved entries are passed on to
        // it.
        if (savedInstanceState != null) {
            savedInstanceState.clear();
        }
        super.onCreate(savedInstanceState);
        ensurePushNotificationChannels();
        scheduleBlankWatchdogs();
     }

     @Override
     public void onStart() {
        super.onStart();
        scheduleBlankWatchdogs();
     }

     @Override
     public void onRestart() {
        super.onRestart();
        scheduleBlankWatchdogs();
     }

     @Override
     public void onResume() {
        super.onResume();
        scheduleBlankWatchdogs();
        requestCorePermissions();
     }

     /**
      * Returns without scheduling anything when the bridge or its WebView is not yet available.
      */
     private void scheduleBlankWatchdogs() {
        if (bridge == null) {
            return;
        }
        WebView webView = bridge.getWebView();
        if (webView == null) {
            return;
        }
        scheduleBlankWatchdog(webView, BLANK_WATCHDOG_DELAY_MS);
        scheduleBlankWatchdog(webView, SECONDARY_WATCHDOG_DELAY_MS);
     }

     private void scheduleBlankWatchdog(WebView webView, long delayMs) {
        // The check runs later on the WebView's message queue. Any throwable is swallowed, so a
        // failed check neither crashes nor retries.
        webView.postDelayed(() -> {
            try {
                String currentUrl = webView.getUrl();
                int progress = webView.getProgress();
                // Progress of 5 or less also counts as blank, so a load that has barely started at
                // the delay is restarted.
                boolean blankPage = isBlankUrl(currentUrl) || (currentUrl != null && currentUrl.startsWith("chrome-error://")) || progress <= 5;
                if (!blankPage) {
                    return;
                }

                String targetUrl = resolveTargetUrl(webView);
                // The current load is stopped first so that it cannot finish after the reload has
                // begun.
                webView.stopLoading();
                webView.loadUrl(withCacheBuster(targetUrl));
            } catch (Throwable ignored) {
            }
        }, delayMs);
     }

     private boolean isBlankUrl(String rawUrl) {
        if (rawUrl == null) {
            return true;
        }
        String trimmed = rawUrl.trim();
        return trimmed.isEmpty() || "about:blank".equalsIgnoreCase(trimmed);
     }

     /**
      * Falls back in order: a bridge URL that throws or is blank, then a blank current URL, ends
      * at DEFAULT_START_URL. A null bridge skips straight to the current URL.
      */
     private String resolveTargetUrl(WebView webView) {
        String targetUrl = null;
        try {
            targetUrl = bridge != null ? bridge.getServerUrl() : null;
        } catch (Throwable ignored) {
        }
        if (isBlankUrl(targetUrl) && webView != null) {
            try {
                String currentUrl = webView.getUrl();
                if (!isBlankUrl(currentUrl)) {
                    targetUrl = currentUrl;
                }
            } catch (Throwable ignored) {
            }
        }
        if (isBlankUrl(targetUrl)) {
            targetUrl = DEFAULT_START_URL;
        }
        return targetUrl;
     }

     private String withCacheBuster(String rawUrl) {
        if (rawUrl == null || rawUrl.trim().isEmpty()) {
            return rawUrl;
        }
        try {
            Uri uri = Uri.parse(rawUrl);
            return uri.buildUpon()
                    .appendQueryParameter("app_start", String.valueOf(System.currentTimeMillis()))
                    .build()
                    .toString();
        } catch (Throwable ignored) {
            // Plain concatenation is used if parsing throws, with & when the URL already has a
            // query and ? otherwise.
            String sep = rawUrl.contains("?") ? "&" : "?";
            return rawUrl + sep + "app_start=" + System.currentTimeMillis();
        }
     }

     private void ensurePushNotificationChannels() {
        // Notification channels exist only from Android O onward, so older versions skip this
        // setup.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        NotificationManager manager = getSystemService(NotificationManager.class);
        if (manager == null) {
            return;
        }

        AudioAttributes audioAttributes = new AudioAttributes.Builder()
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
            .build();
        // Each URI points at a raw sound resource inside this package, by package name and
        // resource id.
        Uri generalSoundUri = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.notification);
        Uri messageSoundUri = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.messages);

        createPushNotificationChannel(
            manager,
            getString(R.string.push_channel_id),
            getString(R.string.push_channel_name),
            getString(R.string.push_channel_description),
            generalSoundUri,
            audioAttributes
        );
        createPushNotificationChannel(
            manager,
            getString(R.string.push_messages_channel_id),
            getString(R.string.push_messages_channel_name),
            getString(R.string.push_messages_channel_description),
            messageSoundUri,
            audioAttributes
        );
     }

     private void createPushNotificationChannel(
        NotificationManager manager,
        String channelId,
        String channelName,
        String channelDescription,
        Uri soundUri,
        AudioAttributes audioAttributes
     ) {
        if (manager == null || channelId == null || channelId.trim().isEmpty()) {
            return;
        }
        // Existing channels are left unchanged.
        if (manager.getNotificationChannel(channelId) != null) {
            return;
        }

        // The pattern waits 0 ms, vibrates 250 ms, pauses 200 ms and vibrates 250 ms. The sound
        // and pattern apply only when the channel is first created.
        NotificationChannel channel = new NotificationChannel(
            channelId,
            channelName,
            NotificationManager.IMPORTANCE_HIGH
        );
        channel.setDescription(channelDescription);
        channel.enableVibration(true);
        channel.setVibrationPattern(new long[]{0L, 250L, 200L, 250L});
        channel.setSound(soundUri, audioAttributes);
        manager.createNotificationChannel(channel);
     }

     private void requestCorePermissions() {
        // The POST_NOTIFICATIONS permission must be requested at runtime only from Tiramisu
        // onward.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return;
        }

        if (
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
        ) {
            return;
        }

        if (notificationPermissionPrompted) {
            return;
        }

        // elapsedRealtime counts from boot and ignores wall-clock changes. Because the stored time
        // starts at 0, the first call normally passes the 1500 ms throttle.
        long now = SystemClock.elapsedRealtime();
        if (now - lastPermissionPromptMs < PERMISSION_REQUEST_THROTTLE_MS) {
            return;
        }
        lastPermissionPromptMs = now;
        notificationPermissionPrompted = true;

        ActivityCompat.requestPermissions(
            this,
            new String[] {Manifest.permission.POST_NOTIFICATIONS},
            CORE_PERMISSIONS_REQUEST_CODE
        );
     }
}
