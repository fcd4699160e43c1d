/*
 * Runs the app's plugin end to end under Robolectric and prints what a user would see and hear,
 * instead of asserting anything. The MediaPlayer create listener fills the `sound` field, which is
 * read only after the alarm fires; speech is printed through printSpeech, which compares the
 * current engine with the one noted before each step. The web calls run first and in order, so the
 * alarm that fires is whichever one the calls left armed earliest. When nothing is armed, the run
 * prints that and stops before firing.
 */
package br.com.mivimex.pulsoutopia;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.os.Looper;
import android.speech.tts.TextToSpeech;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;

/**
 * The app's start on Robolectric, its Android host here: launches MainActivity, makes the web
 * layer's calls to AlarmScheduler given in -Dcalls (a JSON array of {"method", "options"}), prints
 * each answer, then lets the next armed alarm go off and prints what it did.
 * Run: mvn -q test -Dtest=AppExample -Dcalls='[{"method":"schedule","options":{...}}]'
 */
@RunWith(RobolectricTestRunner.class)
public class AppExample {
    /**
     * Used when -Dcalls is not given: one daily alarm at 8:00 with a sound and a spoken phrase.
     */
    private static final String DEFAULT_CALLS = "[{\"method\":\"schedule\",\"options\":{\"id\":1,"
        + "\"title\":\"Lembrete\",\"body\":\"Hora de beber água\",\"phrase\":\"Hora de beber água\","
        + "\"soundRes\":\"alarm_sinos\",\"repeatType\":\"daily\",\"hour\":8,\"minute\":0}}]";

    /**
     * Shadow of the last MediaPlayer made; it stays null if the alarm played nothing.
     */
    private ShadowMediaPlayer sound;

    @Test
    public void run() throws Exception {
        // The device's part: its media player knows the sounds it is given.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> sound = shadow);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // A -Dcalls value that is not a JSON array throws JSONException and ends the run.
        JSONArray calls = new JSONArray(System.getProperty("calls", DEFAULT_CALLS));
        for (int i = 0; i < calls.length(); i++) {
            JSONObject request = calls.getJSONObject(i);
            JSONObject options = request.optJSONObject("options");
            // A request without "options" is sent with an empty object.
            PluginCall call = new PluginCall(new JSObject(options == null ? "{}" : options.toString()));
            // Noting the current engine lets printSpeech print only one made by this call, such as
            // one from speakTest.
            TextToSpeech before = ShadowTextToSpeech.getLastTextToSpeechInstance();
            activity.callPluginMethod("AlarmScheduler", request.getString("method"), call);
            // A call that neither resolved nor rejected prints as "resolved null".
            System.out.println(request.getString("method") + " -> " + (call.getErrorMessage() == null
                ? "resolved " + call.getResult() : "rejected: " + call.getErrorMessage()));
            printSpeech(before);
        }

        ShadowAlarmManager alarms = shadowOf(activity.getSystemService(AlarmManager.class));
        ScheduledAlarm next = alarms.peekNextScheduledAlarm();
        // The peek is null when no call armed anything, for example when the only schedule was a
        // past one-time alarm.
        if (next == null) {
            System.out.println("No alarm is armed.");
            return;
        }
        System.out.println("Alarm armed for " + new Date(next.triggerAtTime) + " goes off:");
        TextToSpeech before = ShadowTextToSpeech.getLastTextToSpeechInstance();
        alarms.fireAlarm(next);
        // Idling runs the broadcast that fireAlarm queued, so the receiver's notification, sound
        // and speech exist before they are printed.
        shadowOf(Looper.getMainLooper()).idle();
        // Prints every notification posted so far, not only the one from this alarm.
        for (Notification n : shadowOf(activity.getSystemService(NotificationManager.class)).getAllNotifications()) {
            System.out.println("  notification: " + n.extras.getString(Notification.EXTRA_TITLE)
                + " / " + n.extras.getString(Notification.EXTRA_TEXT));
        }
        if (sound != null) {
            // Maps the player's resource id back to its raw name, for example alarm_sinos.
            System.out.println("  sound: " + activity.getResources().getResourceEntryName(sound.getSourceResId())
                + " at volume " + sound.getLeftVolume() + ", " + sound.getState());
        }
        printSpeech(before);
        // Read again after the receiver rescheduled: a daily alarm shows its next time, a one-time
        // alarm shows none.
        next = alarms.peekNextScheduledAlarm();
        System.out.println("Next alarm: " + (next == null ? "none" : new Date(next.triggerAtTime)));
    }

    /** The device's part of speech: the engine made since {@code before} starts and is heard. */
    private static void printSpeech(TextToSpeech before) {
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        if (tts != null && tts != before) {
            // The shadow does not start the engine by itself; reporting SUCCESS lets the app set
            // the language and speak before the text is read.
            shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
            System.out.println("  spoken (" + shadowOf(tts).getCurrentLanguage() + "): "
                + shadowOf(tts).getLastSpokenText());
        }
    }
}
