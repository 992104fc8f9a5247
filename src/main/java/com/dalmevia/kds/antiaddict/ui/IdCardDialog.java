package com.dalmevia.kds.antiaddict.ui;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalmevia.kds.antiaddict.AntiAddctionPopub;
import com.dalmevia.kds.antiaddict.R;
import com.dalmevia.kds.antiaddict.data.AuthenticationLoginData;
import com.dalmevia.kds.antiaddict.data.IdCardUtil;
import com.dalmevia.kds.core.ui.WebViewActivity;
import com.dalmevia.kds.core.utils.AppUtil;
import com.dalmevia.kds.core.utils.DimenUtils;
import com.dalmevia.kds.core.utils.LogUtil;

import java.io.IOException;
import java.util.Calendar;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Real-name verification dialog with two screens: an input screen (name and ID fields) and a
 * confirm screen. The dialog only closes through the exit button or a successful server check.
 */
public class IdCardDialog extends Dialog {
    private static final String TAG = "IdCardDialog";
    LoadingDialog dialog;
    private EditText etId;
    private EditText etName;
    private TextView idcard_title;
    private RelativeLayout mRootView;
    private Activity mContext;
    private ImageView mimg;
    private TextView tvError;
    private TextView tvRenzheng;
    private TextView tv_confirm;
    private TextView tv_confirm_id;
    private TextView tv_confirm_name;
    private TextView tv_confirm_type;
    private TextView tv_exit;
    private TextView tv_reinput;
    private TextView tvidcard_top_info;

    public IdCardDialog(Activity activity) {
        super(activity);
        LogUtil.d(TAG, "IdCardDialog");
        this.mContext = activity;
        // Back key cannot dismiss, so the user must either verify or exit explicitly.
        setCancelable(false);
        init();
    }

    // Re-applies the immersive flags whenever the system bars become visible again.
    private void OnSystemUiVisibility() {
        // Re-applies the immersive flags every time the system bars' visibility changes, because
        // the flags set once in init() can be cleared later.
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            public void onSystemUiVisibilityChange(int visibility) {
                int flags;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    flags = 5894;
                } else {
                    flags = 1799;
                }
                IdCardDialog.this.getWindow().getDecorView().setSystemUiVisibility(flags);
            }
        });
    }

    private void init() {
        // This must come before setContentView; Android rejects feature requests once content has
        // been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.u1sw_antiaddition_idcarddialog);
        getWindow().getDecorView().setSystemUiVisibility(3846);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        this.idcard_title = findViewById(R.id.idcard_title);
        this.tv_confirm_id = findViewById(R.id.tv_confirm_id);
        this.tv_confirm_name = findViewById(R.id.tv_confirm_name);
        this.tv_confirm_type = findViewById(R.id.tv_confirm_type);
        this.tvidcard_top_info = findViewById(R.id.idcard_top_info);
        this.mimg = findViewById(R.id.antiaddition_goto_agetips);
        this.tv_reinput = findViewById(R.id.tv_reinput);
        this.tv_confirm = findViewById(R.id.tv_confirm);
        this.tv_exit = findViewById(R.id.tv_exit);
        this.tvRenzheng = findViewById(R.id.tv_renzheng);
        this.etId = findViewById(R.id.idcarddialog_id);
        this.etName = findViewById(R.id.idcarddialog_name);
        // The name field gets initial focus, even though it sits alongside the ID field.
        this.etName.requestFocus();
        this.tvError = findViewById(R.id.tv_error_msg);
        findViewById(R.id.img_gotoh5).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                LogUtil.d(IdCardDialog.TAG, "img_gotoh5");
                WebViewActivity.StartWebViewActivity(IdCardDialog.this.mContext, "https://games.example/addiction", 0);
            }
        });
        this.mimg.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AntiAddctionPopub.getInstance().showAgeTipsDialog();
            }
        });
        setCanceledOnTouchOutside(false);
        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawableResource(android.R.color.transparent);
            WindowManager.LayoutParams attributes = window.getAttributes();
            window.setGravity(Gravity.CENTER);
            window.setAttributes(attributes);
        }
        // The dialog always opens on the input screen.
        changeToInputId();
        OnSystemUiVisibility();
    }

    /**
     * Age is the current calendar year minus the four characters at index 6..9, ignoring month and
     * day. Someone born in the year 18 years ago counts as 18 before their birthday. A string
     * shorter than 10 characters throws from substring, and non-digits there throw
     * NumberFormatException.
     */
    public static int IdNOToAge(String idNumber) {
        return Calendar.getInstance().get(Calendar.YEAR) - Integer.parseInt(idNumber.substring(6, 10));
    }

    private void changeToConfirmId() {
        this.idcard_title.setText("实名认证信息确认");
        this.tv_confirm_id.setVisibility(View.VISIBLE);
        this.tv_confirm_name.setVisibility(View.VISIBLE);
        this.tv_confirm_type.setVisibility(View.VISIBLE);
        this.tv_confirm_id.setText("身份证：" + this.etId.getText().toString());
        this.tv_confirm_name.setText("姓名：" + this.etName.getText().toString());
        // More than 17 by year difference counts as adult, matching the direct-verify threshold in
        // the input screen.
        this.tv_confirm_type.setText("身份认证：" + (IdNOToAge(this.etId.getText().toString()) > 17 ? "成年人" : "未成年人"));
        findViewById(R.id.RelativeLayout01).setVisibility(View.GONE);
        findViewById(R.id.RelativeLayout02).setVisibility(View.GONE);
        this.tvError.setVisibility(View.GONE);
        findViewById(R.id.LinearLayout_verify_bts).setVisibility(View.GONE);
        findViewById(R.id.LinearLayout_confirm_bts).setVisibility(View.VISIBLE);
        this.tvidcard_top_info.setText("以下是您的实名登记信息，该信息仅用于实名登记，不会泄露于任何第三方，实名登记材料一旦填写确认将无法随意更改，请再次确认信息是否正确~\n如您提交的身份证信息未满18周岁，账号将纳入未成年人保护计划。\n按照国家新闻出版署《关于进一步严格管理 切实防止未成年人沉迷网络游戏的通知》及《关于防止未成年人沉迷网络游戏工作的通知》\n未成年人将仅可在周五、周六、周日和法定节假日每日20：00-21：00使用游戏服务。");
        // These listeners are replaced on every switch to this screen, so there is at most one of
        // each.
        this.tv_reinput.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                IdCardDialog.this.changeToInputId();
            }
        });
        this.tv_confirm.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                IdCardDialog.this.verifyID();
            }
        });
    }

    private void changeToInputId() {
        this.idcard_title.setText("需要实名才能进行游戏");
        this.tv_confirm_id.setVisibility(View.GONE);
        this.tv_confirm_name.setVisibility(View.GONE);
        this.tv_confirm_type.setVisibility(View.GONE);
        findViewById(R.id.RelativeLayout01).setVisibility(View.VISIBLE);
        findViewById(R.id.RelativeLayout02).setVisibility(View.VISIBLE);
        this.tvError.setVisibility(View.VISIBLE);
        // Clears any previous error so a stale message is not shown after returning from confirm
        // or a failed request.
        this.tvError.setText("");
        findViewById(R.id.LinearLayout_verify_bts).setVisibility(View.VISIBLE);
        findViewById(R.id.LinearLayout_confirm_bts).setVisibility(View.GONE);
        this.tvidcard_top_info.setText("亲爱的玩家：\n    为积极落实国家新闻出版署下发的《关于进一步严格管理 切实防止未成年人沉迷网络游戏的通知》及《关于防止未成年人沉迷网络游戏工作的通知》，我们需要您完成实名认证才能进行游戏。对于8周岁以上的未成年玩家，我们仅会在每周五、六、日和法定节假日的20-21时提供游戏服务。\n    该信息仅用于实名登记，我们会对大家的个人信息严格保密。让我们共同呵护未成年玩家，感谢每一位玩家的理解与支持。 ");
        this.tvRenzheng.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // If either field is blank, the click does nothing and no error is shown. Adults
                // skip the confirm screen and go straight to the server check. Minors must first
                // see and accept the confirm screen.
                if (!IdCardDialog.this.etId.getText().toString().trim().equals("") && !IdCardDialog.this.etName.getText().toString().trim().equals("")) {
                    String checkIdCard = IdCardUtil.checkIdCard(IdCardDialog.this.etId.getText().toString());
                    if (checkIdCard.equals("yes")) {
                        if (IdCardDialog.IdNOToAge(IdCardDialog.this.etId.getText().toString()) > 17) {
                            IdCardDialog.this.verifyID();
                            return;
                        } else {
                            IdCardDialog.this.changeToConfirmId();
                            return;
                        }
                    }
                    // checkIdCard returns "yes" on success; any other value is shown to the user
                    // as the error text.
                    IdCardDialog.this.tvError.setText(checkIdCard);
                }
            }
        });
        this.tv_exit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                IdCardDialog.this.dismiss();
                AntiAddctionPopub.getInstance().SendAntiaddictCheck(AntiAddctionPopub.Verifyuser_No_certification, "该用户没有认证");
            }
        });
    }

    public void refreshAgeTips(boolean isNeedShow, int age, int leftMargin, int topMargin, int widthDp, int heightDp) {
        LogUtil.d("aa.cn", "IdCardDialog_refreshAgeTips,param:,isneedshow=" + isNeedShow + ",age=" + age + ",x=" + leftMargin + ",y=" + topMargin);
        // A negative margin or isNeedShow false hides the badge. Width and height are given in dp
        // and converted, but the margins are applied as raw pixels.
        if (leftMargin < 0 || topMargin < 0 || !isNeedShow) {
            this.mimg.setVisibility(View.GONE);
            return;
        }
        this.mimg.setVisibility(View.VISIBLE);
        // Age below 9 uses the 8+ badge, 9 to 12 uses the 12+ badge, and anything else uses the
        // 16+ badge.
        if (age < 9) {
            this.mimg.setBackground(this.mContext.getResources().getDrawable(R.drawable.agetips_8));
        } else if (age < 13) {
            this.mimg.setBackground(this.mContext.getResources().getDrawable(R.drawable.agetips_12));
        } else {
            this.mimg.setBackground(this.mContext.getResources().getDrawable(R.drawable.agetips_16));
        }
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) this.mimg.getLayoutParams();
        layoutParams.width = DimenUtils.dp2px(this.mContext, widthDp);
        layoutParams.height = DimenUtils.dp2px(this.mContext, heightDp);
        layoutParams.leftMargin = leftMargin;
        layoutParams.topMargin = topMargin;
        this.mimg.setLayoutParams(layoutParams);
    }

    private void adjustDialogWidth() {
    }

    private void showloading() {
        // Closes any earlier loading dialog first, so at most one is tracked and shown.
        closeloading();
        this.dialog = new LoadingDialog(this.mContext, "玩命加载中...");
        this.dialog.show();
    }

    private void closeloading() {
        if (this.dialog != null && this.dialog.mLoadingDialog.isShowing()) {
            this.dialog.close();
        }
        // Always cleared, even when the dialog was already hidden, so the next showloading starts
        // clean.
        this.dialog = null;
    }

    private void verifyID() {
        showloading();
        this.tvError.setText("");
        LogUtil.d("aa.cn", "verifyID,url = " + AntiAddctionPopub.getInstance().get_hosturl());
        // Locale.ROOT keeps the upper-casing of the ID (e.g. a trailing 'x') independent of the
        // device locale.
        FormBody requestBody = new FormBody.Builder().add("name", this.etName.getText().toString().trim()).add("idNum", this.etId.getText().toString().trim().toUpperCase(Locale.ROOT)).build();
        // An empty user id is sent as "0" rather than omitting the header.
        Request request = new Request.Builder().url(AntiAddctionPopub.getInstance().get_hosturl() + "/addiction/authenticationCheck").addHeader("gameId", AntiAddctionPopub.getInstance().get_gameid()).addHeader("userId", TextUtils.isEmpty(AntiAddctionPopub.getInstance().get_userid()) ? "0" : AntiAddctionPopub.getInstance().get_userid()).addHeader("deviceId", AppUtil.getAndroidID()).post(requestBody).build();
        AntiAddctionPopub.getInstance().getOkHttpClient()
                .newCall(request)
                .enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                LogUtil.d("aa.cn", "verifyID_onFailure");
                mContext.runOnUiThread(new Runnable() {
                    public void run() {
                        closeloading();
                        changeToInputId();
                        tvError.setText("网络错误，请重试");
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Closing the loading dialog is posted before the body is read on the callback
                // thread. A slow or failing read therefore no longer keeps the spinner up.
                mContext.runOnUiThread(new Runnable() {
                    public void run() {
                        closeloading();
                    }
                });
                String body = response.body().string();
                final AuthenticationLoginData result = new AuthenticationLoginData(body);
                LogUtil.d("aa.cn", "verifyID_onResponse_param:response=" + body + result.getData() + result.getMsg() + result.isSucess());
                if (result.isSucess()) {
                    // A successful result with data "0" is the only path that dismisses this
                    // dialog. Any other data value returns to the input screen showing "data!msg".
                    if (TextUtils.equals(result.getData(), "0")) {
                        mContext.runOnUiThread(new Runnable() {
                            public void run() {
                                dismiss();
                                AntiAddctionPopub.getInstance().showMessageDialog(result.getMsg(), AntiAddctionPopub.Verifyuser_ID_legitimate);
                            }
                        });
                        return;
                    } else {
                        mContext.runOnUiThread(new Runnable() {
                            public void run() {
                                changeToInputId();
                                tvError.setText(result.getData() + "!" + result.getMsg());
                            }
                        });
                        return;
                    }
                }
                // When the result is not successful, only the server message is shown on the input
                // screen.
                mContext.runOnUiThread(new Runnable() {
                    public void run() {
                        changeToInputId();
                        tvError.setText(result.getMsg());
                    }
                });
            }
        });
    }
}
