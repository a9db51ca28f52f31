// Stand-in for Play Services' CastRemoteDisplayLocalService (play-services-cast): runs the
// presentation service in-process on the stand-in TV's display and posts its notification.
package com.google.android.gms.cast;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.view.Display;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

/**
 * Builds the subclass by reflection and itself drives onCreate, the presentation and onDestroy in
 * this process, whereas the Play Services class runs a real Android service that streams a remote
 * display to the receiver.
 */
public abstract class CastRemoteDisplayLocalService extends Service {

    private static final String CHANNEL_ID = "cast_remote_display";
    private static final int NOTIFICATION_ID = 1;

    private static CastRemoteDisplayLocalService instance;

    public abstract void onCreatePresentation(Display display);

    public abstract void onDismissPresentation();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public static CastRemoteDisplayLocalService getInstance() {
        return instance;
    }

    // Forgets the running service without stopping it; MediaRouter calls this when a new
    // application starts, so a fresh host sees no service from an earlier one.
    public static void dropInstance() {
        instance = null;
    }

    public static void startService(Context context,
                                    Class<? extends CastRemoteDisplayLocalService> serviceClass,
                                    String applicationId, CastDevice device,
                                    NotificationSettings settings, Callbacks callbacks) {
        Context appContext = context.getApplicationContext();
        DisplayManager displayManager =
                (DisplayManager) appContext.getSystemService(Context.DISPLAY_SERVICE);
        Display display = device == null ? null : displayManager.getDisplay(device.displayId);
        if (display == null) {
            callbacks.a(new Status(CommonStatusCodes.ERROR, "No display for cast device"));
            return;
        }
        CastRemoteDisplayLocalService service;
        try {
            service = serviceClass.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
        // The context is attached directly, so the system never registers this service and
        // onStartCommand never runs.
        service.attachBaseContext(appContext);
        instance = service;
        service.onCreate();
        postNotification(appContext, settings);
        service.onCreatePresentation(display);
        callbacks.a();
    }

    public static void stopService() {
        CastRemoteDisplayLocalService service = instance;
        if (service == null) return;
        service.onDismissPresentation();
        NotificationManager manager =
                (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(NOTIFICATION_ID);
        service.onDestroy();
        instance = null;
    }

    private static void postNotification(Context context, NotificationSettings settings) {
        NotificationManager manager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Cast",
                    NotificationManager.IMPORTANCE_LOW));
        }
        manager.notify(NOTIFICATION_ID, new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_menu_slideshow)
                .setContentTitle(settings.title)
                .setContentText(settings.text)
                .setContentIntent(settings.pendingIntent)
                .setOngoing(true)
                .build());
    }

    public interface Callbacks {
        // The session started on the TV.
        void a();

        // The session could not start.
        void a(Status status);
    }

    public static final class NotificationSettings {
        private PendingIntent pendingIntent;
        private String title;
        private String text;

        private NotificationSettings() {
        }

        public static final class Builder {
            private final NotificationSettings settings = new NotificationSettings();

            public Builder setNotificationPendingIntent(PendingIntent pendingIntent) {
                settings.pendingIntent = pendingIntent;
                return this;
            }

            public Builder setNotificationTitle(String title) {
                settings.title = title;
                return this;
            }

            public Builder setNotificationText(String text) {
                settings.text = text;
                return this;
            }

            public NotificationSettings build() {
                return settings;
            }
        }
    }
}
