/*
 * Builds and posts the app's call-logging notifications and creates the notification channels they
 * are posted on. The create*Channel methods register channels whose ids, names and descriptions
 * come from string resources. On Android 8.0 and later they have to run before posting, because a
 * notification aimed at a channel that does not exist is not shown. Each create*Notification
 * method reads its texts from resources, wraps an intent for MainActivity or a settings screen in
 * a PendingIntent, and posts it through NotificationManagerCompat. The per-call methods first
 * check CallModule's notification settings and office hours, while the WhatsApp methods post
 * without those checks. The only shared state is one Random that picks request codes and per-call
 * notification ids.
 */
package com.fennotra.react.android;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.fennotra.react.android.cloud.CallClient;

import java.util.Random;

@SuppressWarnings("WeakerAccess")
public final class NotificationChannels {
    /**
     * Shared by every method that needs a request code or notification id; each draw is
     * independent of earlier ones.
     */
    private static final Random RANDOM = new Random();
    private static final String LOG_TAG = "NotificationChannels";
    /**
     * Intent extra key holding the id that the per-call notification was posted under, the same
     * value that is passed to notify.
     */
    public static final String EXTRA_NOTIFICATION_ID = "NOTIFICATION_ID";
    /**
     * Action set on the MainActivity intent of a logged-call notification, paired with
     * EXTRA_LOGGED_CALL_ID.
     */
    public static final String ACTION_CALL_WAS_LOGGED = "CALL_WAS_LOGGED";
    public static final String EXTRA_LOGGED_CALL_ID = "LOGGED_CALL_ID";
    /**
     * Action set on the MainActivity intent of an unlogged-call notification, paired with
     * EXTRA_UNLOGGED_CALL_ID.
     */
    public static final String ACTION_UNLOGGED_CALL = "UNLOGGED_CALL";
    public static final String EXTRA_UNLOGGED_CALL_ID = "UNLOGGED_CALL_ID";

    /**
     * Only static helpers live here, so the private constructor blocks instances.
     */
    private NotificationChannels() {
        // Hide the default constructor
    }

    /**
     * Reads the same resource id that createCallerIdServiceChannel registers, so callers post on
     * the channel that was created.
     */
    public static String getCallerIdServiceChannel(Context context) {
        return context.getResources().getString(R.string.notification_caller_id_service_channel_id);
    }

    /**
     * Matches the id that createCallIntegrationChannel registers.
     */
    public static String getCallIntegrationChannelId(Context context) {
        return context.getResources().getString(R.string.notification_call_service_channel_id);
    }

    /**
     * The logged-call posting methods use this id, and it matches createLoggedCallChannel.
     */
    public static String getLoggedCallChannelId(Context context) {
        return context.getResources().getString(R.string.notification_logged_call_channel_id);
    }

    /**
     * The unlogged-call posting methods use this id, and it matches createUnloggedCallChannel.
     */
    public static String getUnloggedCallChannelId(Context context) {
        return context.getResources().getString(R.string.notification_unlogged_call_channel_id);
    }

    /**
     * Matches the id that createForegroundChannel registers.
     */
    public static String getForegroundChannelId(Context context) {
        return context.getResources().getString(R.string.notification_foreground_channel_id);
    }

    public static void createCallerIdNotification(Context context) {
        // Used only as the PendingIntent request code, in the range 5000..9999, since
        // nextInt(5000) yields 0..4999 and 5000 is added. The notification itself uses the fixed
        // id 554.
        int notificationId = RANDOM.nextInt(5000) + 5000;

        // Opens the system screen that grants the draw-over-other-apps permission, and the
        // "package:" URI scopes that screen to this app.
        Intent overlaySettings = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + context.getPackageName()));
        // NEW_TASK is needed to start an activity from a context that may not be an Activity.
        overlaySettings.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // ONE_SHOT lets the intent fire once. IMMUTABLE prevents the receiver from changing it,
        // and apps targeting Android 12 or later must declare mutability here.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, notificationId, overlaySettings, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

        // Takes the fixed id from getCallerIdChannelId instead of a string resource like the other
        // channels.
        String notificationChannel = getCallerIdChannelId(context);
        String body = context.getResources().getString(R.string.notification_caller_id_body);
        String title = context.getResources().getString(R.string.notification_caller_id_title);
        Notification notification = new NotificationCompat.Builder(context, notificationChannel)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setContentText(body)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .build();

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        // The fixed id 554 means a repeated call replaces the previous caller-id notification
        // instead of adding a second one.
        notificationManager.notify(554, notification);
    }

    /**
     * Posts one summary for a batch of logged calls, where count is display text rather than a
     * number.
     */
    public static void createLoggedCallWorkerNotification(Context context, String count) {
        String title = context.getResources().getString(R.string.notification_call_worker_title);
        String body = "";
        // Only the exact text "1" picks the singular string, so "0", "2" and "01" all get the
        // plural one. A null count throws NullPointerException.
        if(count.equals("1")) {
            body = context.getResources().getString(R.string.notification_call_worker_logged_body_single, count);
        } else {
            body = context.getResources().getString(R.string.notification_call_worker_logged_body_multiple, count);
        }
        Intent intent = new Intent(context, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Request code in the range 11000..21999.
        int notificationId = RANDOM.nextInt(11000) + 11000;
        PendingIntent pendingIntent = PendingIntent.getActivity(context, notificationId, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
        Notification notification = new NotificationCompat.Builder(context, getLoggedCallChannelId(context))
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setContentText(body)
                .setContentIntent(pendingIntent)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setAutoCancel(true)
                .build();
        // The fixed id 558 makes each new summary replace the previous logged-call summary.
        NotificationManagerCompat.from(context).notify(558, notification);
    }

    /**
     * Mirrors createLoggedCallWorkerNotification but uses the unlogged strings, the unlogged
     * channel and the fixed id 559.
     */
    public static void createUnloggedCallWorkerNotification(Context context, String count) {
        String title = context.getResources().getString(R.string.notification_call_worker_title);
        String body = "";
        // Uses the same rule: only the exact text "1" is singular, and null throws.
        if(count.equals("1")) {
            body = context.getResources().getString(R.string.notification_call_worker_unlogged_body_single, count);
        } else {
            body = context.getResources().getString(R.string.notification_call_worker_unlogged_body_multiple, count);
        }
        Intent intent = new Intent(context, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Request code in the range 12000..23999.
        int notificationId = RANDOM.nextInt(12000) + 12000;
        PendingIntent pendingIntent = PendingIntent.getActivity(context, notificationId, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
        Notification notification = new NotificationCompat.Builder(context, getUnloggedCallChannelId(context))
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setContentText(body)
                .setContentIntent(pendingIntent)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setAutoCancel(true)
                .build();
        NotificationManagerCompat.from(context).notify(559, notification);
    }

    /**
     * WhatsApp call was logged.
     * @param context Context.
     */
    public static void createLoggedWhatsAppCallNotification(Context context, CallClient.CallResult callResult) {
        // One value in the range 50000..99999 serves as request code, notification id and
        // EXTRA_NOTIFICATION_ID, so each logged WhatsApp call gets its own notification and its
        // own PendingIntent.
        int notificationId = RANDOM.nextInt(50000) + 50000;

        String id = callResult.getCallId();
        Intent intent = new Intent(context, MainActivity.class);
        // The action and extras identify the call. A distinct request code matters because Android
        // matches existing PendingIntents by intent and request code but ignores extras, so a
        // shared code would return an older PendingIntent carrying the older call id.
        intent.setAction(ACTION_CALL_WAS_LOGGED);
        intent.putExtra(EXTRA_LOGGED_CALL_ID, id);
        intent.putExtra(EXTRA_NOTIFICATION_ID, notificationId);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, notificationId, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

        String customerName;
        // Falls back to "Unknown" when the call has no customer or the name has no text.
        if(callResult.getCustomer() != null && StringUtils.hasText(callResult.getCustomer().getName())) {
            customerName = callResult.getCustomer().getName();
        } else {
            customerName = "Unknown";
        }

        String title = "";
        // The call direction picks the inbound or outbound title string, and both are formatted
        // with the customer name.
        if(callResult.isInbound()) {
            title = context.getResources().getString(R.string.notification_logged_whatsapp_call_insert_title_inbound, customerName);
        } else {
            title = context.getResources().getString(R.string.notification_logged_whatsapp_call_insert_title_outbound, customerName);
        }
        String body = context.getResources().getString(R.string.notification_logged_call_insert_body);

        // HIGH priority only matters before Android 8.0. On later versions the channel's
        // importance decides how the notification appears.
        Notification notification = new NotificationCompat.Builder(context, getLoggedCallChannelId(context))
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setContentText(body)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .build();
            NotificationManagerCompat.from(context).notify(notificationId, notification);
    }

    /**
     * Posts one notification per logged call, filtered by the user's per-direction settings and by
     * office hours.
     */
    public static void createLoggedCallNotification(Context context, CallClient.CallResult callResult) {
        CallModule.CallNotificationSettings callNotificationSettings = CallModule.getCallNotificationSettings(context);
        // Continues only when the call's own direction is enabled: inbound needs
        // isNotificationInboundLogged and outbound needs isNotificationOutboundLogged. For
        // example, an inbound call with the inbound setting off returns here even if the outbound
        // setting is on.
        if(!(callResult.isInbound() && callNotificationSettings.isNotificationInboundLogged()) && !(!callResult.isInbound() && callNotificationSettings.isNotificationOutboundLogged())) {
            return;
        }

        // CallModule judges office hours from the start time and duration, and a call outside them
        // gets no notification.
        boolean duringOffice = CallModule.callWithinOfficeHours(context, callResult.getStartTime(), callResult.getDuration());
        if(!duringOffice) {
            return;
        }

        // One value in the range 20000..39999 serves as request code, notification id and
        // EXTRA_NOTIFICATION_ID.
        int notificationId = RANDOM.nextInt(20000) + 20000;

        String id = callResult.getCallId();
        Intent intent = new Intent(context, MainActivity.class);
        intent.setAction(ACTION_CALL_WAS_LOGGED);
        intent.putExtra(EXTRA_LOGGED_CALL_ID, id);
        intent.putExtra(EXTRA_NOTIFICATION_ID, notificationId);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, notificationId, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

        String customerName;
        if(callResult.getCustomer() != null && StringUtils.hasText(callResult.getCustomer().getName())) {
            customerName = callResult.getCustomer().getName();
        } else {
            customerName = "Unknown";
        }

        String title = "";
        if(callResult.isInbound()) {
            title = context.getResources().getString(R.string.notification_logged_call_insert_title_inbound, customerName);
        } else {
            title = context.getResources().getString(R.string.notification_logged_call_insert_title_outbound, customerName);
        }
        String body = context.getResources().getString(R.string.notification_logged_call_insert_body);

        // Posts on the same channel as the WhatsApp logged-call notification.
        Notification notification = new NotificationCompat.Builder(context, getLoggedCallChannelId(context))
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setContentText(body)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .build();
        // The per-call id lets notifications for several calls stand side by side instead of
        // replacing each other.
        NotificationManagerCompat.from(context).notify(notificationId, notification);
    }

    /**
     * WhatsApp call was unlogged.
     * @param context Context.
     */
    public static void createUnloggedWhatsAppCallNotification(Context context, CallClient.UnprocessedCallDTO unprocessedCallDTO, String deviceNumber) {
        // One value in the range 30000..59999 serves as request code, notification id and extra.
        int notificationId = RANDOM.nextInt(30000) + 30000;

        String id = unprocessedCallDTO.getId();
        Intent intent = new Intent(context, MainActivity.class);
        intent.setAction(ACTION_UNLOGGED_CALL);
        intent.putExtra(EXTRA_UNLOGGED_CALL_ID, id);
        intent.putExtra(EXTRA_NOTIFICATION_ID, notificationId);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, notificationId, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
        String title = "";
        if(unprocessedCallDTO.isInbound()) {
            // The title is formatted with deviceNumber, not a customer name.
            title = context.getResources().getString(R.string.notification_unlogged_whatsapp_call_insert_title_inbound, deviceNumber);
        } else {
            title = context.getResources().getString(R.string.notification_unlogged_whatsapp_call_insert_title_outbound, deviceNumber);
        }
        // A null customer list counts as 0.
        Integer customerCount = unprocessedCallDTO.getCustomer() != null ? unprocessedCallDTO.getCustomer().size() : 0;
        String body;
        // Any non-empty list, even a single customer, uses the multiple-customer string with its
        // count; for example, two matches give customerCount 2. A null or empty list uses the
        // unknown-customer string.
        if(unprocessedCallDTO.getCustomer() != null && unprocessedCallDTO.getCustomer().size() >= 1) {
            body = context.getResources().getString(R.string.notification_unlogged_call_insert_body_multiple, customerCount);
        } else {
            body = context.getResources().getString(R.string.notification_unlogged_call_insert_body_unknown);
        }
        Notification notification = new NotificationCompat.Builder(context, getUnloggedCallChannelId(context))
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setContentText(body)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .build();
        NotificationManagerCompat.from(context).notify(notificationId, notification);
    }

    /**
     * Unlogged counterpart of createLoggedCallNotification, gated by the unlogged settings instead
     * of the logged ones.
     */
    public static void createUnloggedCallNotification(Context context, CallClient.UnprocessedCallDTO unprocessedCallDTO, String deviceNumber) {
        CallModule.CallNotificationSettings callNotificationSettings = CallModule.getCallNotificationSettings(context);
        // Continues only when the call's direction is enabled for unlogged notifications: inbound
        // needs isNotificationInboundUnlogged and outbound needs isNotificationOutboundUnlogged.
        if(!(unprocessedCallDTO.isInbound() && callNotificationSettings.isNotificationInboundUnlogged()) && !(!unprocessedCallDTO.isInbound() && callNotificationSettings.isNotificationOutboundUnlogged())) {
            return;
        }

        // Calls outside office hours return without posting.
        boolean duringOffice = CallModule.callWithinOfficeHours(context, unprocessedCallDTO.getStartTime(), unprocessedCallDTO.getDuration());
        if(!duringOffice) {
            return;
        }

        // nextInt(10000) plus 20000 gives the range 20000..29999, and that value serves as request
        // code, notification id and extra.
        int notificationId = RANDOM.nextInt(10000) + 20000;

        String id = unprocessedCallDTO.getId();
        Intent intent = new Intent(context, MainActivity.class);
        intent.setAction(ACTION_UNLOGGED_CALL);
        intent.putExtra(EXTRA_UNLOGGED_CALL_ID, id);
        intent.putExtra(EXTRA_NOTIFICATION_ID, notificationId);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, notificationId, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
        String title = "";
        if(unprocessedCallDTO.isInbound()) {
            title = context.getResources().getString(R.string.notification_unlogged_call_insert_title_inbound, deviceNumber);
        } else {
            title = context.getResources().getString(R.string.notification_unlogged_call_insert_title_outbound, deviceNumber);
        }
        Integer customerCount = unprocessedCallDTO.getCustomer() != null ? unprocessedCallDTO.getCustomer().size() : 0;
        String body;
        if(unprocessedCallDTO.getCustomer() != null && unprocessedCallDTO.getCustomer().size() >= 1) {
            body = context.getResources().getString(R.string.notification_unlogged_call_insert_body_multiple, customerCount);
        } else {
            body = context.getResources().getString(R.string.notification_unlogged_call_insert_body_unknown);
        }
        Notification notification = new NotificationCompat.Builder(context, getUnloggedCallChannelId(context))
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setContentText(body)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .build();
        NotificationManagerCompat.from(context).notify(notificationId, notification);
    }

    /**
     * IMPORTANCE_HIGH lets notifications on this channel make sound and appear as heads-up on
     * Android 8.0 and later.
     */
    public static void createCallerIdChannel(Context context) {
        createChannel(
                context.getResources().getString(R.string.notification_caller_id_channel_id),
                context.getResources().getString(R.string.notification_caller_id_channel_name),
                context.getResources().getString(R.string.notification_caller_id_channel_description),
                NotificationManager.IMPORTANCE_HIGH,
                context
        );
    }

    /**
     * IMPORTANCE_LOW shows notifications on this channel without sound.
     */
    public static void createCallerIdServiceChannel(Context context) {
        createChannel(
                context.getResources().getString(R.string.notification_caller_id_service_channel_id),
                context.getResources().getString(R.string.notification_caller_id_service_name),
                context.getResources().getString(R.string.notification_caller_id_service_channel_description),
                NotificationManager.IMPORTANCE_LOW,
                context
        );
    }

    /**
     * Creates the call integration channel.
     * @param context Context.
     */
    public static void createCallIntegrationChannel(Context context) {
        // LOW importance, so notifications on this channel are silent.
        createChannel(
                context.getResources().getString(R.string.notification_call_service_channel_id),
                context.getResources().getString(R.string.notification_call_service_channel_name),
                context.getResources().getString(R.string.notification_call_service_channel_description),
                NotificationManager.IMPORTANCE_LOW,
                context
        );
    }

    /**
     * Creates the logged call channel.
     * @param context Context.
     */
    public static void createLoggedCallChannel(Context context) {
        // DEFAULT importance, so logged-call notifications make sound, whatever priority the
        // posting code sets.
        createChannel(
                context.getResources().getString(R.string.notification_logged_call_channel_id),
                context.getResources().getString(R.string.notification_logged_call_channel_name),
                context.getResources().getString(R.string.notification_logged_call_channel_description),
                NotificationManager.IMPORTANCE_DEFAULT,
                context
        );
    }

    /**
     * Creates the unlogged call channel.
     * @param context Context.
     */
    public static void createUnloggedCallChannel(Context context) {
        // DEFAULT importance, the same as the logged-call channel.
        createChannel(
                context.getResources().getString(R.string.notification_unlogged_call_channel_id),
                context.getResources().getString(R.string.notification_unlogged_call_channel_name),
                context.getResources().getString(R.string.notification_unlogged_call_channel_description),
                NotificationManager.IMPORTANCE_DEFAULT,
                context
        );
    }

    /**
     * LOW importance keeps the foreground-service notification silent.
     */
    public static void createForegroundChannel(Context context) {
        createChannel(
                context.getResources().getString(R.string.notification_foreground_channel_id),
                context.getResources().getString(R.string.notification_foreground_channel_name),
                context.getResources().getString(R.string.notification_foreground_channel_description),
                NotificationManager.IMPORTANCE_LOW,
                context
        );
    }

    /**
     * Registers one channel, and only on Android 8.0 or later.
     */
    private static void createChannel(String id,
                             String name,
                             String description,
                             int importance,
                             Context context) {

        // Below API 26 channels do not exist, so the call does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            // getSystemService can return null, and then no channel is created.
            if (notificationManager == null) {
                return;
            }

            // Only (re)create the channel when it is missing or its importance changed
            NotificationChannel existingNotificationChannel = notificationManager.getNotificationChannel(id);
            // If the channel already exists with the same importance, nothing is sent. Changed
            // name or description resources therefore do not reach an installed channel until the
            // importance differs too.
            if(existingNotificationChannel == null || importance != existingNotificationChannel.getImportance()) {
                NotificationChannel channel = new NotificationChannel(id, name, importance);
                channel.setDescription(description);
                channel.setImportance(importance);
                notificationManager.createNotificationChannel(channel);
            }
        }
    }

    /**
     * Returns the fixed id "21" for every context, unlike the resource-backed getters above.
     */
    public static String getCallerIdChannelId(Context context) {
        return "21";
    }

}
