/*
 * Stand-in for the compat notification builder: fields N (icon, defaults), f (content intent),
 * l (priority) and D (visibility) and the a(...) setters are gathered into a platform
 * Notification.Builder on the given channel by a().
 */
package b.f.e;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

public class i {
    public final Notification N = new Notification();
    public PendingIntent f;
    public int l;
    public int D;

    private final Context context;
    private final String channelId;
    private CharSequence title;
    private h style;
    private boolean autoCancel;

    public i(Context context, String channelId) {
        this.context = context;
        this.channelId = channelId;
    }

    public i a(CharSequence title) {
        this.title = title;
        return this;
    }

    public i a(h style) {
        this.style = style;
        return this;
    }

    public i a(boolean autoCancel) {
        this.autoCancel = autoCancel;
        return this;
    }

    public Notification a() {
        Notification.Builder builder = new Notification.Builder(context, channelId)
                .setSmallIcon(N.icon)
                .setDefaults(N.defaults)
                .setContentTitle(title)
                .setContentIntent(f)
                .setAutoCancel(autoCancel)
                .setPriority(l)
                .setVisibility(D);
        if (style != null) {
            // Here the long text also becomes the content text. The library's big-text style sets
            // only the expanded text.
            builder.setContentText(style.text).setStyle(new Notification.BigTextStyle().bigText(style.text));
        }
        return builder.build();
    }
}
