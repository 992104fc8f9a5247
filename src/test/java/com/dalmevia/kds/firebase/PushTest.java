/*
 * Checks the SDK's Firebase side and nearby Android hooks through fakes. It covers the push token
 * and topic changes, and how TrackEvent maps JSON parameters into analytics Bundles. It also
 * covers FCM messages arriving at the manifest's messaging service or as a RECEIVE broadcast,
 * image download sizing, the once-only permission prompts and MainActivity's kept deep link. The
 * fake Firebase classes keep their recorded state in static fields (events, topics), so setUp
 * clears the event list and the permission flag before each test. Notifications are posted from
 * worker threads, so assertOneNotification polls rather than checking once.
 */
package com.dalmevia.kds.firebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.util.Pair;

import com.dalmevia.kds.UnityJobs;
import com.dalmevia.kds.core.sp.SharePreferenceHelper;
import com.dalmevia.kds.core.utils.FFUtils;
import com.dalmevia.kds.firebase.pushsdk.FFFireBasePush;
import com.dalmevia.kds.firebase.pushsdk.MyFirebaseMessagingService;
import com.dalmevia.kds.platform.CpsSdk;
import com.dalmevia.kds.platform.MainActivity;
import com.dalmevia.kds.unity.CpsUnityBridge;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.List;

import javax.imageio.ImageIO;

/** Push, analytics, permissions (requestPermission) and deep links; image downloads. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * Starts the fake server before each test and stops it after; its address goes into the Cps
     * init section.
     */
    @Rule
    public final UnityJobs unity = new UnityJobs();
    private final CpsUnityBridge bridge = CpsUnityBridge.getInstance();

    @Before
    public void setUp() throws Exception {
        // The fake analytics list is static, so events from earlier tests would break the exact
        // count in trackEventLogsNamedAndOtherEvents.
        FirebaseAnalytics.events.clear();
        // A fresh process has not asked for the notification permission yet.
        SharePreferenceHelper.init(RuntimeEnvironment.getApplication());
        // The flag is reset after the preferences are bound to the test application;
        // permissionsAreAskedOnce needs it empty to see the first prompt.
        FFFireBasePush.setRequestPermission("");
    }

    /**
     * Returns the controller, not the activity, so a test can drive its lifecycle (pause, resume)
     * as well as inspect it.
     */
    private ActivityController<MainActivity> init() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        UnityJobs.init(controller.get(), new JSONObject().put("Cps", unity.cps()));
        return controller;
    }

    /**
     * Builds extras in the shape an FCM delivery carries: sender, message id, notification title
     * and body under gcm.notification keys, plus a custom data key. A null title leaves the title
     * key out, to model an untitled push.
     */
    private static Bundle fcmExtras(String title, String body) {
        Bundle extras = new Bundle();
        extras.putString("from", "1234567890");
        extras.putString("google.message_id", "0:1");
        if (title != null) {
            extras.putString("gcm.notification.title", title);
        }
        extras.putString("gcm.notification.body", body);
        extras.putString("level", "7");
        return extras;
    }

    /** Waits for the one notification the push worker threads post, and checks its texts. */
    private static void assertOneNotification(String title, String text) throws InterruptedException {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Waits up to 100 times for 50 ms, five seconds in all. The count is then checked as
        // exactly one, so a duplicate post also fails.
        for (int i = 0; i < 100 && shadowOf(manager).getAllNotifications().isEmpty(); i++) {
            Thread.sleep(50);
        }
        List<Notification> posted = shadowOf(manager).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals(title, posted.get(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals(text, posted.get(0).extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void pushTokenAndTopics() throws Exception {
        init();
        String token = bridge.getPushToken();
        assertFalse(token.isEmpty());
        // The bridge's token must be the one the Firebase fake's getToken task already holds.
        assertEquals(FirebaseMessaging.getInstance().getToken().getResult(), token);

        bridge.setTopicEvent(true, "weekly_news");
        // Topic changes take effect only after the main looper runs, so each is checked after
        // idling.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(FirebaseMessaging.getInstance().topics.contains("weekly_news"));
        bridge.setTopicEvent(false, "weekly_news");
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(FirebaseMessaging.getInstance().topics.contains("weekly_news"));
    }

    @Test
    public void trackEventLogsNamedAndOtherEvents() throws Exception {
        init();
        // The two ad-revenue events and af_zw_ad_t_10_revenue pass fir_value on as "value" (an int
        // 2 is read back as 2.0) and fir_precisionType as "precisionType". In level_up, the string
        // "3.5" becomes a double, the nested object a Bundle, and the array a Bundle keyed by
        // index, "0" for the first item.
        bridge.TrackEvent("Ad_Impression_Revenue",
                "{\"fir_value\":0.25,\"fir_currency\":\"EUR\",\"fir_precisionType\":\"estimated\"}");
        bridge.TrackEvent("Total_Ads_Revenue_001", "{\"fir_value\":1.5,\"fir_currency\":\"EUR\"}");
        bridge.TrackEvent("af_zw_ad_t_10_revenue", "{\"fir_value\":2,\"fir_currency\":\"EUR\",\"ad_count\":\"10\"}");
        bridge.TrackEvent("level_up", "{\"value\":\"3.5\",\"hero\":{\"name\":\"Ana\",\"skills\":[\"run\"]}}");

        List<Pair<String, Bundle>> events = FirebaseAnalytics.events;
        assertEquals(4, events.size());
        assertEquals("Ad_Impression_Revenue", events.get(0).first);
        assertEquals(0.25, events.get(0).second.getDouble("value"), 0);
        assertEquals("estimated", events.get(0).second.getString("precisionType"));
        assertEquals(1.5, events.get(1).second.getDouble("value"), 0);
        assertEquals("af_zw_ad_t_10_revenue", events.get(2).first);
        assertEquals(2.0, events.get(2).second.getDouble("value"), 0);
        Bundle other = events.get(3).second;
        assertEquals("level_up", events.get(3).first);
        assertEquals(3.5, other.getDouble("value"), 0);
        assertEquals("Ana", other.getBundle("hero").getString("name"));
        assertEquals("run", other.getBundle("hero").getBundle("skills").getString("0"));
    }

    @Test
    public void fcmMessageToServicePostsNotification() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName());
        // The service is found through the manifest's MESSAGING_EVENT filter, so the test fails if
        // none or more than one is declared. It is then built from the class name found there.
        List<ResolveInfo> services = app.getPackageManager().queryIntentServices(intent, 0);
        assertEquals(1, services.size());
        intent.putExtras(fcmExtras("Raid tonight", "Join at 8"));
        @SuppressWarnings("unchecked")
        Class<? extends Service> service = (Class<? extends Service>) Class.forName(services.get(0).serviceInfo.name);
        // startCommand delivers the intent the way the system hands a message to the service.
        Robolectric.buildService(service, intent).create().startCommand(0, 1);

        assertOneNotification("Raid tonight", "Join at 8");
    }

    @Test
    public void fcmBroadcastToReceiverPostsNotificationAndTellsUnity() throws Exception {
        // The SDK is initialised first, because the Unity callback for a received push is part of
        // what is checked.
        init();
        Application app = RuntimeEnvironment.getApplication();
        Intent untitled = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
                .putExtras(fcmExtras(null, "No title"));
        app.sendOrderedBroadcast(untitled, null);
        shadowOf(Looper.getMainLooper()).idle();
        // A push with no title sends nothing to Unity. The later count of exactly one notification
        // shows it posts no notification either.
        assertTrue(UnityJobs.messages("RecvNotificationCallback").isEmpty());

        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
                .putExtras(fcmExtras("Gift", "A chest awaits"));
        app.sendOrderedBroadcast(message, null);
        shadowOf(Looper.getMainLooper()).idle();
        List<String[]> received = UnityJobs.messages("RecvNotificationCallback");
        assertEquals(1, received.size());
        // The payload carries the push title as "title" and the body as "desc".
        JSONObject push = new JSONObject(received.get(0)[2]);
        assertEquals("Gift", push.getString("title"));
        assertEquals("A chest awaits", push.getString("desc"));
        assertOneNotification("Gift", "A chest awaits");
    }

    @Test
    public void fcmMessageWithUnknownColorStillPostsNotification() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Bundle extras = fcmExtras("Sale", "Half price");
        // A colour string that can't be parsed must not stop the notification; both delivery paths
        // are checked with the same extras.
        extras.putString("gcm.notification.color", "reddish");
        Robolectric.buildService(MyFirebaseMessagingService.class,
                new Intent("com.google.firebase.MESSAGING_EVENT").putExtras(extras)).create().startCommand(0, 1);
        assertOneNotification("Sale", "Half price");

        ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        // With the service's notification cancelled just above, the broadcast path is counted on
        // its own as exactly one.
        app.sendOrderedBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
                .setPackage(app.getPackageName()).putExtras(extras), null);
        shadowOf(Looper.getMainLooper()).idle();
        assertOneNotification("Sale", "Half price");
    }

    @Test
    public void downloadedImageWithinTargetSizeKeepsFullSize() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A blank 64 by 48 PNG is served from a loopback server; with the second argument 1, the
        // returned bitmap keeps the image's full size.
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", png);
        HttpServer images = UnityJobs.answering(png.toByteArray());
        try {
            Bitmap bitmap = FFUtils.returnBitMap("http://127.0.0.1:" + images.getAddress().getPort() + "/pic.png", 1);
            assertEquals(64, bitmap.getWidth());
            assertEquals(48, bitmap.getHeight());
        } finally {
            // stop(0) shuts the server down at once, even when an assertion failed.
            images.stop(0);
        }
    }

    @Test
    public void permissionsAreAskedOnce() throws Exception {
        ActivityController<MainActivity> first = init();
        // Initialisation alone asks for the notification permission; requestPermission then asks
        // for phone state.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
                shadowOf(first.get()).getLastRequestedPermission().requestedPermissions[0]);
        CpsSdk.getInstance().requestPermission(first.get());
        assertEquals(Manifest.permission.READ_PHONE_STATE,
                shadowOf(first.get()).getLastRequestedPermission().requestedPermissions[0]);
        // The user denies both in the system dialog, which then closes: neither is asked again.
        first.pause().resume();

        // A second activity and SDK init, with the stored flags kept, ask for neither permission,
        // so no request is recorded on the new activity.
        ActivityController<MainActivity> second = init();
        CpsSdk.getInstance().requestPermission(second.get());
        assertNull(shadowOf(second.get()).getLastRequestedPermission());
    }

    @Test
    public void mainActivityKeepsDataUriOfNewIntent() throws Exception {
        Intent launch = new Intent(Intent.ACTION_VIEW, Uri.parse("game://open?from=mail"));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        // mData is private and static (read with a null receiver), so reflection is needed to read
        // it.
        Field data = MainActivity.class.getDeclaredField("mData");
        data.setAccessible(true);
        assertEquals("game://open?from=mail", data.get(null));

        // A new intent to the running activity replaces the kept URI, not only the launch one.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("game://event/42")));
        assertEquals("game://event/42", data.get(null));
    }
}
