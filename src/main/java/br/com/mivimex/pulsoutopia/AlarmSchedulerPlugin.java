/*
 * Exposes native alarm functions to the web layer through Capacitor. schedule gathers the call
 * options into a JSON record, asks AlarmScheduling for the next trigger time, stores the record
 * under the alarm id and registers it with AlarmManager. cancel undoes both steps for the same id.
 * The remaining methods report or request the exact-alarm and battery-optimization permissions,
 * and play a spoken preview through the shared speech helper.
 */
package br.com.mivimex.pulsoutopia;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import org.json.JSONObject;

@CapacitorPlugin(name = "AlarmScheduler")
public class AlarmSchedulerPlugin extends Plugin {

    @PluginMethod
    public void schedule(PluginCall call) {
        try {
            // A missing id becomes 0, so calls without an id share one alarm slot: scheduling
            // replaces that entry and cancel removes it.
            int id = call.getInt("id", 0);

            // The record holds every field needed to rebuild the alarm later, with defaults for
            // absent options, e.g. mode "ambos", voice "feminina", volume 1.0 and 09:00 on weekday
            // 1.
            JSONObject data = new JSONObject();
            data.put("title", call.getString("title", ""));
            data.put("body", call.getString("body", ""));
            data.put("phrase", call.getString("phrase", ""));
            data.put("soundRes", call.getString("soundRes", ""));
            data.put("mode", call.getString("mode", "ambos"));
            data.put("voice", call.getString("voice", "feminina"));
            data.put("volume", call.getDouble("volume", 1.0));
            data.put("repeatType", call.getString("repeatType", "none"));
            data.put("hour", call.getInt("hour", 9));
            data.put("minute", call.getInt("minute", 0));
            data.put("weekday", call.getInt("weekday", 1));
            // getLong gives null when atMillis is absent. The resulting 0 makes a one-time alarm
            // count as already past below, so it is acknowledged but never scheduled.
            long oneTimeAt = call.getLong("atMillis") != null ? call.getLong("atMillis") : 0L;
            data.put("atMillis", oneTimeAt);

            String repeatType = data.optString("repeatType");
            // For "none" this is atMillis itself; otherwise it is the next future occurrence of
            // hour:minute, daily or weekly.
            long when = AlarmScheduling.computeTriggerMillis(repeatType, data.optInt("hour"),
                data.optInt("minute"), data.optInt("weekday"), oneTimeAt);

            // Past one-time alarm: acknowledge without scheduling.
            if ("none".equals(repeatType) && when <= System.currentTimeMillis()) {
                // Nothing is stored here, so rescheduleAllPersisted has nothing to revive for this
                // id.
                call.resolve();
                return;
            }

            Context ctx = getContext();
            AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
            if (am == null) {
                call.reject("AlarmManager unavailable");
                return;
            }

            // The record is stored by id so rescheduleAllPersisted can register it again from
            // storage. Reusing an id overwrites the stored record and, through the matching
            // request code, the pending alarm.
            AlarmScheduling.persist(ctx, id, data);
            AlarmScheduling.scheduleExact(ctx, am, id, data, when);

            call.resolve();
        } catch (Exception e) {
            // JSON errors and scheduler failures end up here, except the SecurityException that
            // scheduleExact handles itself.
            call.reject("Failed to schedule alarm: " + e.getMessage(), e);
        }
    }

    @PluginMethod
    public void cancel(PluginCall call) {
        int id = call.getInt("id", 0);
        Context ctx = getContext();
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        try {
            if (am != null) {
                // An empty record is enough because pending intents are matched by request code
                // and target receiver, not by extras, so this cancels the alarm registered under
                // the id.
                am.cancel(AlarmScheduling.buildPendingIntent(ctx, id, new JSONObject()));
            }
            // The stored record is removed even when AlarmManager is unavailable, so it will not
            // be re-registered later.
            AlarmScheduling.forget(ctx, id);
            call.resolve();
        } catch (Exception e) {
            call.reject("Failed to cancel alarm: " + e.getMessage(), e);
        }
    }

    @PluginMethod
    public void canScheduleExactAlarms(PluginCall call) {
        JSObject ret = new JSObject();
        AlarmManager am = (AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE);
        // Before Android 12 (API 31) exact alarms need no grant, so the answer is true; a missing
        // AlarmManager also reports true.
        ret.put("granted", am == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.S
            || am.canScheduleExactAlarms());
        call.resolve(ret);
    }

    @PluginMethod
    public void openExactAlarmSettings(PluginCall call) {
        // The settings screen exists only from Android 12 on. On older versions the call resolves
        // with nothing opened.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            Intent intent = new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM);
            intent.setData(Uri.parse("package:" + getContext().getPackageName()));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(intent);
        }
        call.resolve();
    }

    @PluginMethod
    public void isIgnoringBatteryOptimizations(PluginCall call) {
        JSObject ret = new JSObject();
        PowerManager powerManager = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
        // A missing PowerManager is reported as granted.
        ret.put("granted", powerManager == null
            || powerManager.isIgnoringBatteryOptimizations(getContext().getPackageName()));
        call.resolve(ret);
    }

    @PluginMethod
    public void requestIgnoreBatteryOptimizations(PluginCall call) {
        // The call resolves once the system prompt is launched, not when the user answers it.
        Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
        intent.setData(Uri.parse("package:" + getContext().getPackageName()));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(intent);
        call.resolve();
    }

    @PluginMethod
    public void speakTest(PluginCall call) {
        String phrase = call.getString("phrase", "Este é o seu lembrete");
        String voice = call.getString("voice", "feminina");

        // speak works asynchronously, so the call resolves before the phrase is heard.
        AlarmScheduling.speak(getContext(), phrase, voice);
        call.resolve();
    }
}
