/*
 * Posts one ongoing, low-importance notification with a progress bar of the chapter's audio; every
 * update uses the same id, so it replaces the last one.
 */
package com.jalbeza.audio;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.jalbeza.bible.R;

/**
 * The ongoing notification that shows how far the chapter's audio has played.
 */
public class MediaNotificationManager {
    static final String CHANNEL_ID = "audio";
    static final int NOTIFICATION_ID = 1;
    private static MediaNotificationManager instance;

    /** The shared manager; renew makes a new one. */
    public static MediaNotificationManager getInstance(boolean renew) {
        if (instance == null || renew) instance = new MediaNotificationManager();
        return instance;
    }

    public void updateProgress(Context context, int percent, String text) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // On Android 8 and later a notification needs its channel. Creating a channel that already
        // exists again is allowed, so this runs on each update.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.audio), NotificationManager.IMPORTANCE_LOW));
        // The bar's maximum is 100, so percent is read on a 0 to 100 scale. Because of
        // setOnlyAlertOnce, repeated updates do not sound or vibrate again.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(text)
                .setProgress(100, percent, false)
                .setOngoing(true)
                .setOnlyAlertOnce(true);
        manager.notify(NOTIFICATION_ID, builder.build());
    }
}
