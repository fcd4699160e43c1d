/*
 * Drives the AlarmScheduler plugin through the stub bridge the way the web layer would, then
 * checks what lands in Robolectric's alarm, notification, media and speech shadows and in the
 * plugin's SharedPreferences. Each test launches MainActivity in setUp, so the plugin is loaded
 * before any call, and the shared `player` field is filled by a MediaPlayer create listener.
 * Firing an alarm always takes two steps: handing the pending intent to the shadow, then idling
 * the main looper so AlarmReceiver runs before the assertions. The last test calls
 * computeTriggerMillis directly to pin down how the next occurrence is chosen.
 */
package br.com.mivimex.pulsoutopia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.util.Calendar;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;

/** The jobs of the app, run as the web layer, Android's alarm service and the boot broadcast start them. */
@RunWith(RobolectricTestRunner.class)
public class AlarmSchedulerTest {
    /**
     * Left open, without its closing brace, so a test can append extra fields and then close it,
     * for example DAILY + ",'mode':'som'}"; call() turns the single quotes into double quotes, so
     * no value here may contain an apostrophe.
     */
    private static final String DAILY =
        "{'id':7,'title':'Remédio','body':'Tomar agora','phrase':'Hora do remédio','soundRes':'alarm_suave',"
            + "'volume':0.5,'repeatType':'daily','hour':8,'minute':30";

    private MainActivity activity;
    private ShadowAlarmManager alarms;
    /**
     * Shadow of the most recently created MediaPlayer, set by the create listener; it stays null
     * until something plays.
     */
    private ShadowMediaPlayer player;

    @Before
    public void setUp() {
        // setup() runs the activity through onCreate, where the bridge loads its registered
        // plugins; a call made before that would be rejected as not registered.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        alarms = shadowOf(activity.getSystemService(AlarmManager.class));
        // Exact alarms start out granted, so schedule can arm them;
        // exactAlarmGrantFollowsAlarmManager turns the grant off.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        // Gives every data source a 1000 ms duration and no preparation delay, so a player created
        // from a raw resource can be prepared and started under the shadow.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> player = shadow);
    }

    private PluginCall call(String method, String options) throws Exception {
        // Assumes the stub bridge runs the method on this thread, so the result or rejection is
        // already set when it returns.
        PluginCall call = new PluginCall(new JSObject(options.replace('\'', '"')));
        activity.callPluginMethod("AlarmScheduler", method, call);
        // Any rejection fails the test here, so callers can use getResult() without checking it.
        assertNull(call.getErrorMessage());
        return call;
    }

    private SharedPreferences stored() {
        // Entries are keyed by the alarm id as a string, for example "7", and hold the alarm's
        // JSON.
        return activity.getSharedPreferences(AlarmScheduling.PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** Delivers the next armed alarm to AlarmReceiver through its PendingIntent. */
    private void fireNextAlarm() {
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        // fireAlarm only sends the PendingIntent; the broadcast runs once the main looper is
        // idled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the last speech engine finish its init and tells what it spoke, or null if none was made. */
    private String spoken() {
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        if (tts == null) {
            return null;
        }
        // The shadow never calls the init listener by itself; reporting SUCCESS lets the app's
        // listener set the language and speak, which the next two lines read back.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals(new Locale("pt", "BR"), shadowOf(tts).getCurrentLanguage());
        return shadowOf(tts).getLastSpokenText();
    }

    @Test
    public void launchedActivityAnswersTheWebLayer() throws Exception {
        // Resolving at all proves the plugin is registered under the name "AlarmScheduler".
        assertNotNull(call("canScheduleExactAlarms", "{}").getResult());
    }

    @Test
    public void scheduleStoresAndArmsAnExactAlarmButSkipsAPastOneTimeAlarm() throws Exception {
        call("schedule", DAILY + "}");
        assertTrue(stored().getString("7", "").contains("Hora do remédio"));
        ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        assertTrue(alarm.allowWhileIdle);
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.triggerAtTime);
        assertEquals(8, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, at.get(Calendar.MINUTE));
        // Daily at 8:30 must be the next 8:30: later today, or tomorrow if it has passed, so never
        // more than a day ahead.
        assertTrue(alarm.triggerAtTime - System.currentTimeMillis() <= 24 * 3600_000L);

        // A one-time alarm 1 ms in the past still resolves, but it is neither armed (only id 7
        // remains) nor stored.
        assertNotNull(call("schedule", "{'id':8,'atMillis':" + (System.currentTimeMillis() - 1) + "}").getResult());
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertFalse(stored().contains("8"));
    }

    @Test
    public void cancelDisarmsAndForgetsTheAlarm() throws Exception {
        call("schedule", DAILY + "}");
        call("cancel", "{'id':7}");
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertFalse(stored().contains("7"));
    }

    @Test
    public void exactAlarmGrantFollowsAlarmManager() throws Exception {
        assertTrue(call("canScheduleExactAlarms", "{}").getResult().getBoolean("granted"));
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        assertFalse(call("canScheduleExactAlarms", "{}").getResult().getBoolean("granted"));
    }

    @Test
    public void batteryGrantFollowsPowerManager() throws Exception {
        // Robolectric's PowerManager starts out not ignoring battery optimizations for any
        // package.
        assertFalse(call("isIgnoringBatteryOptimizations", "{}").getResult().getBoolean("granted"));
        shadowOf(activity.getSystemService(PowerManager.class))
            .setIgnoringBatteryOptimizations(activity.getPackageName(), true);
        assertTrue(call("isIgnoringBatteryOptimizations", "{}").getResult().getBoolean("granted"));
    }

    @Test
    public void settingsRequestsOpenForThisApp() throws Exception {
        call("openExactAlarmSettings", "{}");
        Intent exact = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, exact.getAction());
        // Both settings screens are opened for this app through a "package:" data URI.
        assertEquals("package:br.com.mivimex.pulsoutopia", exact.getDataString());
        call("requestIgnoreBatteryOptimizations", "{}");
        Intent battery = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, battery.getAction());
        assertEquals("package:br.com.mivimex.pulsoutopia", battery.getDataString());
    }

    @Test
    public void speakTestSpeaksThePhrase() throws Exception {
        call("speakTest", "{'phrase':'Olá','voice':'masculina'}");
        assertEquals("Olá", spoken());
    }

    @Test
    public void alarmGoingOffNotifiesPlaysSpeaksAndRearms() throws Exception {
        call("schedule", DAILY + "}");
        // Kept so that it can be compared with the alarm that is armed after this one fires.
        long first = alarms.peekNextScheduledAlarm().triggerAtTime;
        fireNextAlarm();

        Notification n = shadowOf(activity.getSystemService(NotificationManager.class)).getNotification(7);
        assertEquals("Remédio", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Tomar agora", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.raw.alarm_suave, player.getSourceResId());
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        // 0.5 comes from the 'volume' field in DAILY.
        assertEquals(0.5f, player.getLeftVolume(), 0f);
        assertEquals("Hora do remédio", spoken());
        // The clock is still before 8:30, so rescheduling from the stored entry gives the same
        // instant; the daily alarm is armed again and not dropped.
        assertEquals(first, alarms.peekNextScheduledAlarm().triggerAtTime);
    }

    @Test
    public void oneTimeAlarmIsForgottenOnceItWentOff() throws Exception {
        call("schedule", "{'id':9,'atMillis':" + (System.currentTimeMillis() + 100) + "}");
        assertTrue(stored().contains("9"));
        // Sleeping past the 100 ms makes the alarm's time lie in the past when the receiver
        // reschedules, so the alarm is forgotten.
        Thread.sleep(200);
        fireNextAlarm();
        assertFalse(stored().contains("9"));
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void soundOnlyAndVoiceOnlyModes() throws Exception {
        call("schedule", DAILY + ",'mode':'som'}");
        fireNextAlarm();
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        // No speech engine was made earlier in this test, so null shows that mode 'som' skipped
        // speaking.
        assertNull(ShadowTextToSpeech.getLastTextToSpeechInstance());

        // Cleared so that the null check below proves mode 'voz' created no player; the second
        // schedule reuses id 7 and replaces the first.
        player = null;
        call("schedule", DAILY + ",'mode':'voz'}");
        fireNextAlarm();
        assertNull(player);
        assertEquals("Hora do remédio", spoken());
    }

    @Test
    public void bootRearmsStoredAlarmsDropsPastOnesAndSkipsMalformed() {
        // Three cases in one pass: a daily alarm at 6:00 to re-arm, a one-time alarm at 1000 ms
        // after the epoch, long past, and an entry that is not JSON and must not stop the others.
        stored().edit()
            .putString("1", "{\"repeatType\":\"daily\",\"hour\":6,\"minute\":0}")
            .putString("2", "{\"repeatType\":\"none\",\"atMillis\":1000}")
            .putString("3", "not json")
            .commit();
        activity.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, alarms.getScheduledAlarms().size());
        // The weekday 1 and atMillis 0 arguments play no part in a daily time, so this is the next
        // 6:00.
        assertEquals(AlarmScheduling.computeTriggerMillis("daily", 6, 0, 1, 0),
            alarms.peekNextScheduledAlarm().triggerAtTime);
        assertFalse(stored().contains("2"));
    }

    @Test
    public void triggerTimeIsTheNextOccurrence() {
        // For "none", atMillis is returned as given and hour and minute are ignored: 1234 stays
        // 1234.
        assertEquals(1234L, AlarmScheduling.computeTriggerMillis("none", 9, 0, 1, 1234L));

        Calendar soon = Calendar.getInstance();
        soon.add(Calendar.MINUTE, 2);
        // Seconds and milliseconds are zeroed so the expected instant matches a trigger at exactly
        // hh:mm:00.000; at 10:15:40 now, soon is 10:17:00.000, still ahead, so it falls today.
        soon.set(Calendar.SECOND, 0);
        soon.set(Calendar.MILLISECOND, 0);
        assertEquals(soon.getTimeInMillis(), AlarmScheduling.computeTriggerMillis("daily",
            soon.get(Calendar.HOUR_OF_DAY), soon.get(Calendar.MINUTE), 1, 0));
        Calendar past = (Calendar) soon.clone();
        // Four minutes back from soon is two minutes ago, for example 10:13, already passed, so
        // the daily trigger is that time tomorrow.
        past.add(Calendar.MINUTE, -4);
        long daily = AlarmScheduling.computeTriggerMillis("daily",
            past.get(Calendar.HOUR_OF_DAY), past.get(Calendar.MINUTE), 1, 0);
        past.add(Calendar.DAY_OF_MONTH, 1);
        assertEquals(past.getTimeInMillis(), daily);

        long now = System.currentTimeMillis();
        // Calendar.SUNDAY is 1 and SATURDAY is 7; each weekday must come out on that weekday at
        // 8:30, after now and at most seven days ahead, which covers today's weekday once 8:30 has
        // passed.
        for (int weekday = Calendar.SUNDAY; weekday <= Calendar.SATURDAY; weekday++) {
            Calendar weekly = Calendar.getInstance();
            weekly.setTimeInMillis(AlarmScheduling.computeTriggerMillis("weekly", 8, 30, weekday, 0));
            assertEquals(weekday, weekly.get(Calendar.DAY_OF_WEEK));
            assertEquals(8, weekly.get(Calendar.HOUR_OF_DAY));
            assertTrue(weekly.getTimeInMillis() > now && weekly.getTimeInMillis() <= now + 7 * 86_400_000L);
        }
    }
}
