package com.dalmevia.kds.unity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.dalmevia.kds.platform.MainActivity;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.PlatformServer;

/** Job 1: Unity inits the SDK and hears PassportInitCallback with code 0. */
@RunWith(RobolectricTestRunner.class)
public class InitNativeSdkTest {
    private PlatformServer server;

    @Before
    public void setUp() throws Exception {
        server = PlatformServer.start();
        UnityPlayer.messages.clear();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void initNativeSDKAnswersPassportInitCallback() throws Exception {
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        JSONObject cps = new JSONObject().put("gameId", "1001").put("env", 0)
                .put("passportUrl", server.baseUrl()).put("paymentUrl", server.baseUrl());

        CpsUnityBridge.getInstance().initNativeSDK(activity, new JSONObject().put("Cps", cps).toString());
        shadowOf(Looper.getMainLooper()).idle();

        String[] init = null;
        synchronized (UnityPlayer.messages) {
            for (String[] message : UnityPlayer.messages) {
                if (message[1].equals("PassportInitCallback")) {
                    init = message;
                }
            }
        }
        assertEquals("CPSSDKCallback", init[0]);
        assertEquals(0, new JSONObject(init[2]).getInt("code"));
    }
}
