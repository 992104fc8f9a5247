/*
 * Broadcast receiver that handles Firebase message broadcasts itself, as an alternative to
 * MyFirebaseMessagingService. onReceive first aborts the broadcast, then reads the
 * gcm.notification.* extras and the manifest meta-data "app_activity_name". If both title and body
 * are present, it starts a thread that builds and posts the notification, and it sends
 * {"title","desc"} JSON to FFFireBasePush's listener. The target activity name is kept in the
 * static mAppActivityName, which onReceive sets before the thread reads it.
 */
package com.dalmevia.kds.firebase.pushsdk;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.dalmevia.kds.pushsdk.R;
import com.google.firebase.messaging.Constants;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Map;

import org.json.JSONObject;

/**
 * Other_fcm_receiver_demo
 */
public class OtherFirebaseMessagingService extends BroadcastReceiver {

    private static final String TAG = "OtherFirebaseMessaging";

    /**
     * Filled on the first getData call and reused afterwards, so later calls on the same receiver
     * return the first result whatever bundle they pass.
     */
    private Map<String, String> data;

    // fcm default channel_name
    private static final String CHANNEL_NAME = "FCM";
    // fcm default channel_id
    private static final String CHANNEL_ID = "fcm_default_channel";

    @Override
    public void onReceive(Context context, Intent intent) {
        // For an ordered broadcast, this stops delivery to lower-priority receivers, so only this
        // receiver handles the message.
        abortBroadcast();
        Bundle bundle = intent.getExtras();
        String title = intent.getStringExtra("gcm.notification.title");
        String body = intent.getStringExtra("gcm.notification.body");
        String color = intent.getStringExtra("gcm.notification.color");
        String sound = intent.getStringExtra("gcm.notification.sound");
        String click_action = intent.getStringExtra("gcm.notification.click_action");
        String icon = intent.getStringExtra("gcm.notification.icon");
        String image = intent.getStringExtra("gcm.notification.image");
        // This local variable hides the field of the same name; getData fills the field as a side
        // effect.
        Map<String, String> data = getData(bundle);
        Log.e(TAG, "onReceive: title===" + title + ";body=" + body + ";color=" + color + ";sound=" + sound + ";click_action=" + click_action + ";icon=" + icon + ";image=" + image);
        Log.e(TAG, "onReceive: data===" + data);
        // getMetaData returns null when the key is missing, and sendNotification then uses the
        // launcher activity.
        mAppActivityName = getMetaData(context, "app_activity_name");
        Log.e(TAG, "mAppActivityName===" + mAppActivityName);
        try {
            // A message without both a title and a body is dropped: no notification is posted and
            // the listener is not called.
            if (TextUtils.isEmpty(title) || TextUtils.isEmpty(body)) {
                return;
            }
            sendNotification(context, icon, title, body, click_action, color, image);
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("title", title);
            jsonObject.put("desc", body);
            // Called on the receiver's thread right after the notification thread starts, so it
            // may run before the notification is posted.
            if (FFFireBasePush.getInstance().mListener != null) {
                FFFireBasePush.getInstance().mListener.onNotice(jsonObject.toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void sendNotification(Context context, String icon, String title, String body, String click_action, String color, String image) {

        // Work moves to a new thread because the image download below blocks, and onReceive runs
        // on the main thread.
        new Thread() {
            @Override
            public void run() {
                Bundle bundle = new Bundle();
                bundle.putString("title", title);
                bundle.putString("desc", body);

                Intent intent = new Intent();
                int notificationId = (int) System.currentTimeMillis();
                if (TextUtils.isEmpty(click_action)) {
                    // Reset to null so that a failed class lookup below leaves nothing to show,
                    // and the thread returns without posting.
                    intent = null;
                    // A configured activity class is opened directly; if the name is set but no
                    // class has that name, the intent stays null and no notification appears.
                    if (mAppActivityName != null && !mAppActivityName.isEmpty()) {
                        try {
                            Class<?> cls = Class.forName(mAppActivityName);
                            intent = new Intent(context, cls);
                        } catch (ClassNotFoundException e) {
                            e.printStackTrace();
                        }
                    } else {
                        intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
                    }
                    if (intent == null) { return; }
                    intent.putExtras(bundle);
                } else {
                    // A click action is resolved by intent filter, with the DEFAULT category, and
                    // without the title and desc extras.
                    intent.setAction(click_action);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                }
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // Request code 0 is shared by all notifications from this receiver. FLAG_UPDATE_CURRENT
                // replaces its extras with the latest message; API 31+ also needs FLAG_IMMUTABLE.
                PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

                NotificationCompat.Builder notificationBuilder =
                        new NotificationCompat.Builder(context, CHANNEL_ID)
                                .setSmallIcon(getResource(context, "app_small_icon"))
                                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), getAppIcon(context)))
                                .setContentTitle(title)
                                .setContentText(body)
                                .setAutoCancel(true)
                                .setSound(defaultSoundUri)
                                .setContentIntent(pendingIntent);

                if (!TextUtils.isEmpty(color)) {
                    try {
                        notificationBuilder.setColor(Color.parseColor(color));
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    }
                }
                try {
                    // Only IOException is caught here, which includes a malformed URL; any other
                    // runtime error ends the thread before notify is called.
                    if (image != null && !"".equals(image)) {
                        URL url = new URL(image);
                        try (InputStream in = url.openConnection().getInputStream()) {
                            Bitmap bigViewBitmap = BitmapFactory.decodeStream(in);
                            notificationBuilder.setStyle(new NotificationCompat.BigPictureStyle()
                                    .bigPicture(bigViewBitmap).setSummaryText(body));
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }

                NotificationManager notificationManager =
                        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                // Creating an existing channel again does not reset settings the user has changed,
                // so this can run for every message.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    NotificationChannel channel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);
                    notificationManager.createNotificationChannel(channel);
                }
                // The id comes from the current time, so separate messages normally produce
                // separate notifications.
                notificationManager.notify(notificationId, notificationBuilder.build());
            }
        }.start();
    }

    public Map<String, String> getData(Bundle bundle) {
        if (data == null) {
            // The result depends on the bundle passed on the first call; it is kept in the data
            // field after that.
            data = Constants.MessagePayloadKeys.extractDeveloperDefinedPayload(bundle);
        }
        return data;
    }

    /**
     * getAppIcon
     *
     * @param context
     * @return icon
     */
    public static int getAppIcon(Context context) {
        // Returns 0 when the package lookup fails.
        int icon = 0;
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            icon = packageInfo.applicationInfo.icon;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return icon;
    }

    public int getResource(Context context, String resName) {
        // Falls back to the app icon when the app defines no drawable with this name.
        int resId = context.getResources().getIdentifier(resName, "drawable", context.getPackageName());
        if (resId == 0)
            resId = getAppIcon(context);
        return resId;
    }

    public int getNotificationIcon() {
        return R.drawable.app_small_icon;
    }

    /**
     * Static, so it is shared by every instance of this receiver and replaced on each onReceive.
     */
    private static String mAppActivityName = "";

    public static String getMetaData(Context context, String key) {
        ApplicationInfo appInfo ;
        try{
            appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if(appInfo != null
                    && appInfo.metaData != null
                    && appInfo.metaData.containsKey(key)){
                // Appending "" turns any stored type into text, so a number or boolean meta-data
                // value comes back as its string form.
                return appInfo.metaData.get(key)+"";
            }else{
                Log.e(TAG, "The meta-data key is not exists." + key);
            }
        }catch(Exception e) {
            e.printStackTrace();
        }
        // Reached when the key is missing or the lookup throws; callers get null in both cases.
        return null;
    }
}
