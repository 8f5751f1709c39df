/*
 * Creates notification channels on API 26 and later and returns their ids, or null on older
 * versions that have no channels. The three fixed channels for track recording, chart updates and
 * the NMEA service all go through createNotificationChannel. They differ only in id, name,
 * importance and vibration. Creating a channel that already exists is accepted by the platform, so
 * these methods can be called each time the app starts. A separate helper adds FLAG_IMMUTABLE to
 * PendingIntent flags.
 */
package milator.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

public class NotificationUtil {

    public static String createNotificationChannel(Context ctx,
                        String channelId, CharSequence channelName,
                        String channelDescription,
                         int importance, boolean enableVibration, int lockScreenVisibility)
    {
        // The version check keeps NotificationChannel, which API levels below 26 lack, from being
        // used on older devices.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel ch = new NotificationChannel(channelId,
                                            channelName,
                                            importance);

            ch.setDescription(channelDescription);
            ch.enableVibration(enableVibration);
            ch.setLockscreenVisibility(lockScreenVisibility);
            String serviceString = Context.NOTIFICATION_SERVICE;
            NotificationManager notificationManager =
                    (NotificationManager) ctx.getSystemService(serviceString);
            notificationManager.createNotificationChannel(ch);
            return channelId;
        } else {
            return null;
        }
    }

    /**
     * Low importance without vibration; returns null below API 26, so callers must handle a
     * missing channel id.
     */
    public static String createNotificationChannelTrackRecording(Context ctx)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = "blc_autofollow_rec";
            CharSequence channelName = "Auto Follow/Track Recording/Route Assistance";
            String channelDescription = "Auto Follow/Track Recording/Route Assistance";
            int importance = NotificationManager.IMPORTANCE_LOW;
            boolean vibration = false;
            int lockVis = Notification.VISIBILITY_PUBLIC;
            return createNotificationChannel(ctx, channelId, channelName, channelDescription, importance,
                    vibration, lockVis);
        } else {
            return null;
        }
    }

    public static String createNotificationChannelFolioUpdates(Context ctx)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = "blc_mapfolio_update";
            CharSequence channelName = "Marine / Nautical Charts Updates";
            String channelDescription = "Marine / Nautical Charts Updates";
            // Default importance with vibration, unlike the other two channels, which are low
            // importance and silent.
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            boolean vibration = true;
            int lockVis = Notification.VISIBILITY_PUBLIC;
            return createNotificationChannel(ctx, channelId, channelName, channelDescription, importance,
                    vibration, lockVis);
        } else {
            return null;
        }
    }

    public static String createNotificationChannelNmea(Context ctx)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = "blc_nmea_ais";
            CharSequence channelName = "AIS / NMEA Service";
            String channelDescription = "AIS / NMEA Service";
            int importance = NotificationManager.IMPORTANCE_LOW;
            boolean vibration = false;
            int lockVis = Notification.VISIBILITY_PUBLIC;
            return createNotificationChannel(ctx, channelId, channelName, channelDescription, importance,
                    vibration, lockVis);
        } else {
            return null;
        }
    }


    /**
     * FLAG_IMMUTABLE is ORed in from API 23 on; for example, 0 becomes FLAG_IMMUTABLE there and
     * stays 0 on older versions.
     */
    public static int addImmutabilityFlag(int flag)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flag |= PendingIntent.FLAG_IMMUTABLE;
        }
        return flag;
    }
}
