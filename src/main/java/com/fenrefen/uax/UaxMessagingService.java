/*
 * Handles each incoming FCM message by first letting the Capacitor push plugin process it, then
 * posting its own high-priority notification, then playing any audio links in the data one after
 * another. Audio state lives in static fields shared by every service instance and guarded by
 * AUDIO_LOCK: a bounded URL queue, a run-in-progress flag, the current MediaPlayer and a partial
 * wake lock. Each clip's completion or error callback advances the queue, and an empty queue
 * releases the player and the wake lock.
 */
package com.fenrefen.uax;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.capacitorjs.plugins.pushnotifications.MessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import org.json.JSONArray;

/**
 * Servicio FCM personalizado: captura audioUrl / audioUrls de los datos del
 * mensaje, muestra una notificación local y reproduce voz secuencialmente
 * con MediaPlayer, adquiriendo un WakeLock PARTIAL_WAKE_LOCK durante la
 * reproducción.
 */
public class UaxMessagingService extends MessagingService {

    private static final String TAG = "UaxFCM";
    private static final String CHANNEL_ID = "uax_task_alerts";
    /**
     * Timeout given to each wake lock acquire, so the lock lapses by itself after 45 seconds even
     * if playback never reports back.
     */
    private static final long MAX_CLIP_WAKELOCK_MS = 45_000L;

    /**
     * Every access to the queue, flag, player and wake lock below happens while holding this
     * monitor; methods ending in Locked expect the caller to hold it already.
     */
    private static final Object AUDIO_LOCK = new Object();
    private static final Queue<String> AUDIO_QUEUE = new ArrayDeque<>();
    /**
     * True from the start of a run until playNextLocked finds the queue empty; URLs arriving
     * meanwhile are only queued, so a second run is not started.
     */
    private static boolean isPlayingQueue = false;
    private static MediaPlayer activePlayer = null;
    private static PowerManager.WakeLock activeWakeLock = null;

    @Override
    public void onMessageReceived(RemoteMessage message) {
        // A failure in the plugin's own handling is logged and swallowed so the local notification
        // and audio still run.
        try {
            super.onMessageReceived(message);
        } catch (Throwable t) {
            Log.w(TAG, "Capacitor MessagingService super falló: " + t.getMessage());
        }

        Map<String, String> data = message.getData();
        String title = data != null ? data.get("title") : null;
        String body = data != null ? data.get("body") : null;
        String route = data != null ? data.get("route") : null;
        // Data fields win; the notification payload is used only for a missing or empty value, and
        // fixed texts after that.
        if ((title == null || title.isEmpty()) && message.getNotification() != null) {
            title = message.getNotification().getTitle();
        }
        if ((body == null || body.isEmpty()) && message.getNotification() != null) {
            body = message.getNotification().getBody();
        }
        showNativeNotification(
            (title == null || title.isEmpty()) ? "UAX · Aviso Académico" : title,
            (body == null || body.isEmpty()) ? "Tienes una actualización pendiente en tu Aula Virtual." : body,
            route
        );

        // The application context is passed because the playback callbacks keep using it after
        // this method returns.
        List<String> urls = extractAudioUrls(data);
        if (!urls.isEmpty()) {
            enqueueAndPlayUrls(getApplicationContext(), urls);
        }
    }

    private List<String> extractAudioUrls(Map<String, String> data) {
        List<String> out = new ArrayList<>();
        if (data == null) return out;
        String single = data.get("audioUrl");
        if (single != null) {
            String trim = single.trim();
            if (!trim.isEmpty() &&
                (trim.startsWith("https://") || trim.startsWith("http://"))) {
                out.add(trim);
                return out;
            }
        }
        String multi = data.get("audioUrls");
        if (multi != null && !multi.trim().isEmpty()) {
            try {
                JSONArray arr = new JSONArray(multi);
                for (int i = 0; i < arr.length(); i++) {
                    String u = arr.optString(i, "").trim();
                    if (!u.isEmpty() &&
                        (u.startsWith("https://") || u.startsWith("http://"))) {
                        out.add(u);
                    }
                }
            } catch (Exception e) {
                Log.w(TAG, "audioUrls JSON inválido: " + e.getMessage());
            }
        }
        return out;
    }

    private void showNativeNotification(String title, String body, String route) {
        try {
            NotificationManager nm =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm == null) return;
            // Channels exist only from API 26; re-creating an existing channel keeps the
            // importance a user may have changed, so repeating this per message is allowed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID,
                    "Avisos y Tareas UAX",
                    NotificationManager.IMPORTANCE_HIGH
                );
                channel.setDescription(
                    "Notificaciones automáticas de tareas y clases con aviso de voz"
                );
                channel.enableVibration(true);
                nm.createNotificationChannel(channel);
            }

            // CLEAR_TOP with SINGLE_TOP reuses a running MainActivity instead of stacking a new
            // one; a non-blank route travels trimmed as the uax_route extra.
            Intent openIntent = new Intent(this, MainActivity.class);
            openIntent.addFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP
            );
            if (route != null && !route.trim().isEmpty()) {
                openIntent.putExtra("uax_route", route.trim());
            }
            // Masking keeps the low 31 bits of the clock, so the value is non-negative; it is both
            // request code and notification ID, so each message gets its own PendingIntent and
            // notification instead of replacing the last one.
            int reqCode = (int) (System.currentTimeMillis() & 0x7FFFFFFFL);
            PendingIntent pi = PendingIntent.getActivity(
                this,
                reqCode,
                openIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
            );

            int iconId = getResources().getIdentifier(
                "ic_launcher", "mipmap", getPackageName()
            );
            // 0 means the launcher mipmap was not found by name, so the system info icon is used.
            if (iconId == 0) iconId = android.R.drawable.ic_dialog_info;

            NotificationCompat.Builder b = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(iconId)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setDefaults(NotificationCompat.DEFAULT_VIBRATE | NotificationCompat.DEFAULT_LIGHTS)
                .setContentIntent(pi);

            nm.notify(reqCode, b.build());
        } catch (Throwable t) {
            Log.e(TAG, "Error mostrando notificación local: " + t.getMessage());
        }
    }

    /**
     * URLs are appended only while the queue holds fewer than 12, so extras are dropped; playback
     * starts only when no run is active, otherwise the running chain reaches them.
     */
    private static void enqueueAndPlayUrls(Context ctx, List<String> urls) {
        synchronized (AUDIO_LOCK) {
            for (String u : urls) {
                if (AUDIO_QUEUE.size() < 12) AUDIO_QUEUE.offer(u);
            }
            if (!isPlayingQueue) {
                isPlayingQueue = true;
                playNextLocked(ctx);
            }
        }
    }

    /**
     * Caller must hold AUDIO_LOCK. An empty queue ends the run; otherwise the previous player is
     * freed before a new one is built, so only one exists at a time, and playback starts once
     * asynchronous preparation finishes.
     */
    private static void playNextLocked(Context ctx) {
        String url = AUDIO_QUEUE.poll();
        if (url == null) {
            isPlayingQueue = false;
            releaseResourcesLocked();
            return;
        }
        releasePlayerLocked();
        acquireWakeLockLocked(ctx);

        try {
            MediaPlayer mp = new MediaPlayer();
            activePlayer = mp;
            mp.setAudioAttributes(
                new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .build()
            );
            mp.setDataSource(url);
            mp.setOnPreparedListener(MediaPlayer::start);
            mp.setOnCompletionListener(m -> {
                synchronized (AUDIO_LOCK) {
                    playNextLocked(ctx);
                }
            });
            mp.setOnErrorListener((m, what, extra) -> {
                Log.w(TAG, "MediaPlayer error what=" + what + " extra=" + extra + " url=" + url);
                synchronized (AUDIO_LOCK) {
                    playNextLocked(ctx);
                }
                // Returning true marks the error handled, so MediaPlayer does not also call the
                // completion listener and the queue advances once.
                return true;
            });
            mp.prepareAsync();
        } catch (Throwable t) {
            Log.e(TAG, "Error iniciando reproducción de audio FCM: " + t.getMessage());
            // A URL that fails during setup is skipped; this call already runs under AUDIO_LOCK.
            playNextLocked(ctx);
        }
    }

    /**
     * reset and release are guarded separately so a failing reset still lets release run, and the
     * field is cleared either way.
     */
    private static void releasePlayerLocked() {
        if (activePlayer != null) {
            try {
                activePlayer.reset();
            } catch (Throwable ignored) {
            }
            try {
                activePlayer.release();
            } catch (Throwable ignored) {
            }
            activePlayer = null;
        }
    }

    /**
     * The lock is made non-reference-counted, so one release frees it however often it was
     * acquired. A lock still held from an earlier clip is left as is; once its timeout lapses, the
     * next clip acquires it again. Failures are swallowed and playback goes on without it.
     */
    private static void acquireWakeLockLocked(Context ctx) {
        try {
            if (activeWakeLock == null) {
                PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
                if (pm != null) {
                    activeWakeLock = pm.newWakeLock(
                        PowerManager.PARTIAL_WAKE_LOCK,
                        "uax:fcm_audio"
                    );
                    activeWakeLock.setReferenceCounted(false);
                }
            }
            if (activeWakeLock != null && !activeWakeLock.isHeld()) {
                activeWakeLock.acquire(MAX_CLIP_WAKELOCK_MS);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Dropping the wake lock reference makes the next run create a fresh one.
     */
    private static void releaseResourcesLocked() {
        releasePlayerLocked();
        if (activeWakeLock != null) {
            try {
                if (activeWakeLock.isHeld()) activeWakeLock.release();
            } catch (Throwable ignored) {
            }
            activeWakeLock = null;
        }
    }
}
