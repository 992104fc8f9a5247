package com.dalmevia.kds.antiaddict;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.icu.util.ChineseCalendar;
import android.icu.util.TimeZone;
import android.icu.util.ULocale;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.dalmevia.kds.antiaddict.ui.IdCardDialog;
import com.dalmevia.kds.core.CpsSDKListener;
import com.dalmevia.kds.core.config.CPSChannelConfig;
import com.dalmevia.kds.core.ui.WebViewActivity;
import com.dalmevia.kds.core.utils.ActivityUtil;
import com.dalmevia.kds.core.utils.DimenUtils;
import com.dalmevia.kds.core.utils.LogUtil;

import java.math.BigDecimal;
import java.time.Clock;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.Period;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

import okhttp3.OkHttpClient;

/**
 * Anti-addiction for players in China: the real-name check (IdCardDialog, answered through
 * VerifyUserCallback), the play time of minors (HeartCallback), the pay limits of minors
 * (OnPayCheckCallback) and the age-rating badge. A verified player's date of birth and each
 * month's paid sum are kept per user in the app's preferences.
 */
public class AntiAddctionPopub {
    private static final String TAG = "AntiAddctionPopub";
    private static final String PREFS = "cps_antiaddict";
    private static final String KEY_BIRTH = "birth_";
    private static final String KEY_PAID = "paid_";

    // VerifyUserCallback codes
    public static final int Verifyuser_ID_legitimate = 0;
    public static final int Verifyuser_No_certification = 1;
    // HeartCallback codes
    public static final int Heart_Allowed = 0;
    public static final int Heart_No_certification = 1;
    public static final int Heart_Out_Of_Time = 2;
    // OnPayCheckCallback codes
    public static final int Pay_Allowed = 0;
    public static final int Pay_No_certification = 1;
    public static final int Pay_Under_Eight = 2;
    public static final int Pay_Over_Single = 3;
    public static final int Pay_Over_Month = 4;

    private static final String MINOR_TIME_RULE = "未成年人仅可在周五、周六、周日和法定节假日每日20:00-21:00使用游戏服务";

    /** The clock the play-time, age and month rules read; only tests set another. */
    static Clock clock = Clock.systemDefaultZone();

    private static AntiAddctionPopub _INSTANCE;
    private final OkHttpClient mOkHttpClient = new OkHttpClient();
    private String mHostUrl;
    private String mGameId;
    private String mUserId;
    private CpsSDKListener mListener;
    private IdCardDialog mIdCardDialog;
    // The badge over the game and where ShowAgeTips put it (margins in px, size in dp).
    private ImageView mAgeTips;
    private boolean mAgeTipsShown;
    private int mTipsX, mTipsY, mTipsWidth, mTipsHeight;
    private int mTipsAge = 16;
    private String mTipsUrl;

    public static AntiAddctionPopub getInstance() {
        if (_INSTANCE == null) {
            _INSTANCE = new AntiAddctionPopub();
        }
        return _INSTANCE;
    }

    public String get_hosturl() {
        return mHostUrl;
    }

    public String get_gameid() {
        return mGameId;
    }

    public String get_userid() {
        return mUserId;
    }

    public OkHttpClient getOkHttpClient() {
        return mOkHttpClient;
    }

    /** Answers at once for a user verified before, else asks for name and ID in IdCardDialog. */
    public void antiaddictCheck(CpsSDKListener listener, String userId) {
        LogUtil.d(TAG, "antiaddictCheck,userId=" + userId);
        mListener = listener;
        mUserId = userId;
        mHostUrl = CPSChannelConfig.getInstance().getPassportUrl();
        mGameId = CPSChannelConfig.getInstance().getGameId();
        if (birthOf(userId) != null) {
            SendAntiaddictCheck(Verifyuser_ID_legitimate, "该用户已实名认证");
            return;
        }
        final Activity act = ActivityUtil.getInstance().getAct();
        act.runOnUiThread(new Runnable() {
            public void run() {
                mIdCardDialog = new IdCardDialog(act);
                mIdCardDialog.refreshAgeTips(mAgeTipsShown, mTipsAge, mTipsX, mTipsY, mTipsWidth, mTipsHeight);
                mIdCardDialog.show();
            }
        });
    }

    public void SendAntiaddictCheck(int code, String msg) {
        mListener.onAntiaddictCheckCallback(code, msg);
    }

    /**
     * Shows the server's message and reports code once the player closes it. IdCardDialog calls
     * this with Verifyuser_ID_legitimate only after the server accepted the ID in its field, so the
     * user's date of birth is kept then.
     */
    public void showMessageDialog(final String msg, final int code) {
        if (code == Verifyuser_ID_legitimate) {
            EditText etId = mIdCardDialog.findViewById(R.id.idcarddialog_id);
            prefs().edit().putString(KEY_BIRTH + mUserId, etId.getText().toString().trim().substring(6, 14)).apply();
        }
        new AlertDialog.Builder(ActivityUtil.getInstance().getAct())
                .setMessage(msg)
                .setCancelable(false)
                .setPositiveButton("确定", (dialog, which) -> SendAntiaddictCheck(code, msg))
                .show();
    }

    /** Reports whether the verified player may play now; minors only in the hours of the rule. */
    public void setHeartCallback(CpsSDKListener listener) {
        String birth = birthOf(mUserId);
        if (birth == null) {
            listener.onHeartCallback(Heart_No_certification, "该用户没有认证");
        } else if (ageOf(birth) >= 18 || isMinorPlayTime(LocalDateTime.now(clock))) {
            listener.onHeartCallback(Heart_Allowed, "可以进行游戏");
        } else {
            listener.onHeartCallback(Heart_Out_Of_Time, MINOR_TIME_RULE);
        }
    }

    /** Checks one payment (in yuan) against the limits of the verified player's age. */
    public void paycheck(String money, CpsSDKListener listener) {
        String birth = birthOf(mUserId);
        if (birth == null) {
            listener.onPayCheckCallback(Pay_No_certification, "该用户没有认证");
            return;
        }
        int age = ageOf(birth);
        if (age >= 18) {
            listener.onPayCheckCallback(Pay_Allowed, "可以充值");
            return;
        }
        if (age < 8) {
            listener.onPayCheckCallback(Pay_Under_Eight, "未满8周岁的用户不能充值");
            return;
        }
        // Limits in fen: 8 to 15 years 50 yuan a payment and 200 a month; 16 and 17 years 100 and 400.
        long single = age < 16 ? 5000 : 10000;
        long month = single * 4;
        String rule = (age < 16 ? "8周岁以上未满16周岁" : "16周岁以上未满18周岁") + "的用户，单次充值不得超过"
                + single / 100 + "元，每月充值累计不得超过" + month / 100 + "元";
        long amount = toFen(money);
        if (amount > single) {
            listener.onPayCheckCallback(Pay_Over_Single, rule);
        } else if (prefs().getLong(paidKey(), 0) + amount > month) {
            listener.onPayCheckCallback(Pay_Over_Month, rule);
        } else {
            listener.onPayCheckCallback(Pay_Allowed, "可以充值");
        }
    }

    /** Adds a made payment (in yuan) to this month's sum of the current user. */
    public void AddPayNum(String money) {
        String key = paidKey();
        SharedPreferences prefs = prefs();
        prefs.edit().putLong(key, prefs.getLong(key, 0) + toFen(money)).apply();
    }

    /**
     * Shows the age-rating badge over the game at (x, y) px, width x height dp; mode is the rating
     * age (below 9 the 8+ badge, below 13 the 12+ one, else 16+) and urlpath the notice's page.
     */
    public void ShowAgeTips(final int x, final int y, final int width, final int height, final int mode, String urlpath) {
        mAgeTipsShown = true;
        mTipsX = x;
        mTipsY = y;
        mTipsWidth = width;
        mTipsHeight = height;
        mTipsAge = mode;
        mTipsUrl = urlpath;
        final Activity act = ActivityUtil.getInstance().getAct();
        act.runOnUiThread(new Runnable() {
            public void run() {
                if (mAgeTips == null || mAgeTips.getContext() != act) {
                    mAgeTips = new ImageView(act);
                    mAgeTips.setOnClickListener(v -> showAgeTipsDialog());
                    act.addContentView(mAgeTips, new FrameLayout.LayoutParams(0, 0));
                }
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                        DimenUtils.dp2px(act, width), DimenUtils.dp2px(act, height));
                params.leftMargin = x;
                params.topMargin = y;
                mAgeTips.setLayoutParams(params);
                mAgeTips.setBackgroundResource(mode < 9 ? R.drawable.agetips_8 : mode < 13 ? R.drawable.agetips_12 : R.drawable.agetips_16);
                mAgeTips.setVisibility(View.VISIBLE);
                if (mIdCardDialog != null) {
                    mIdCardDialog.refreshAgeTips(true, mode, x, y, width, height);
                }
            }
        });
    }

    public void HideAgeTips() {
        mAgeTipsShown = false;
        ActivityUtil.getInstance().getAct().runOnUiThread(new Runnable() {
            public void run() {
                if (mAgeTips != null) {
                    mAgeTips.setVisibility(View.GONE);
                }
                if (mIdCardDialog != null) {
                    mIdCardDialog.refreshAgeTips(false, mTipsAge, mTipsX, mTipsY, mTipsWidth, mTipsHeight);
                }
            }
        });
    }

    /** The badge's notice: the page ShowAgeTips named, else the rating's text. */
    public void showAgeTipsDialog() {
        Activity act = ActivityUtil.getInstance().getAct();
        if (!TextUtils.isEmpty(mTipsUrl)) {
            WebViewActivity.StartWebViewActivity(act, mTipsUrl, 0);
            return;
        }
        int rating = mTipsAge < 9 ? 8 : mTipsAge < 13 ? 12 : 16;
        new AlertDialog.Builder(act)
                .setTitle("适龄提示")
                .setMessage("本游戏适合" + rating + "周岁以上的用户使用。\n" + MINOR_TIME_RULE + "，请在监护人的指导下合理安排游戏时间。")
                .setPositiveButton("确定", null)
                .show();
    }

    // Friday to Sunday and statutory holidays, 20:00 to 21:00.
    static boolean isMinorPlayTime(LocalDateTime now) {
        DayOfWeek day = now.getDayOfWeek();
        boolean playDay = day == DayOfWeek.FRIDAY || day == DayOfWeek.SATURDAY || day == DayOfWeek.SUNDAY
                || isHoliday(now.toLocalDate());
        return playDay && now.getHour() == 20;
    }

    /**
     * The statutory holidays: New Year's Day, the Spring Festival (its eve and first three days),
     * Qingming, Labour Day (May 1 and 2), the Dragon Boat and Mid-Autumn festivals and National
     * Day (October 1 to 3).
     */
    static boolean isHoliday(LocalDate date) {
        int monthDay = date.getMonthValue() * 100 + date.getDayOfMonth();
        int year = date.getYear() % 100;
        // Qingming falls on April 4 or 5 in this century.
        int qingming = 400 + (int) (year * 0.2422 + 4.81) - year / 4;
        if (monthDay == 101 || monthDay == 501 || monthDay == 502 || (monthDay >= 1001 && monthDay <= 1003)
                || monthDay == qingming) {
            return true;
        }
        ChineseCalendar lunar = new ChineseCalendar(TimeZone.GMT_ZONE, ULocale.CHINA);
        lunar.setTimeInMillis(date.atTime(12, 0).toInstant(ZoneOffset.UTC).toEpochMilli());
        int lunarDay = lunar.get(ChineseCalendar.IS_LEAP_MONTH) == 1 ? 0
                : (lunar.get(ChineseCalendar.MONTH) + 1) * 100 + lunar.get(ChineseCalendar.DAY_OF_MONTH);
        lunar.add(ChineseCalendar.DAY_OF_MONTH, 1);
        boolean newYearsEve = lunar.get(ChineseCalendar.MONTH) == 0 && lunar.get(ChineseCalendar.DAY_OF_MONTH) == 1
                && lunar.get(ChineseCalendar.IS_LEAP_MONTH) == 0;
        return newYearsEve || (lunarDay >= 101 && lunarDay <= 103) || lunarDay == 505 || lunarDay == 815;
    }

    private SharedPreferences prefs() {
        return ActivityUtil.getInstance().getAct().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    // The verified user's date of birth (yyyyMMdd), or null if the user was never verified.
    private String birthOf(String userId) {
        return prefs().getString(KEY_BIRTH + userId, null);
    }

    private static int ageOf(String birth) {
        LocalDate born = LocalDate.parse(birth, DateTimeFormatter.BASIC_ISO_DATE);
        return Period.between(born, LocalDate.now(clock)).getYears();
    }

    // This month's paid sum of the current user.
    private String paidKey() {
        return KEY_PAID + mUserId + "_" + LocalDate.now(clock).format(DateTimeFormatter.ofPattern("yyyyMM"));
    }

    private static long toFen(String money) {
        return new BigDecimal(money.trim()).movePointRight(2).longValue();
    }
}
