/*
 * Drives the anti-addiction flow through CpsUnityBridge as Unity would, checking what reaches the
 * dialogs and Unity: real-name entry in IdCardDialog, verification against UnityJobs' server, the
 * minors' heartbeat hours and the payment limits. Each test starts from a freshly set-up
 * MainActivity with the SDK initialised and an empty message list. The static clock that
 * AntiAddctionPopub reads is fixed with setClock and restored afterwards. Result codes come from
 * the JSON payload of the last matching Unity message.
 */
package com.dalmevia.kds.antiaddict;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import com.dalmevia.kds.UnityJobs;
import com.dalmevia.kds.antiaddict.ui.IdCardDialog;
import com.dalmevia.kds.platform.MainActivity;
import com.dalmevia.kds.unity.CpsUnityBridge;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Clock;
import java.time.LocalDateTime;
import java.time.ZoneId;

/** The real-name dialog, the play time and the pay limits, driven as Unity does. */
@RunWith(RobolectricTestRunner.class)
public class AntiAddictionTest {
    private static final String ADULT_ID = "110101199003071233";
    private static final String MINOR_ID = "110101201406151238"; // born 2014-06-15
    @Rule
    public final UnityJobs unity = new UnityJobs();
    private CpsUnityBridge bridge = CpsUnityBridge.getInstance();

    @Before
    public void setUp() throws Exception {
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        UnityJobs.init(activity, new JSONObject().put("Cps", unity.cps()));
        // Cleared after init, so lastCode sees only messages the test itself causes.
        UnityPlayer.messages.clear();
    }

    @After
    public void tearDown() {
        // clock is static, so a fixed clock left here would leak into later tests in the same
        // process.
        AntiAddctionPopub.clock = Clock.systemDefaultZone();
    }

    @Test
    public void adultIdIsVerifiedThenAnsweredAtOnce() throws Exception {
        // With no stored verification, the check opens the ID-card dialog, which is then the
        // latest dialog.
        bridge.AntiaddictCheck();
        IdCardDialog dialog = (IdCardDialog) ShadowDialog.getLatestDialog();
        assertEquals("需要实名才能进行游戏", text(dialog, R.id.idcard_title));
        enter(dialog, ADULT_ID);
        assertEquals("实名认证成功", closeMessage());
        assertEquals(AntiAddctionPopub.Verifyuser_ID_legitimate, lastCode("VerifyUserCallback"));
        assertFalse(dialog.isShowing());

        UnityPlayer.messages.clear();
        // Once verified, a second check answers legitimate again without opening any dialog: the
        // latest dialog stays the earlier message dialog.
        Dialog message = ShadowDialog.getLatestDialog();
        bridge.AntiaddictCheck();
        assertEquals(AntiAddctionPopub.Verifyuser_ID_legitimate, lastCode("VerifyUserCallback"));
        assertSame(message, ShadowDialog.getLatestDialog());
    }

    @Test
    public void invalidIdShowsErrorAndExitIsNotCertified() throws Exception {
        bridge.AntiaddictCheck();
        IdCardDialog dialog = (IdCardDialog) ShadowDialog.getLatestDialog();
        // Differs from ADULT_ID only in its last character, so the local check-digit test rejects
        // it before any request.
        enter(dialog, "110101199003071234");
        assertEquals("身份证校验码错误，不是合法的身份证号码", text(dialog, R.id.tv_error_msg));
        // No request: the loading dialog never opened.
        assertSame(dialog, ShadowDialog.getLatestDialog());
        // -1 means no VerifyUserCallback was sent at all, so a failed local check tells Unity
        // nothing until the player exits.
        assertEquals(-1, lastCode("VerifyUserCallback"));

        dialog.findViewById(R.id.tv_exit).performClick();
        assertEquals(AntiAddctionPopub.Verifyuser_No_certification, lastCode("VerifyUserCallback"));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void minorPlaysOnlyInTheHoursAndPaysWithinLimits() throws Exception {
        setClock(2026, 6, 3, 20, 30); // a Wednesday
        bridge.AntiaddictCheck();
        IdCardDialog dialog = (IdCardDialog) ShadowDialog.getLatestDialog();
        enter(dialog, MINOR_ID);
        assertEquals("身份认证：未成年人", text(dialog, R.id.tv_confirm_type));
        // The number is recognised as a minor's and needs this confirmation tap before the
        // server's answer arrives.
        dialog.findViewById(R.id.tv_confirm).performClick();
        closeMessage();
        assertEquals(AntiAddctionPopub.Verifyuser_ID_legitimate, lastCode("VerifyUserCallback"));

        // The heartbeat follows the clock. The Wednesday evening is refused and the same hour on
        // Friday is allowed. Friday at 21:00 is refused again, and a holiday Monday evening is
        // allowed.
        bridge.SetHeartCallback();
        assertEquals(AntiAddctionPopub.Heart_Out_Of_Time, lastCode("HeartCallback"));
        setClock(2026, 6, 5, 20, 30); // Friday
        bridge.SetHeartCallback();
        assertEquals(AntiAddctionPopub.Heart_Allowed, lastCode("HeartCallback"));
        setClock(2026, 6, 5, 21, 0);
        bridge.SetHeartCallback();
        assertEquals(AntiAddctionPopub.Heart_Out_Of_Time, lastCode("HeartCallback"));
        setClock(2026, 2, 16, 20, 30); // a Monday, the Spring Festival's eve
        bridge.SetHeartCallback();
        assertEquals(AntiAddctionPopub.Heart_Allowed, lastCode("HeartCallback"));

        // Aged 11: 50 yuan a payment, 200 a month.
        bridge.PayCheck("60");
        // 60 is over the 50 single-payment limit.
        assertEquals(AntiAddctionPopub.Pay_Over_Single, lastCode("OnPayCheckCallback"));
        bridge.PayCheck("50");
        assertEquals(AntiAddctionPopub.Pay_Allowed, lastCode("OnPayCheckCallback"));
        // AddPayNum records 180 paid this month. Another 30 would make 210, over the 200 monthly
        // limit, though 30 alone is within the single-payment limit.
        bridge.AddPayNum("180");
        bridge.PayCheck("30");
        assertEquals(AntiAddctionPopub.Pay_Over_Month, lastCode("OnPayCheckCallback"));
    }

    private static void setClock(int year, int month, int day, int hour, int minute) {
        // The date-time is read as Shanghai local time and the fixed clock carries that zone, so
        // hour checks see exactly the given hour.
        ZoneId zone = ZoneId.of("Asia/Shanghai");
        AntiAddctionPopub.clock = Clock.fixed(LocalDateTime.of(year, month, day, hour, minute).atZone(zone).toInstant(), zone);
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    // Fills in the input screen and taps verify.
    private static void enter(Dialog dialog, String idNum) {
        ((TextView) dialog.findViewById(R.id.idcarddialog_name)).setText("张三");
        ((TextView) dialog.findViewById(R.id.idcarddialog_id)).setText(idNum);
        // Idling lets the main-thread work the tap posted run before the test looks at the dialog.
        dialog.findViewById(R.id.tv_renzheng).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Waits for the server's answer in the message dialog, closes it and gives its text.
    private static String closeMessage() throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        // The server's answer comes from another thread, so the loop keeps idling the main looper,
        // for up to ten seconds, until an AlertDialog is the latest dialog.
        while (!(ShadowDialog.getLatestDialog() instanceof AlertDialog) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        AlertDialog message = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(message.isShowing());
        // Closes the message, then idles so that whatever the click posts runs before the caller
        // checks Unity's messages.
        message.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(message).getMessage().toString();
    }

    // The code of the last message to Unity on callback, or -1 if there was none.
    private static int lastCode(String callback) throws Exception {
        String[] message = UnityJobs.last(callback);
        // message[2] is the payload, a JSON object with a numeric code.
        return message == null ? -1 : new JSONObject(message[2]).getInt("code");
    }
}
