/*
 * Firebase messaging service that shows a system notification for each message with a notification
 * payload, and records refreshed tokens in FFFireBasePush. onMessageReceived passes the payload to
 * sendNotification. That method picks the tap target: the click action, or the launcher activity
 * with title and desc extras. It then adds an icon found by resource name, an optional color and
 * an optional big picture downloaded in place. Finally it creates the "fcm_default_channel"
 * channel on Android O and later, and posts the notification under an id taken from the current
 * time. Messages with only data are logged and nothing is shown.
 */
package com.dalmevia.kds.firebase.pushsdk;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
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
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.InputStream;
import java.net.URL;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMsgService";

    // fcm default channel_name
    private static final String CHANNEL_NAME = "FCM";

    //收到的通知消息直接在status栏中显示
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        Log.e(TAG, "onMessageReceived: ____________________________收到消息");
        Log.d(TAG, "From: " + remoteMessage.getFrom());

        Log.d(TAG, "Message data payload: " + remoteMessage.getData());

        // Data-only messages have no notification part and produce no notification here.
        if (remoteMessage.getNotification() != null) {
            Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
            sendNotification(remoteMessage.getNotification());
        }
    }

    @Override
    public void onNewToken(String token) {
        Log.d(TAG, "Refreshed token: " + token);
        sendRegistrationToServer(token);
    }

    //这里没发送给谁 而是本地记录一下
    private void sendRegistrationToServer(String token) {
        // Kept only in memory; the value is lost when the process ends, until the token is fetched
        // again.
        FFFireBasePush.getInstance().FCMToken = token;
    }

    private void sendNotification(RemoteMessage.Notification notification) {

        Bundle bundle = new Bundle();
        bundle.putString("title", notification.getTitle());
        bundle.putString("desc", notification.getBody());

        Intent intent = new Intent();
        // The cast keeps the low 32 bits of the millisecond clock, so each message normally gets a
        // new id and does not replace an earlier notification.
        int notificationId = (int) System.currentTimeMillis();
        if (TextUtils.isEmpty(notification.getClickAction())) {
            // Without a click action, a tap opens the app's launcher activity with title and desc
            // as extras. If there is no launcher activity, no notification is posted.
            intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
            if (intent == null) {
                return;
            }
            intent.putExtras(bundle);
        } else {
            // With a click action, the tap goes to an activity whose intent filter matches this
            // action and the DEFAULT category; the title and desc extras are not attached on this
            // path.
            intent.setAction(notification.getClickAction());
            intent.addCategory(Intent.CATEGORY_DEFAULT);
        }
        // NEW_TASK is required because the activity is started from a Service context rather than
        // from an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Request code 0 makes every notification share one PendingIntent. FLAG_UPDATE_CURRENT
        // replaces its extras with the latest message; API 31+ also needs FLAG_IMMUTABLE.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        String color = notification.getColor();
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, "fcm_default_channel")
                        .setSmallIcon(getResource(this, "app_small_icon"))
                        .setContentTitle(notification.getTitle())
                        .setContentText(notification.getBody())
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setContentIntent(pendingIntent);
        // An unparsable color is skipped; the notification is posted without it.
        if (!TextUtils.isEmpty(color)) {
            // Color.parseColor throws IllegalArgumentException for unknown color text.
            try {
                notificationBuilder.setColor(Color.parseColor(color));
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }

        try {
            // The image is downloaded before the notification is posted, so a slow server delays
            // it. Any failure just leaves out the big-picture style.
            if (notification.getImageUrl() != null) {
                String imageUrl = notification.getImageUrl().toString();
                if (imageUrl != null && !"".equals(imageUrl)) {
                    URL url = new URL(imageUrl);
                    try (InputStream in = url.openConnection().getInputStream()) {
                        Bitmap image = BitmapFactory.decodeStream(in);
                        notificationBuilder.setStyle(new NotificationCompat.BigPictureStyle()
                                .bigPicture(image)
                                .setSummaryText(notification.getBody()));
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Runs on every message; creating a channel that already exists does not reset
            // settings the user has changed.
            NotificationChannel channel = new NotificationChannel("fcm_default_channel", CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }
        notificationManager.notify(notificationId, notificationBuilder.build());
    }

    /**
     * getAppIcon
     *
     * @param context
     * @return icon
     */
    public static int getAppIcon(Context context) {
        // Stays 0 if the package lookup fails.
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
        // getIdentifier returns 0 when the app has no drawable with that name, and the app icon is
        // used instead.
        int resId = context.getResources().getIdentifier(resName, "drawable", context.getPackageName());
        if (resId == 0)
            resId = getAppIcon(context);
        return resId;
    }

    public int getNotificationIcon() {
        // Resolved when the library is compiled, unlike getResource, which looks the name up in
        // the app's package at run time.
        return R.drawable.app_small_icon;
    }
}
