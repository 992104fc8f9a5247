/*
 * Tests the account flows of CpsUnityBridge: guest, session and social login, binding and
 * unbinding, switching accounts and offline login. It also covers the history order query, all
 * against the platform server held by the UnityJobs rule. setUp only builds MainActivity; each
 * test calls init itself, because some tests restart the server or point the SDK at another server
 * first. Every bridge call goes through call, which clears UnityPlayer.messages, runs the call,
 * then advances the main looper and runs runScreens until the named callback arrives. This way
 * sign-in screens the SDK opens are built and their results handed back. result and user unpack
 * the callback JSON and check its type and code.
 */
package com.dalmevia.kds.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.dalmevia.kds.UnityJobs;
import com.dalmevia.kds.platform.MainActivity;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkInfo;

import com.sun.net.httpserver.HttpServer;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import server.PlatformServer;

/** Accounts and history orders through CpsUnityBridge, against the passport server replacement. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    /**
     * Login types the bridge takes for the two social accounts; the tests also pass 0 for session
     * login and 1 for guest login.
     */
    private static final int FACEBOOK = 10;
    private static final int GOOGLE = 13;

    private final CpsUnityBridge bridge = CpsUnityBridge.getInstance();
    /**
     * Holds every activity built during a test, with main first; runScreens takes the caller from
     * this list, and one test checks its size.
     */
    private final List<Activity> screens = new ArrayList<>();
    @Rule
    public final UnityJobs unity = new UnityJobs();
    private Activity main;

    @Before
    public void setUp() throws Exception {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        screens.add(main);
    }

    @Test
    public void guestLoginThenSessionLoginKeepsTheUser() throws Exception {
        init(false);
        // The guest's uId is also saved as the offline user's fpid.
        JSONObject guest = user(call("PassportCallback", () -> bridge.login(1)), 0, 0);
        assertEquals(guest.getString("uId"), bridge.getCurrentUserId());
        assertEquals(guest.getString("clientId"), bridge.getCurrentClientId());
        assertEquals(guest.getString("uId"), new JSONObject(bridge.getOfflineUser()).getString("fpid"));

        // Session login with type 0 keeps the same uId but is given a new sessionKey.
        JSONObject session = user(call("PassportCallback", () -> bridge.login(0)), 0, 0);
        assertEquals(guest.getString("uId"), session.getString("uId"));
        assertNotEquals(guest.getString("sessionKey"), session.getString("sessionKey"));
    }

    @Test
    public void facebookLoginIsBoundByLoginType() throws Exception {
        init(false);
        JSONObject user = user(call("PassportCallback", () -> bridge.login(FACEBOOK)), 0, 0);
        assertEquals("100000000000001", user.getJSONObject("facebook").getString("openId"));
        assertTrue(bridge.isBound(FACEBOOK));
        assertFalse(bridge.isBound(GOOGLE));
    }

    @Test
    @Config(qualifiers = "ar")
    public void facebookProfileFieldsKeepLatinDigitsInAnArabicLocale() throws Exception {
        init(false);
        JSONObject user = user(call("PassportCallback", () -> bridge.login(FACEBOOK)), 0, 0);
        // Under the ar locale the avatar URL must still end with the Latin digits 50, not
        // Arabic-Indic ones.
        assertTrue(user.getJSONObject("facebook").getString("avatarUrl").endsWith("picture.width(50).height(50)"));
    }

    @Test
    public void socialLoginTheServerRejectsFailsWithItsCode() throws Exception {
        // The passport URL is pointed at a local server that answers with code 20010, and the
        // login must report that same code.
        HttpServer rejecting = UnityJobs.answering("{\"code\":20010,\"msg\":\"bad request\"}");
        try {
            UnityJobs.init(main, new JSONObject().put("Cps", unity.cps().put("offlineEnable", true)
                    .put("passportUrl", "http://127.0.0.1:" + rejecting.getAddress().getPort())));
            assertEquals(20010, result(call("PassportCallback", () -> bridge.login(FACEBOOK)), 0).getInt("code"));
        } finally {
            rejecting.stop(0);
        }
    }

    @Test
    public void googleBindThenUnbindThenSessionLoginAndUnbindAgain() throws Exception {
        init(false);
        JSONObject guest = user(call("PassportCallback", () -> bridge.login(1)), 0, 0);
        // Binding answers with type 3 and keeps the guest's uId.
        JSONObject bound = user(call("PassportCallback", () -> bridge.authBind(GOOGLE)), 3, 0);
        assertEquals(guest.getString("uId"), bound.getString("uId"));
        assertEquals("108000000000000000001", bound.getJSONObject("google").getString("openId"));
        assertTrue(bridge.isBound(GOOGLE));

        // Unbinding answers with type 5, and the returned user has no google entry.
        JSONObject unbound = user(call("PassportCallback", () -> bridge.authUnBind(GOOGLE)), 5, 0);
        assertFalse(unbound.has("google"));
        assertFalse(bridge.isBound(GOOGLE));
        // A session login after the unbind must not bring the binding back.
        user(call("PassportCallback", () -> bridge.login(0)), 0, 0);
        assertFalse(bridge.isBound(GOOGLE));
        // Unbinding an account that is no longer bound fails with 20016.
        assertEquals(20016, result(call("PassportCallback", () -> bridge.authUnBind(GOOGLE)), 5).getInt("code"));
    }

    @Test
    public void typesWithNoSignInFailWithNoScreen() throws Exception {
        init(false);
        // Type 99 has no sign-in, so login fails with -1; bind type 11 fails the same way.
        assertEquals(-1, result(call("PassportCallback", () -> bridge.login(99)), 0).getInt("code"));
        call("PassportCallback", () -> bridge.login(1));
        assertEquals(-1, result(call("PassportCallback", () -> bridge.authBind(11)), 3).getInt("code"));
        // screens still holds only main, so neither failed call opened a screen.
        assertEquals(1, screens.size());
    }

    @Test
    public void switchAccountGivesNewGuestThenSignsGoogleIn() throws Exception {
        init(false);
        JSONObject first = user(call("PassportCallback", () -> bridge.login(1)), 0, 0);
        // Switching with type 1 answers with type 2 result field 1 and a new guest whose uId
        // replaces the current one.
        JSONObject reset = user(call("PassportCallback", () -> bridge.switchAccount(1, false)), 1, 0);
        assertNotEquals(first.getString("uId"), reset.getString("uId"));
        assertEquals(reset.getString("uId"), bridge.getCurrentUserId());

        // Switching with GOOGLE and true answers with type 2 and gives a different user with a
        // google entry.
        JSONObject google = user(call("PassportCallback", () -> bridge.switchAccount(GOOGLE, true)), 2, 0);
        assertNotEquals(reset.getString("uId"), google.getString("uId"));
        assertTrue(google.has("google"));
    }

    @Test
    public void bindingAnIdBoundToAnotherUserFails() throws Exception {
        init(false);
        call("PassportCallback", () -> bridge.login(1));
        user(call("PassportCallback", () -> bridge.authBind(FACEBOOK)), 3, 0);
        // After switching to a new guest, the Facebook id stays bound to the first user, so
        // binding it again fails with 20015.
        call("PassportCallback", () -> bridge.switchAccount(1, false));
        JSONObject result = result(call("PassportCallback", () -> bridge.authBind(FACEBOOK)), 3);
        assertEquals(20015, result.getInt("code"));
        assertFalse(bridge.isBound(FACEBOOK));
    }

    @Test
    public void historyOrdersListTheUsersPaidOrders() throws Exception {
        init(false);
        String userId = user(call("PassportCallback", () -> bridge.login(1)), 0, 0).getString("uId");
        // The order is created straight over HTTP rather than through the SDK, then marked paid on
        // the server so the history lists it.
        String orderId = new JSONObject(new JSONObject(post("/payment/order/create",
                "{\"userId\":\"" + userId + "\",\"productId\":\"gem_100\",\"orderCurrency\":\"USD\"}"))
                .getString("data")).getString("orderId");
        unity.server.payment.markPaid(orderId, "txn-1");

        JSONObject history = new JSONObject(call("HistoryOrdersCallback", () -> bridge.queryHistoryOrders(0)));
        assertEquals(0, history.getInt("code"));
        assertEquals(orderId, history.getJSONArray("orders").getJSONObject(0).getString("orderId"));
    }

    @Test
    public void staleSessionLogsInAgain() throws Exception {
        init(false);
        String stale = user(call("PassportCallback", () -> bridge.login(1)), 0, 0).getString("sessionKey");
        // A fresh server does not know the saved session, and init runs again so the SDK uses the
        // new server.
        unity.server.stop();
        unity.server = PlatformServer.start();   // the new server knows no session
        init(false);

        // 20014 is not passed on: the first answer is the new login.
        JSONObject user = user(call("PassportCallback", () -> bridge.login(0)), 0, 0);
        // isNew shows that a new account was created instead of the stale session being reported
        // as an error.
        assertTrue(user.getBoolean("isNew"));
        assertNotEquals(stale, user.getString("sessionKey"));
    }

    @Test
    public void staleSessionWithNoSavedUserLogsInAgain() throws Exception {
        init(false);
        call("PassportCallback", () -> bridge.login(1));
        // Clearing the account preferences removes the saved user, so the SDK has no user to fall
        // back on.
        main.getSharedPreferences("com.puzzle.sdk.account", Context.MODE_PRIVATE).edit().clear().commit();
        unity.server.stop();
        unity.server = PlatformServer.start();   // the new server knows no session
        init(false);

        // With a stale session and no saved user, authBind answers with type 0, a new login,
        // rather than a bind result.
        JSONObject user = user(call("PassportCallback", () -> bridge.authBind(GOOGLE)), 0, 0);
        assertTrue(user.getBoolean("isNew"));
    }

    @Test
    public void offlineLoginSavesTheUserAndLogsInWhenTheNetworkReturns() throws Exception {
        init(true);
        // The network is turned off before login, so login takes the offline path.
        setNetwork(false);
        JSONObject offline = result(call("PassportCallback", () -> bridge.login(1)), 0);
        // Code 20000 still carries a user, and its clientId is saved as the offline user.
        assertEquals(20000, offline.getInt("code"));
        String clientId = offline.getJSONObject("user").getString("clientId");
        assertEquals(clientId, new JSONObject(bridge.getOfflineUser()).getString("clientId"));

        // Turning the network on and sending the connectivity broadcast starts the delayed login,
        // which keeps the same clientId.
        JSONObject online = user(call("PassportCallback", () -> {
            setNetwork(true);
            main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        }), 0, 0);
        assertEquals(clientId, online.getString("clientId"));
    }

    /**
     * Each test chooses offlineEnable; the Google sign-in token is set for every init.
     */
    private void init(boolean offlineEnable) throws Exception {
        JSONObject cps = unity.cps().put("offlineEnable", offlineEnable)
                .put("googlePlaySignInToken", "client-1.apps.example");
        UnityJobs.init(main, new JSONObject().put("Cps", cps));
    }

    /** Runs a Unity call and returns the payload of the first callback of that name it brings. */
    private String call(String callback, Runnable unityCall) throws Exception {
        // Clearing first means only callbacks caused by this call are counted.
        UnityPlayer.messages.clear();
        unityCall.run();
        return UnityJobs.await(callback, () -> {
            // Each wait step advances the main looper by 20 ms and then starts any requested
            // screens, so background work and sign-in activities both move forward.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            runScreens();
        });
    }

    /** The "result" of a PassportCallback of this type. */
    private static JSONObject result(String payload, int type) throws Exception {
        JSONObject json = new JSONObject(payload);
        assertEquals(type, json.getInt("type"));
        return json.getJSONObject("result");
    }

    /** The user of a PassportCallback of this type and code, with ids the server made. */
    private static JSONObject user(String payload, int type, int code) throws Exception {
        JSONObject result = result(payload, type);
        // When the code is wrong, the assert's message shows the whole result.
        assertEquals(result.toString(), code, result.getInt("code"));
        JSONObject user = result.getJSONObject("user");
        assertFalse(user.getString("uId").isEmpty());
        assertFalse(user.getString("sessionKey").isEmpty());
        return user;
    }

    /** Starts the screens the code started, as Android would, handing each result to its caller. */
    private void runScreens() throws Exception {
        ShadowActivity.IntentForResult started;
        // Takes, one by one, every activity main was asked to start for a result.
        while ((started = shadowOf(main).getNextStartedActivityForResult()) != null) {
            Activity caller = main;
            // The caller is the last screen in the list that is not finishing, or main if every
            // screen is finishing.
            for (Activity screen : screens) {
                if (!screen.isFinishing()) {
                    caller = screen;
                }
            }
            if (started.intent.getComponent() == null) {
                continue;   // another app's screen
            }
            Class<? extends Activity> type = Class.forName(started.intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity screen = Robolectric.buildActivity(type, started.intent).setup().get();
            screens.add(screen);
            // A result is delivered only when the screen finished during setup and was started
            // with a request code of zero or more.
            if (screen.isFinishing() && started.requestCode >= 0) {
                shadowOf(caller).receiveResult(started.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
            }
        }
    }

    private void setNetwork(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The connected flag sets both the detailed state and the last argument, isConnected; the
        // network type is always Wi-Fi.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, connected));
    }

    private String post(String path, String body) throws Exception {
        // Sends the body to the platform server and returns the response text; the HTTP status is
        // not checked.
        HttpURLConnection connection = (HttpURLConnection) new URL(unity.server.baseUrl() + path).openConnection();
        connection.setDoOutput(true);
        connection.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }
}
