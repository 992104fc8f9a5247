/*
 * Checks that starting the native SDK from a config whose Cps section comes from the rule answers
 * PassportInitCallback with code 0 and shows no toast, and that setting env to 1 in that same
 * section shows the sandbox toast instead.
 */
package com.dalmevia.kds.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;

import com.dalmevia.kds.UnityJobs;
import com.dalmevia.kds.platform.MainActivity;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Unity inits the SDK and hears PassportInitCallback with code 0; a sandbox env shows a toast. */
@RunWith(RobolectricTestRunner.class)
public class InitNativeSdkTest {
    /**
     * The rule supplies the Cps config through cps(); each test builds its own MainActivity before
     * passing that config to UnityJobs.init.
     */
    @Rule
    public final UnityJobs unity = new UnityJobs();

    @Test
    public void initNativeSDKAnswersPassportInitCallback() throws Exception {
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        UnityJobs.init(activity, new JSONObject().put("Cps", unity.cps()));

        String[] init = UnityJobs.last("PassportInitCallback");
        assertEquals("CPSSDKCallback", init[0]);
        assertEquals(0, new JSONObject(init[2]).getInt("code"));
        // With the default env no toast has been shown at all, so the latest toast text is null.
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sandboxEnvShowsToast() throws Exception {
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Only the env value differs from the first test; env 1 is the case that shows the sandbox
        // message.
        UnityJobs.init(activity, new JSONObject().put("Cps", unity.cps().put("env", 1)));

        assertEquals("The app run sandbox environment !", ShadowToast.getTextOfLatestToast());
    }
}
