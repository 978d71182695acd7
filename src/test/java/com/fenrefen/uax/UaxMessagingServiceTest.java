/*
 * Feeds pushes straight to UaxMessagingService.onMessageReceived and checks the notification it
 * posts and the audio it plays. ShadowMediaPlayer fakes playback: each player the service creates
 * is recorded in players, and a clip ends when the main looper's clock moves on by a second. A
 * wake lock must be held while a clip plays and released once the queue is empty.
 */
package com.fenrefen.uax;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class UaxMessagingServiceTest {
    private static final String CLIP_1 = "https://audio.example/1.mp3";
    private static final String CLIP_2 = "https://audio.example/2.mp3";

    /**
     * Filled by the create listener in setUp, in creation order, so the last entry is the clip
     * playing now.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    private UaxMessagingService service;
    private NotificationManager notifications;

    @Before
    public void setUp() {
        // The device's media stack knows each clip: 1 s long, prepared at once.
        for (String clip : new String[] {CLIP_1, CLIP_2}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clip), new MediaInfo(1000, 0));
        }
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        service = Robolectric.buildService(UaxMessagingService.class).create().get();
        notifications = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private void receive(Map<String, String> data, RemoteMessage.Notification notification) {
        // Clearing first makes index 0 of getAllNotifications this message's notification.
        notifications.cancelAll();
        service.onMessageReceived(new RemoteMessage(data, notification));
        // Runs the posted tasks, so the first clip is prepared and started before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Map<String, String> data(String... pairs) {
        Map<String, String> data = new HashMap<>();
        // Reads key, value pairs; an odd count would index past the end and throw.
        for (int i = 0; i < pairs.length; i += 2) data.put(pairs[i], pairs[i + 1]);
        return data;
    }

    private Notification lastNotification() {
        return shadowOf(notifications).getAllNotifications().get(0);
    }

    private void assertPlaying(String clip) {
        ShadowMediaPlayer player = players.get(players.size() - 1);
        assertEquals(DataSource.toDataSource(clip), player.getDataSource());
        assertEquals(State.STARTED, player.getState());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    private void finishClip() {
        // Advancing by one clip's length completes it, which should start the next clip or end the
        // queue.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
    }

    @Test
    public void notifiesAndReadsTheClipsOneAfterAnother() {
        receive(data("title", "Tarea nueva", "body", "Entrega el viernes", "route", "/tareas/7",
            "audioUrls", "[\"" + CLIP_1 + "\", \"ftp://audio.example/x.mp3\", \"" + CLIP_2 + "\"]"), null);

        Notification shown = lastNotification();
        assertEquals("uax_task_alerts", shown.getChannelId());
        assertEquals("Avisos y Tareas UAX", notifications.getNotificationChannel("uax_task_alerts").getName());
        assertEquals("Tarea nueva", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Entrega el viernes", shown.extras.getString(Notification.EXTRA_TEXT));
        // The intent the notification's tap would send, saved by the PendingIntent shadow.
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("/tareas/7", tap.getStringExtra("uax_route"));

        assertPlaying(CLIP_1);
        finishClip();
        assertPlaying(CLIP_2);
        finishClip();
        // Two players for three URLs: no player was made for the ftp one.
        assertEquals(2, players.size());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void takesTheTextFromTheNotificationElseTheDefaults() {
        receive(data(), new RemoteMessage.Notification("Clase cancelada", "Hoy no hay clase"));
        assertEquals("Clase cancelada", lastNotification().extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Hoy no hay clase", lastNotification().extras.getString(Notification.EXTRA_TEXT));
        // Without a route in the data, the tap intent carries no uax_route extra.
        assertFalse(shadowOf(lastNotification().contentIntent).getSavedIntent().hasExtra("uax_route"));

        // An empty title and no notification fall back to the default title and text.
        receive(data("title", ""), null);
        assertEquals("UAX · Aviso Académico", lastNotification().extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Tienes una actualización pendiente en tu Aula Virtual.",
            lastNotification().extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void theQueueSkipsAFailingClipPrefersAudioUrlAndHoldsTwelve() {
        // Makes setting CLIP_1 as a player's source throw, so that clip fails and the queue moves
        // on.
        ShadowMediaPlayer.addException(DataSource.toDataSource(CLIP_1), new IOException("no route"));
        receive(data("audioUrls", "[\"" + CLIP_1 + "\", \"" + CLIP_2 + "\"]"), null);
        assertPlaying(CLIP_2);
        finishClip();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

        // audioUrl carries spaces, which must be trimmed; it is the clip expected to play rather
        // than the audioUrls entry.
        receive(data("audioUrl", " " + CLIP_2 + " ", "audioUrls", "[\"" + CLIP_1 + "\"]"), null);
        assertPlaying(CLIP_2);
        finishClip();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

        players.clear();
        JSONArray many = new JSONArray();
        for (int i = 0; i < 14; i++) {
            many.put("https://audio.example/q" + i + ".mp3");
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(many.optString(i)), new MediaInfo(1000, 0));
        }
        receive(data("audioUrls", many.toString()), null);
        // Fourteen seconds is time enough for every queued clip, yet only twelve players appear,
        // so the queue drops the rest.
        for (int i = 0; i < 14; i++) finishClip();
        assertEquals(12, players.size());
    }

    @Test
    public void malformedAudioUrlsPlaysNothingAndStillNotifies() {
        receive(data("title", "Aviso", "audioUrls", "[not json"), null);

        assertEquals("Aviso", lastNotification().extras.getString(Notification.EXTRA_TITLE));
        // The bad list throws no error out of onMessageReceived: the notification is still posted,
        // and no player is created.
        assertTrue(players.isEmpty());
    }
}
