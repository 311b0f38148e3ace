/*
 * Collects a title, text, tap intent and priority, then builds a Notification on the given
 * channel. It copies the icon, flags, sound and vibration onto it from the public template
 * notification. Callers fill the template and fields first, since build() reads them only at that
 * point.
 */
package app.notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

/**
 * Builds a notification on a channel from the fields that its caller sets.
 */
public class NotificationBuilder {

    private final Context context;
    private final String channelId;

    // Icon, flags, sound and vibration are set here by the caller and carried into build().
    public Notification notification = new Notification();
    public PendingIntent contentIntent;
    public int priority = Notification.PRIORITY_DEFAULT;

    private CharSequence contentTitle;
    private CharSequence contentText;

    public NotificationBuilder(Context context, String channelId)
    {
        this.context = context;
        this.channelId = channelId;
    }

    public NotificationBuilder setContentTitle(CharSequence title)
    {
        contentTitle = title;
        return this;
    }

    public NotificationBuilder setContentText(CharSequence text)
    {
        contentText = text;
        return this;
    }

    public Notification build()
    {
        // Notification.Builder with a channel id needs API level 26 or later.
        Notification built = new Notification.Builder(context, channelId)
                .setSmallIcon(notification.icon)
                .setContentTitle(contentTitle)
                .setContentText(contentText)
                .setContentIntent(contentIntent)
                .setPriority(priority)
                .build();

        // OR keeps the flags the builder set itself and adds the caller's.
        built.flags |= notification.flags;
        built.sound = notification.sound;
        built.audioStreamType = notification.audioStreamType;
        built.audioAttributes = notification.audioAttributes;
        built.vibrate = notification.vibrate;
        return built;
    }
}
