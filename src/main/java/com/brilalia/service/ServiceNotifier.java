/*
 * Keeps the service's foreground notification in step with the VPN state and traffic counters.
 * setState and updateStats record the state, connect time and formatted byte totals, and
 * updateNotification builds the notification from them, posts it and makes the service foreground
 * under id 11. The notification is refreshed only while stats are enabled and the state is
 * non-zero; disabling stats or moving to state 0 takes the service out of the foreground.
 */
package com.brilalia.service;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;

import com.brilalia.app.MainActivity;
import com.brilalia.app.R;

public class ServiceNotifier {
    private Service service;
    private boolean channelCreated;
    private boolean statsEnabled;
    private int state;
    private String profileName;
    /**
     * Wall-clock time of entering a connected state, used as the chronometer base.
     */
    private long connectStartTime;

    /** State: None = 0,
     * Initializing = 1,
     * Connecting = 2,
     * Connected = 3,
     * Reconnecting = 4,
     * Failed = 5,
     * Disconnecting = 6; */

    private int lastUploadHundredths = -1;
    /**
     * -1 never equals a value computed from non-negative counters, so the first updateStats after
     * a reset rebuilds the text.
     */
    private int lastDownloadHundredths = -1;
    /**
     * Empty until counters arrive, so a freshly connected notification has no body text.
     */
    private String statsText = "";

    public ServiceNotifier(Service service) {
        this.service = service;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private static void applyPreLollipopOptions(int priority, boolean usesChronometer, Notification.Builder nb) {
        nb.setPriority(priority);
        nb.setUsesChronometer(usesChronometer);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static void applyLollipopOptions(Notification.Builder nb) {
        nb.setCategory(Notification.CATEGORY_STATUS);
        nb.setLocalOnly(true);
    }

    @TargetApi(Build.VERSION_CODES.O)
    private static void createChannel(NotificationManager notificationManager) {
        NotificationChannel chan = new NotificationChannel("brilalia", "Shieldway Statistics", NotificationManager.IMPORTANCE_MIN);
        chan.setDescription("Shieldway Statistics");
        chan.enableLights(false);
        chan.setLightColor(Color.DKGRAY);
        notificationManager.createNotificationChannel(chan);
    }

    /**
     * Reconnecting counts as connected, so the timer and ongoing flag survive a reconnect.
     */
    static boolean isConnectedState(int state) {
        switch (state) {
            case 3:
            case 4:
                return true;
            default:
                return false;
        }
    }

    private String stateText() {
        switch (state) {
            case 0:
                return "Disconnected";
            case 1:
                return "Initializing";
            case 2:
                return "Connecting";
            case 3:
                return statsText;
            case 4:
                return "Reconnecting";
            case 5:
                return "VPN Failed";
            case 6:
                return "Disconnecting";
            default:
                return "";
        }
    }

    public void updateNotification() {
        NotificationManager notificationManager = (NotificationManager) (service.getSystemService(Context.NOTIFICATION_SERVICE));
        // Set true even below Android O so the version check runs once; the channel is created a
        // single time per instance.
        if (!channelCreated) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                createChannel(notificationManager);
            }
            channelCreated = true;
        }
        Intent intent = new Intent(service, MainActivity.class);
        // FLAG_UPDATE_CURRENT reuses one PendingIntent that opens MainActivity when the
        // notification is tapped.
        PendingIntent pi = PendingIntent.getActivity(service, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        String text = stateText();
        String title;
        if (state == 0 || profileName == null) {
            title = "Shieldway";
         } else {
            title = "Shieldway: " + profileName;
        }
        Notification.Builder nb = new Notification.Builder(service)
            .setContentTitle(title)
            .setContentText(text)
            .setOnlyAlertOnce(true)
            .setContentIntent(pi);
        boolean usesChronometer = isConnectedState(state);
        if (usesChronometer) {
            // Chronometer counts from connectStartTime, which setState sets on entering state 3 or
            // 4.
            nb.setWhen(connectStartTime);
            nb.setOngoing(true);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            applyPreLollipopOptions(Notification.PRIORITY_MIN, usesChronometer, nb);
        }
        int icon;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            applyLollipopOptions(nb);
            icon = R.drawable.ic_logo_white;
        } else {
            icon = R.drawable.ic_logo_white_png;
        }
        nb.setSmallIcon(icon);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nb.setChannelId("brilalia");
        }
        // The same id 11 is used for notify and startForeground, so both refer to one notification
        // that each update replaces.
        Notification n = nb.getNotification();
        notificationManager.notify(11, n);
        service.startForeground(11, n);
    }

    public void updateStats(long rx, long tx) {
        if (!statsEnabled) {
            return;
        }
        // 25/262144 equals 100/1048576, turning bytes into hundredths of a MiB; 5,242,880 bytes
        // gives 500, shown as 5.00 MB.
        int uploadHundredths = (int) (tx * 25L / 262144);
        int downloadHundredths = (int) (rx * 25L / 262144);
        // Text is rebuilt only when a shown digit changes, and the notification is refreshed only
        // in state 3.
        if (uploadHundredths != lastUploadHundredths ||
            downloadHundredths != lastDownloadHundredths) {

            lastUploadHundredths = uploadHundredths;
            lastDownloadHundredths = downloadHundredths;
            statsText = String.format("\u2193%d.%02d MB \u2022 \u2191%d.%02d MB",
                    downloadHundredths / 100, downloadHundredths % 100,
                    uploadHundredths / 100, uploadHundredths % 100);
            if (state == 3) {
                updateNotification();
            }
        }
    }

    public void setProfileName(String profileName) {
        // Takes effect at the next notification update.
        this.profileName = profileName;
    }

    public void setStatsEnabled(boolean statsEnabled) {
        if (statsEnabled != this.statsEnabled) {
            this.statsEnabled = statsEnabled;
            if (statsEnabled) {
                // Enabling while in state 0 posts nothing; the next non-zero setState does.
                if (state != 0) {
                    updateNotification();
                }
            } else {
                service.stopForeground(true);
            }
        }
    }

    public void setState(int state) {
        // Only a move from a non-connected to a connected state resets the timer and stats; going
        // from 3 to 4 and back keeps them.
        if (isConnectedState(state) && !isConnectedState(this.state)) {
            connectStartTime = System.currentTimeMillis();
            statsText = "";
            // Resetting the upload marker alone forces the next updateStats to rebuild statsText.
            lastUploadHundredths = -1;
        }
        this.state = state;
        if (state == 0) {
            service.stopForeground(true);
        } else if (statsEnabled) {
            updateNotification();
        }
    }

    public boolean isStatsEnabled() {
        return statsEnabled;
    }
}
