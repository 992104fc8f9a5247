/*
 * Drives CpsUnityBridge after a full SDK init and checks what reaches the device and Unity: GDPR
 * dialog choices and the consent read back, device and display getters, the JSON message box,
 * review, store and mail intents, help-desk unread counts, the ping methods and initMBI. Each test
 * calls init() first, which builds MainActivity and passes a config with Cps, AIHelp and CLS
 * sections. Answers to Unity are read with await(name), which yields the payload of the named
 * callback. Tests that open a dialog call idle() between asking for it and reading
 * ShadowAlertDialog's latest dialog.
 */
package com.dalmevia.kds.unity;

import static com.dalmevia.kds.UnityJobs.await;
import static com.dalmevia.kds.UnityJobs.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.Settings;
import android.text.TextUtils;
import android.widget.TextView;

import com.dalmevia.kds.UnityJobs;
import com.dalmevia.kds.core.data.FFAppData;
import com.dalmevia.kds.platform.CpsSdk;
import com.dalmevia.kds.platform.MainActivity;
import com.google.android.play.core.review.ReviewManager;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.ServerSocket;

import services.BiService;
import services.CloudLog;
import services.HelpDesk;

/** Consent, getters, message box, review/store/mail, help desk, diagnostics, BI. */
@RunWith(RobolectricTestRunner.class)
public class MiscJobsTest {
    /**
     * Used twice: as the CLS topicId in the init config and as the key for reading
     * CloudLog.received, so ping results can be found in the log.
     */
    private static final String TOPIC = "diagnostics";
    /**
     * The bridge is a singleton, so state it keeps, such as consent, can carry over between tests.
     */
    private final CpsUnityBridge bridge = CpsUnityBridge.getInstance();
    @Rule
    public final UnityJobs unity = new UnityJobs();
    private Activity activity;

    /**
     * Must run before any bridge call; it sets the activity field that several tests use for
     * content resolver, package manager and started-intent checks.
     */
    private void init() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        JSONObject config = new JSONObject()
                .put("Cps", unity.cps())
                .put("AIHelp", new JSONObject().put("appId", "app_1").put("appKey", "key_1").put("domain", "help.test"))
                .put("CLS", new JSONObject().put("endpoint", "cls.test").put("secretId", "id").put("secretKey", "key").put("topicId", TOPIC));
        UnityJobs.init(activity, config);
    }

    /**
     * Returns the dialog shown most recently, so each check must follow the showGdpr or showMsgBox
     * call it belongs to.
     */
    private static AlertDialog latestDialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    @Test
    public void gdprAgreeThenDisagreeIsReadBack() throws Exception {
        init();
        bridge.showGdpr();
        idle();
        AlertDialog dialog = latestDialog();
        assertEquals("Your privacy", shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("true", await("GdprCallback"));
        // Default qualifiers give the US locale, so the device is not in the EU; the agree choice
        // is still read back as true.
        assertFalse(bridge.isInEUCountry());
        assertTrue(bridge.readConsentChoices());

        // The second round shows the dialog again on the same bridge and proves that a later
        // disagree overwrites the earlier agree.
        bridge.showGdpr();
        idle();
        latestDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertEquals("false", await("GdprCallback"));
        assertFalse(bridge.readConsentChoices());
    }

    @Test
    public void gdprDisagreeInEuAnswersFalse() throws Exception {
        // The locale is set to Germany before init, so isInEUCountry is already true when the
        // dialog is shown.
        RuntimeEnvironment.setQualifiers("de-rDE");
        init();
        assertTrue(bridge.isInEUCountry());
        bridge.showGdpr();
        idle();
        latestDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertEquals("false", await("GdprCallback"));
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void gettersAnswerFromTheDevice() throws Exception {
        init();
        // The GAID field is cleared, so the GAID assertion below cannot pass on a value an earlier
        // test left in FFAppData.
        FFAppData.gaid = null;
        assertEquals(1, bridge.getAppVersionCode());
        assertEquals("en", bridge.getSystemLanguage());
        assertEquals("US", bridge.getSystemCountry());
        String installId = bridge.getDeviceId();
        assertFalse(installId.isEmpty());
        // A second call gives the same install id, so the id stays stable once generated.
        assertEquals(installId, bridge.getDeviceId());
        // ANDROID_ID is written into Robolectric's secure settings first, so both getDevicedId and
        // the Android_ID BI key read it back.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
        assertEquals("a1b2c3d4", bridge.getDevicedId());
        assertEquals("a1b2c3d4", bridge.getBiValue(activity, "Android_ID"));
        assertEquals("adid-test", bridge.getBiValue(activity, "GAID"));
        // A BI key other than Android_ID or GAID gives the empty string, not null.
        assertEquals("", bridge.getBiValue(activity, "other"));
        assertTrue(bridge.isNetworkAvailable());
        assertEquals(activity.getResources().getDisplayMetrics().widthPixels, CpsUnityBridge.getScreenWidth());
        assertEquals(activity.getResources().getDisplayMetrics().heightPixels, CpsUnityBridge.getScreenHeight());
        // The age-tip size is checked under the xhdpi qualifier set on this test: 90 wide, 120
        // high.
        assertEquals(90, CpsUnityBridge.getAgeTipsWidth());
        assertEquals(120, CpsUnityBridge.getAgeTipsHeight());
    }

    @Test
    public void msgBoxShowsTheJson() throws Exception {
        init();
        // The body is JSON text; the rv_json view shows it formatted, with a space after each
        // colon, as in "a": 1.
        bridge.showMsgBox("Notice", "{\"a\":1,\"b\":[true]}");
        idle();
        AlertDialog dialog = latestDialog();
        assertEquals("Notice", shadowOf(dialog).getTitle().toString());
        TextView tree = dialog.findViewById(R.id.rv_json);
        String shown = tree.getText().toString();
        assertTrue(shown, shown.contains("\"a\": 1") && shown.contains("\"b\"") && shown.contains("true"));
    }

    @Test
    public void reviewStoreAndMail() throws Exception {
        init();
        // ReviewCallback answers "1" when the review request succeeds and "0" when it fails, as
        // the next test shows.
        bridge.requestReview();
        assertEquals("1", await("ReviewCallback"));

        Uri market = Uri.parse("market://details?id=" + activity.getPackageName());
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new android.content.pm.ActivityInfo();
        store.activityInfo.packageName = "store.test";
        store.activityInfo.name = "store.test.Details";
        // Registers an activity for the market VIEW intent, so that intent resolves in
        // Robolectric's package manager; the started intent must carry exactly this market URI.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, market), store);
        bridge.storeDetails();
        assertEquals(market, shadowOf(activity).getNextStartedActivity().getData());

        // Mail goes out as a chooser wrapping a mailto intent whose URI carries the subject and
        // body as query parameters.
        bridge.SendEmail("help@game.test", "Hi", "Body");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto:help@game.test?subject=Hi&body=Body", mail.getDataString());
    }

    @Test
    public void failedReviewRequestAnswers0() throws Exception {
        init();
        // Makes the next review request fail, which the bridge reports to Unity as "0".
        ReviewManager.failNextRequest(new IllegalStateException("no store"));
        bridge.requestReview();
        assertEquals("0", await("ReviewCallback"));
    }

    @Test
    public void helpDeskCountsTheUsersUnreadReplies() throws Exception {
        init();
        // A nanoTime-based id gives each run its own user, so the count is just the one reply
        // queued below.
        String user = "player-" + System.nanoTime();
        bridge.updateUserInfo(new JSONObject().put("userId", user).put("userName", "Ann").toString());
        HelpDesk.agentReply(user, "Refund done");
        bridge.startUnreadMessageCountPolling();
        assertEquals("1", await("AIHelpMsgCountCallback"));
    }

    @Test
    public void pingAndTracerouteReachLoopbackAndGoToTheLog() throws Exception {
        init();
        // Method 1 with a count of 4 to loopback: all four replies arrive, and the same result
        // JSON is the last entry in the CLS topic's log.
        bridge.ping(1, "127.0.0.1", 4);
        JSONObject ping = new JSONObject(await("PingResultCallback"));
        assertEquals("ping", ping.getString("method"));
        assertEquals(4, ping.getInt("received"));
        assertEquals(ping.toString(), new JSONObject(last(CloudLog.received(TOPIC))).toString());

        // Method 3 traces the route; loopback is reached in a single hop.
        bridge.ping(3, "127.0.0.1", 4);
        JSONObject trace = new JSONObject(await("PingResultCallback"));
        assertTrue(trace.getBoolean("reached"));
        assertEquals(1, trace.getJSONArray("hops").length());
    }

    /**
     * Throws IndexOutOfBoundsException when the list is empty, so the log assertion fails if
     * nothing was logged.
     */
    private static String last(java.util.List<String> logs) {
        return logs.get(logs.size() - 1);
    }

    @Test
    public void tcpPingOpenAndClosedLoopbackPorts() throws Exception {
        init();
        // The rule's local server gives an open port; for method 2 the third argument is the port,
        // and four connects succeed.
        int open = Uri.parse(unity.server.baseUrl()).getPort();
        bridge.ping(2, "127.0.0.1", open);
        assertEquals(4, new JSONObject(await("PingResultCallback")).getInt("received"));

        int closed;
        // Binding port 0 takes a free port and closing the socket frees it again, so connects to
        // it are refused: 0 received, loss 1.0.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        bridge.ping(2, "127.0.0.1", closed);
        JSONObject result = new JSONObject(await("PingResultCallback"));
        assertEquals(0, result.getInt("received"));
        assertEquals(1.0, result.getDouble("loss"), 0);
        assertTrue(result.getString("error"), result.getString("error").contains("refused"));
    }

    @Test
    public void httpPingOfTheLocalServer() throws Exception {
        init();
        // Method 4 requests the URL; the local server answers "/" with 404, and that status is
        // reported as code.
        bridge.ping(4, unity.server.baseUrl() + "/", 1);
        JSONObject result = new JSONObject(await("PingResultCallback"));
        assertEquals("httpping", result.getString("method"));
        assertEquals(result.toString(), 404, result.getInt("code"));
    }

    @Test
    public void initMbiStartsBiWithTheAdvertisingId() throws Exception {
        init();
        FFAppData.gaid = null;
        CpsSdk.getInstance().initMBI(activity);
        // Polls up to 100 times with 50 ms sleeps, about 5 seconds, running idle() each round
        // until BI has an advertising id.
        for (int i = 0; i < 100 && TextUtils.isEmpty(BiService.adId()); i++) {
            Thread.sleep(50);
            idle();
        }
        assertFalse(BiService.adId().isEmpty());
        // initMBI stores the id in FFAppData.gaid, and BI receives that same value.
        assertEquals(FFAppData.gaid, BiService.adId());
    }
}
