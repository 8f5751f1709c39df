// Stand-in for androidx.core's NotificationCompat (the library is not served here): its Builder
// hands on to the platform Notification.Builder on the given channel.
package androidx.core.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

public class NotificationCompat {

    public static class Builder {
        private final Notification.Builder _builder;

        public Builder(Context context, String channelId) {
            // The two-argument platform Builder needs API 26, while the library's Builder also
            // runs on older releases, where the channel is ignored.
            _builder = new Notification.Builder(context, channelId);
        }

        public Builder setSmallIcon(int icon) {
            _builder.setSmallIcon(icon);
            return this;
        }

        public Builder setTicker(CharSequence ticker) {
            _builder.setTicker(ticker);
            return this;
        }

        public Builder setContentTitle(CharSequence title) {
            _builder.setContentTitle(title);
            return this;
        }

        public Builder setContentText(CharSequence text) {
            _builder.setContentText(text);
            return this;
        }

        public Builder setContentIntent(PendingIntent intent) {
            _builder.setContentIntent(intent);
            return this;
        }

        public Builder setOngoing(boolean ongoing) {
            _builder.setOngoing(ongoing);
            return this;
        }

        public Builder setColor(int argb) {
            _builder.setColor(argb);
            return this;
        }

        public Notification getNotification() {
            return _builder.build();
        }
    }
}
