package de.dortaza.contour.liveactivity;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import de.dortaza.contour.R;

import java.util.Collections;

/**
 * Capacitor-Bridge zur Android 16 "Live Activity" (Promoted Ongoing
 * Notification). Zeichnet die Tagesleiste als laufende Benachrichtigung
 * mit Fortschrittsanzeige (ProgressStyle).
 *
 * Unter Android 16 liefert isAvailable() { available:true, live:false }.
 */
@CapacitorPlugin(
    name = "ContourLiveActivity",
    permissions = { @Permission(alias = "notifications", strings = { Manifest.permission.POST_NOTIFICATIONS }) }
)
public class ContourLiveActivityPlugin extends Plugin {

    private static final String CHANNEL = "contour_today";
    // Single fixed id: each post() replaces the previous notification, and end() cancels it by the
    // same id.
    private static final int NID = 4711;
    // Literalwert von Notification.EXTRA_REQUEST_PROMOTED_ONGOING, damit die Zeile
    // SDK-unabhängig kompiliert. Sie wird nur auf Android 16+ ausgeführt.
    private static final String EXTRA_PROMOTED = "android.requestPromotedOngoing";

    // Kept per plugin instance and never reset here, so after one prompt later update() calls
    // without permission are rejected without asking again.
    private boolean askedPermission = false;

    @Override
    public void load() {
        // The launching activity's intent is checked here, because on a cold start a notification
        // tap arrives only as that intent.
        Intent i = (getActivity() != null) ? getActivity().getIntent() : null;
        if (i != null) handle(i); // Cold Start aus der Benachrichtigung
    }

    @Override
    protected void handleOnNewIntent(Intent intent) {
        super.handleOnNewIntent(intent);
        handle(intent);
    }

    /// Wandelt ein contour://la/<action>-VIEW-Intent in ein Capacitor-Ereignis
    /// "action" um (Karte / Standort-Ortung).
    private void handle(Intent intent) {
        Uri d = intent.getData();
        if (d == null) return;
        if (!"contour".equals(d.getScheme()) || !"la".equals(d.getHost())) return;
        String action = d.getLastPathSegment();
        if (!"map".equals(action) && !"locate".equals(action)) return;
        // Clearing the data makes a second handle() on the same Intent object stop at the null
        // check, so one tap yields one event.
        intent.setData(null); // nur einmal auslösen
        JSObject data = new JSObject();
        data.put("action", action);
        // The final true makes Capacitor retain the event until a listener is registered, so a
        // cold-start tap is not lost while the web layer loads.
        notifyListeners("action", data, true);
    }

    private static boolean live() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.BAKLAVA; // Android 16
    }

    @PluginMethod
    public void isAvailable(PluginCall call) {
        JSObject r = new JSObject();
        // Always true; callers tell the two modes apart through "live".
        r.put("available", true);
        r.put("live", live());
        // Ob Benachrichtigungen erlaubt sind.
        r.put("enabled", notificationsAllowed());
        call.resolve(r);
    }

    private boolean notificationsAllowed() {
        // Permission is checked only from API 33 on; older versions always report true.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return true; // Vor API 33 keine Laufzeitberechtigung nötig
        return ContextCompat.checkSelfPermission(getContext(),
            Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
    }

    @PluginMethod
    public void update(PluginCall call) {
        if (!live()) { call.reject("legacy"); return; }
        if (!notificationsAllowed()) {
            // Nur einmal nach der Berechtigung fragen; danach ablehnen.
            if (!askedPermission) {
                askedPermission = true;
                // The same call is handed to afterPermission once the user answers.
                requestPermissionForAlias("notifications", call, "afterPermission");
            } else {
                call.reject("Benachrichtigungen sind aus");
            }
            return;
        }
        post(call);
    }

    /// Ergebnis der Berechtigungsanfrage aus update().
    @PermissionCallback
    private void afterPermission(PluginCall call) {
        // The permission is checked again rather than trusting the dialog result, so a denial
        // rejects the call with the same message update() uses.
        if (notificationsAllowed()) post(call);
        else call.reject("Benachrichtigungen sind aus");
    }

    @PluginMethod
    public void end(PluginCall call) {
        NotificationManager nm = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancelling is safe even when nothing was posted, and the call resolves even without a
        // manager.
        if (nm != null) nm.cancel(NID);
        call.resolve();
    }

    /// PendingIntent, das die App mit contour://la/<action> öffnet. SINGLE_TOP und
    /// CLEAR_TOP, damit eine laufende Activity den Intent über onNewIntent erhält.
    private PendingIntent open(String action, int rc) {
        Context ctx = getContext();
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("contour://la/" + action));
        // The explicit package and, when available, the activity class keep the VIEW intent inside
        // this app instead of offering other handlers.
        i.setPackage(ctx.getPackageName());
        if (getActivity() != null) i.setClass(ctx, getActivity().getClass());
        i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The request code tells apart PendingIntents with equal intents: the content tap (1) and
        // the map button (2) both open "map", so without distinct codes they would share one
        // PendingIntent.
        return PendingIntent.getActivity(ctx, rc, i,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private void post(PluginCall call) {
        // post() is also reached from afterPermission, so the API check is repeated before the
        // Android 16 styling calls below.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.BAKLAVA) { // API 36 / Android 16
            call.reject("legacy"); return;
        }
        Context ctx = getContext();
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) { call.reject("kein NotificationManager"); return; }

        // Kanal "Heute" (Wichtigkeit: default), ohne Ton, Vibration und Badge.
        if (nm.getNotificationChannel(CHANNEL) == null) {
            // The channel is created only when absent, so channelName takes effect on the first
            // post only; later names are ignored until the channel is removed.
            NotificationChannel ch = new NotificationChannel(CHANNEL,
                call.getString("channelName", "Heute"), NotificationManager.IMPORTANCE_DEFAULT);
            ch.setSound(null, null);
            ch.enableVibration(false);
            ch.setShowBadge(false);
            nm.createNotificationChannel(ch);
        }

        final String title   = call.getString("title", "Heute");
        final String start   = call.getString("start", "");
        final String dest    = call.getString("dest", "");
        final String done    = call.getString("done", "");
        final String rest    = call.getString("rest", "");
        final String water   = call.getString("water", "");
        final String wLabel  = call.getString("waterLabel", "");
        // Clamped to 0..1, then scaled to the 1000-unit segment: 0.437 gives 437, 1.5 gives 1000,
        // and -0.2 gives 0.
        double progress      = Math.max(0, Math.min(1, call.getDouble("progress", 0.0)));

        final int green = Color.rgb(0x3F, 0x7A, 0x24); // Akzentgrün
        final int red   = Color.rgb(0xB4, 0x32, 0x1E); // Signalrot
        final int track = Color.rgb(0xC8, 0xC8, 0xCC); // unvollendeter Track

        // Fortschrittsleiste mit einem Segment und einem roten Punkt am Ende.
        Notification.ProgressStyle pstyle = new Notification.ProgressStyle()
            .setStyledByProgress(true)
            .setProgressSegments(Collections.singletonList(
                new Notification.ProgressStyle.Segment(1000).setColor(track)))
            .setProgressPoints(Collections.singletonList(
                new Notification.ProgressStyle.Point(1000).setColor(red)))
            .setProgress((int) Math.round(1000 * progress));

        StringBuilder line = new StringBuilder();
        // The text line joins the water part and the rest part with a separator; with water "1,2",
        // waterLabel "l", rest "3 km" and dest "X" it becomes water marker, "1,2 l", separator, "3
        // km", arrow, "X". With both empty it stays blank.
        if (!water.isEmpty()) line.append("\uD83D\uDCA7 ").append(water).append(" ").append(wLabel);
        if (!rest.isEmpty()) {
            if (line.length() > 0) line.append(" \u00B7 ");
            line.append(rest).append(dest.isEmpty() ? "" : " \u2192 " + dest);
        }

        Notification.Builder b = new Notification.Builder(ctx, CHANNEL)
            .setSmallIcon(R.drawable.ic_contour_today)
            .setColor(green)
            .setContentTitle(title + (done.isEmpty() ? "" : " \u00B7 " + done))
            .setContentText(line.toString())
            .setSubText((start.isEmpty() && dest.isEmpty()) ? null : start + " \u2192 " + dest)
            .setStyle(pstyle)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setShowWhen(false)
            .setCategory(Notification.CATEGORY_PROGRESS)
            .setVisibility(Notification.VISIBILITY_PUBLIC)
            .setContentIntent(open("map", 1))          // Tap → Karte
            .addAction(new Notification.Action.Builder(
                Icon.createWithResource(ctx, R.drawable.ic_contour_today),
                call.getString("mapLabel", "Karte"), open("map", 2)).build())
            .addAction(new Notification.Action.Builder(
                Icon.createWithResource(ctx, R.drawable.ic_contour_today),
                call.getString("locateLabel", "Standort"), open("locate", 3)).build());

        // Water takes precedence over rest for the chip; when both are empty no short critical
        // text is set.
        String status = water.isEmpty() ? rest : water; // der knappe Chip in der Statusleiste
        if (!status.isEmpty()) b.setShortCriticalText(status);

        // Setting this extra on the builder asks the system to promote the ongoing notification.
        b.getExtras().putBoolean(EXTRA_PROMOTED, true);
        nm.notify(NID, b.build());

        JSObject r = new JSObject();
        // The id is returned as a string, which is always the constant NID.
        r.put("id", String.valueOf(NID));
        call.resolve(r);
    }
}
