/*
 * Shared alarm logic for the plugin. It computes the next trigger time, wraps an alarm record into
 * a broadcast PendingIntent aimed at AlarmReceiver, and registers it with AlarmManager. It also
 * keeps each record as JSON in a private SharedPreferences file keyed by alarm id.
 * rescheduleAllPersisted replays that file and drops past one-time entries, so stored alarms can
 * be registered again. speak drives a one-shot text-to-speech engine.
 */
package br.com.mivimex.pulsoutopia;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;

import java.util.Calendar;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helpers for scheduling and persisting native alarms.
 */
final class AlarmScheduling {
    /**
     * The preferences file is shared by persist, forget and rescheduleAllPersisted. persist writes
     * each key as the alarm id in decimal and each value as the record's JSON text.
     */
    static final String PREFS_NAME = "pulso_native_alarms";
    private static final String TAG = "PulsoAlarm";

    private AlarmScheduling() {
    }

    /**
     * For "none", atMillis is returned unchanged even if it is past, and callers decide what to do
     * with it. Any type other than "weekly" is treated as daily. Example: on Wednesday at 10:00, a
     * daily 09:00 alarm starts at today 09:00, which has passed, so the loop adds one day and
     * returns Thursday 09:00. Weekly sets the weekday inside the current calendar week, which can
     * land before today; the loop then adds 7 days at a time.
     */
    static long computeTriggerMillis(String repeatType, int hour, int minute, int weekday, long atMillis) {
        if ("none".equals(repeatType)) {
            return atMillis;
        }
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, minute);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        if ("weekly".equals(repeatType)) {
            cal.set(Calendar.DAY_OF_WEEK, weekday);
        }
        long now = System.currentTimeMillis();
        // The comparison is inclusive, so a time equal to now is also pushed forward.
        while (cal.getTimeInMillis() <= now) {
            cal.add(Calendar.DAY_OF_MONTH, "weekly".equals(repeatType) ? 7 : 1);
        }
        return cal.getTimeInMillis();
    }

    static PendingIntent buildPendingIntent(Context ctx, int id, JSONObject data) {
        Intent intent = new Intent(ctx, AlarmReceiver.class);
        intent.putExtra("id", id);
        intent.putExtra("title", data.optString("title"));
        intent.putExtra("body", data.optString("body"));
        intent.putExtra("phrase", data.optString("phrase"));
        intent.putExtra("soundRes", data.optString("soundRes"));
        intent.putExtra("mode", data.optString("mode"));
        intent.putExtra("voice", data.optString("voice", "feminina"));
        intent.putExtra("volume", (float) data.optDouble("volume", 1.0));
        intent.putExtra("repeatType", data.optString("repeatType"));
        intent.putExtra("hour", data.optInt("hour"));
        intent.putExtra("minute", data.optInt("minute"));
        intent.putExtra("weekday", data.optInt("weekday"));

        // FLAG_UPDATE_CURRENT replaces the extras of an existing pending intent with the same id.
        // Android 12 and later require an explicit mutability flag.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT
            | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
        // The alarm id is used as the request code, which keeps one alarm's pending intent apart
        // from another's.
        return PendingIntent.getBroadcast(ctx, id, intent, flags);
    }

    static void scheduleExact(Context ctx, AlarmManager am, int id, JSONObject data, long when) {
        PendingIntent pi = buildPendingIntent(ctx, id, data);
        try {
            // RTC_WAKEUP uses wall-clock time and wakes the device, and the AllowWhileIdle variant
            // may fire during Doze as well.
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, when, pi);
        } catch (SecurityException e) {
            // Exact alarms not permitted; inexact still fires but may be deferred.
            Log.w(TAG, "Exact alarm not permitted, falling back to inexact", e);
            am.set(AlarmManager.RTC_WAKEUP, when, pi);
        }
    }

    static void persist(Context ctx, int id, JSONObject data) {
        // apply writes to disk asynchronously, but the in-memory preferences see the change at
        // once.
        ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit().putString(String.valueOf(id), data.toString()).apply();
    }

    static void forget(Context ctx, int id) {
        ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit().remove(String.valueOf(id)).apply();
    }

    /**
     * A missing repeatType counts as one-time, and a missing atMillis reads as 0. Example: a
     * stored one-time record with atMillis in the past is deleted instead of scheduled, while
     * repeating records move to their next future time. Entries with a non-numeric key or
     * unparsable JSON are logged and skipped, and the rest are still processed.
     */
    static void rescheduleAllPersisted(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        if (am == null) {
            return;
        }
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            try {
                int id = Integer.parseInt(entry.getKey());
                JSONObject data = new JSONObject((String) entry.getValue());
                String repeatType = data.optString("repeatType", "none");
                long when = computeTriggerMillis(repeatType,
                    data.optInt("hour"), data.optInt("minute"), data.optInt("weekday"),
                    data.optLong("atMillis"));
                if ("none".equals(repeatType) && when <= System.currentTimeMillis()) {
                    forget(ctx, id);
                    continue;
                }
                scheduleExact(ctx, am, id, data, when);
            } catch (JSONException | NumberFormatException e) {
                Log.w(TAG, "Skipping malformed persisted alarm entry", e);
            }
        }
    }

    /**
     * Speaks the phrase in pt-BR with the voice given, on an engine of its own; used by the voice
     * preview and by a firing alarm.
     */
    static void speak(Context ctx, String phrase, String voice) {
        // The one-element array lets the init callback reach the engine built by this same
        // constructor. The null check below covers a callback that runs before the assignment.
        final TextToSpeech[] ref = new TextToSpeech[1];
        ref[0] = new TextToSpeech(ctx.getApplicationContext(), status -> {
            TextToSpeech tts = ref[0];
            if (status != TextToSpeech.SUCCESS || tts == null) {
                if (tts != null) tts.shutdown();
                return;
            }
            // pt-BR is requested whatever the device locale. Pitch is the only difference between
            // the voices: lower for "masculina" and higher for any other value.
            tts.setLanguage(new Locale("pt", "BR"));
            tts.setPitch("masculina".equals(voice) ? 0.75f : 1.15f);
            tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                @Override
                public void onStart(String utteranceId) {
                }

                @Override
                public void onDone(String utteranceId) {
                    // The engine shuts itself down after one utterance, so each call creates and
                    // frees its own instance.
                    tts.shutdown();
                }

                @Override
                public void onError(String utteranceId) {
                    tts.shutdown();
                }
            });
            // QUEUE_FLUSH drops anything already queued on this engine. The time-based utterance
            // id is not read by the listener.
            tts.speak(phrase, TextToSpeech.QUEUE_FLUSH, new Bundle(), "pulso-test-" + System.currentTimeMillis());
        });
    }
}
