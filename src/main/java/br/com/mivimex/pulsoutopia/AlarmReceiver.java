package br.com.mivimex.pulsoutopia;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;

/**
 * Receives the armed alarms when they go off, and the boot broadcast that re-arms them.
 */
public class AlarmReceiver extends BroadcastReceiver {
    private static final String CHANNEL_ID = "pulso_alarms";

    @Override
    public void onReceive(Context context, Intent intent) {
        // The boot broadcast carries no alarm extras, so it only re-arms what is stored and shows,
        // plays and speaks nothing.
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            AlarmScheduling.rescheduleAllPersisted(context);
            return;
        }
        notify(context, intent.getIntExtra("id", 0), intent.getStringExtra("title"),
            intent.getStringExtra("body"));
        // mode is "som" (sound only), "voz" (voice only) or "ambos" (both).
        String mode = intent.getStringExtra("mode");
        // A missing mode matches neither "voz" nor "som", so both the sound and the voice run.
        if (!"voz".equals(mode)) {
            play(context, intent.getStringExtra("soundRes"), intent.getFloatExtra("volume", 1f));
        }
        if (!"som".equals(mode)) {
            AlarmScheduling.speak(context, intent.getStringExtra("phrase"), intent.getStringExtra("voice"));
        }
        // Moves daily and weekly alarms to their next time and drops the one-time alarm that fired.
        AlarmScheduling.rescheduleAllPersisted(context);
    }

    private static void notify(Context context, int id, String title, String body) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Android 8 and later drop notifications posted to a channel that does not exist; creating
        // it again with the same id keeps the user's settings for it.
        nm.createNotificationChannel(
            new NotificationChannel(CHANNEL_ID, "Alarmes", NotificationManager.IMPORTANCE_HIGH));
        nm.notify(id, new Notification.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(title)
            .setContentText(body)
            .setAutoCancel(true)
            .build());
    }

    /** Plays the sound named in res/raw; an unknown name plays nothing. */
    private static void play(Context context, String soundRes, float volume) {
        int resId = context.getResources().getIdentifier(soundRes, "raw", context.getPackageName());
        // MediaPlayer.create gives null when the resource cannot be prepared, which also plays
        // nothing.
        MediaPlayer player = resId == 0 ? null : MediaPlayer.create(context, resId);
        if (player == null) {
            return;
        }
        player.setVolume(volume, volume);
        // The player is released only here, once the sound has played to its end.
        player.setOnCompletionListener(MediaPlayer::release);
        player.start();
    }
}
