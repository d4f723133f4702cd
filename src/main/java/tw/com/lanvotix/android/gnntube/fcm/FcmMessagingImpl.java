/*
 * Handles Firebase Cloud Messaging events: a refreshed token is posted to the account's API
 * server, and data messages become system notifications that open GnntubeActivity. handleMessage
 * parses the message type and URL-encoded text, chooses which extras the intent carries, wraps the
 * intent in a back stack and hands the PendingIntent to sendNotification. sendNotification applies
 * the user's preferences; below Android O it sets sound and vibration on each notification, while
 * from O on the shared channel governs them. registerLiveTopic and setNotificationChannel are
 * static and use no service state, so they can be called with any context.
 */
package tw.com.lanvotix.android.gnntube.fcm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.net.URLDecoder;
import java.util.Map;

import tw.com.lanvotix.android.account.BahamutAccount;
import tw.com.lanvotix.android.api.RequestParams;
import tw.com.lanvotix.android.api.callback.ApiCallback;
import tw.com.lanvotix.android.gnntube.GnntubeActivity;
import tw.com.lanvotix.android.gnntube.R;
import tw.com.lanvotix.android.gnntube.utils.DebugLog;
import tw.com.lanvotix.android.gnntube.utils.Modules;
import tw.com.lanvotix.android.gnntube.utils.Utils;

public class FcmMessagingImpl extends FirebaseMessagingService {

    private static final String TAG = "FcmMessagingImpl";
    private static final int REQUEST_MAIN = 1;
    public static final String NOTIFICATION_CHANNEL_ID = "gnntube";

    @Override
    public void onNewToken(String token) {

        super.onNewToken(token);

        DebugLog.printE(TAG, "Refreshed token");

        sendTokenToServer(this, token);
    }

    /**
     * Sends the registration id with the app's version code and the account's CSRF verify code.
     * The same code is added as a cookie before the post, so the request carries it both as a
     * parameter and as a cookie. The callback adds no handling of its own, so the reply is not
     * acted on here.
     */
    public static void sendTokenToServer(Context context, String registrationId) {

        BahamutAccount account = BahamutAccount.getInstance(context);

        String vcode = account.getCsrfVerifyCode();

        RequestParams params = new RequestParams();
        params.put("reg", registrationId);
        params.put("v", String.valueOf(Utils.getVersionCode(context)));
        params.put("vcode", vcode);

        account.getCookieStore().addCsrfVCodeCookie(vcode);

        String url = context.getString(
            R.string.BAHA_API_SERVER, context.getString(R.string.GNNTUBE_GCM_REGISTER));
                    
        account.post(url, params, new ApiCallback(true) { });
    }

    /**
     * Subscribes to the live_on_android topic; the outcome is only logged and a failure is not
     * retried.
     */
    public static void registerLiveTopic() {

        FirebaseMessaging.getInstance().subscribeToTopic("live_on_android")
            .addOnCompleteListener(new OnCompleteListener<Void>() {

                @Override
                public void onComplete(@NonNull Task<Void> task) {

                    if(task.isSuccessful())

                        DebugLog.printD("topic", "register topic successful");
                    else
                        DebugLog.printE("topic","register topic failed, message = " +
                            (task.getException() == null ? "" : task.getException().getMessage()));
                }
        });
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {

        DebugLog.printD(TAG, "onMessageReceived from " + message.getFrom());

        if(message.getNotification() != null)
            DebugLog.printD(TAG, "Notification Message Body: " + message.getNotification().getBody());

        // Any message with a data map goes to handleMessage, including an empty map, which
        // handleMessage then drops.
        if(message.getData() != null) {

            DebugLog.printD(TAG, "Data" + message.getData().toString());
            handleMessage(message);
        }
    }

    private void handleMessage(RemoteMessage message) {

        String str;
        Map<String, String> data = message.getData();

        int type;

        // A missing or non-numeric "type" (for example "abc") or a missing "message" throws here,
        // and the message is dropped with no notification.
        try {

            type = Integer.parseInt(data.get("type"));
            str = URLDecoder.decode(data.get("message"), "UTF-8");
        }
        catch(Exception e) {

            DebugLog.printStackTrace(e);
            return;
        }

        // May be null; it goes into the intent only for the video types below.
        String youtube_id = data.get("youtube");

        Intent intent = new Intent(this, GnntubeActivity.class);
        intent.putExtra("type", type);

        // Video types pass the YouTube id, and the live and message types open the activity without it.
        // Any other type shows no notification.
        switch(type) {

            case Modules.TYPE_CRAZY:
            case Modules.TYPE_LIVE_HISTORY:
            case Modules.TYPE_NEW:
            case Modules.TYPE_MOBILE:
            case Modules.TYPE_ACG:
            case Modules.TYPE_SPECIAL_FEATURE:
            case Modules.TYPE_HIGHLIGHTS:
            case Modules.TYPE_WALKTHROUGH:
            {
                intent.putExtra("youtube", youtube_id);
                break;
            }
            case Modules.TYPE_LIVE:
            case Modules.TYPE_MESSAGE:
                break;

            default:
                return;
        }

        // Puts GnntubeActivity's declared parent activities, if any, beneath the intent so that
        // Back follows them after the notification is opened.
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        // 增加可導引至主畫面的Back Stack
        stackBuilder.addParentStack(GnntubeActivity.class);
        stackBuilder.addNextIntent(intent);
        // PendingIntent.FLAG_UPDATE_CURRENT: 如果PendingIntent存在，保留其結構但是更新extra data
        PendingIntent pendingIntent = stackBuilder.getPendingIntent(REQUEST_MAIN, PendingIntent.FLAG_UPDATE_CURRENT);

        sendNotification(str, pendingIntent);
    }

    /**
     * Returns at once when the show_notification preference is off; the preference defaults to on.
     */
    private void sendNotification(String s, PendingIntent pendingIntent) {

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        boolean showNotification = sharedPreferences.getBoolean("show_notification", true);

        if(!showNotification) return;

        // 設定通知面板相關參數
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
            .setWhen(System.currentTimeMillis())        //設置通知被創建的時間
            .setAutoCancel(true)                        //點擊通知後通知自動消失
            .setOnlyAlertOnce(true)                     //重複發出通知時只有在通知欄驚醒一次,之後不再驚醒
            .setTicker(getString(R.string.notify_text)) //設置第一次顯示該通知時狀態欄的提示文字
            .setSmallIcon(R.drawable.ic_video)          //設置通知上的icon
            .setPriority(Notification.PRIORITY_HIGH)    //設置較高等級的優先權
            .setContentText(s);                         //設置消息文字內容,僅限單行顯示

        //使用setBigContentTitle()和bigText()顯示完整的通知文字內容
        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.setBigContentTitle(getString(R.string.app_name));
        bigTextStyle.bigText(s);
        builder.setStyle(bigTextStyle);

        builder.setContentTitle(getString(R.string.app_name)); //設置消息顯示的標題(Title)

        //API level 26以上改由NotificationChannel設定提示音與震動
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {

            Uri ringtone = null;
            // The preference defaults to "default", which selects the system notification sound;
            // an empty value means silence, and anything else is parsed as a sound URI.
            String ringtonePref = sharedPreferences.getString("ringtone", "default");

            if ("default".equals(ringtonePref))
                ringtone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            else if (!TextUtils.isEmpty(ringtonePref))
                ringtone = Uri.parse(ringtonePref);

            if(ringtone != null) builder.setSound(ringtone); //設置通知播放提示音

            // 是否使用震動
            boolean isVibrate = sharedPreferences.getBoolean("use_vibrator", true);
            if (isVibrate) builder.setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE);
            else {

                // With vibration off, DEFAULT_VIBRATE is left out and an explicit one-element
                // pattern of 0 ms is set.
                builder.setDefaults(Notification.DEFAULT_LIGHTS);
                builder.setVibrate(new long[] { 0L });
            }
        }

        builder.setContentIntent(pendingIntent); //設置消息點擊後執行的動作
        NotificationManager manager = (NotificationManager)
            getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

        if (manager == null) return;

        // The channel is created just before each notify so it exists on Android O and above;
        // creating a channel again with the same id is allowed by the platform.
        setNotificationChannel(this);
        // Using the current time as the id gives each notification its own id, so a new one
        // appears beside earlier ones instead of replacing them; the long is truncated to int.
        manager.notify((int) System.currentTimeMillis(), builder.build());
    }

    /**
     * Below Android O this does nothing, since channels exist only from O on. The channel is named
     * after the app and has high importance, vibration and lights, and from O on these settings
     * decide how every notification posted here alerts.
     */
    public static void setNotificationChannel(Context context) {

        NotificationManager manager = (NotificationManager)
            context.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

        if(manager == null) return;

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            NotificationChannel channel = new NotificationChannel(
                NOTIFICATION_CHANNEL_ID, context.getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH);
            channel.enableVibration(true);
            channel.enableLights(true);
            manager.createNotificationChannel(channel);
        }
    }
}
