/*
 * Routes broadcasts by action string. Boot, package replacement and the internal
 * "WywolajSprawdzenie" request re-arm the stored alarm. The alarm-manager action opens the
 * full-screen ringing activity. The notification action re-arms or cancels the alarm. A time zone
 * change refreshes the notification. Alarm state comes from the "budzikPref" preferences or the
 * file read by KlasaAlarmu, and scheduling is handed to MainActivity's static helpers.
 */
package telvivex.k.budzik;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

public class BudzikReceiver extends BroadcastReceiver {

    public static final String TAG = BudzikReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences prefs;

        // A null action matches no branch and ends in the error log at the bottom.
        if (intent.getAction() != null && (
                intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED) ||
                intent.getAction().equals(Intent.ACTION_MY_PACKAGE_REPLACED) ||
                intent.getAction().equals("WywolajSprawdzenie"))
         ) {
            prefs = context.getSharedPreferences("budzikPref", Context.MODE_PRIVATE);
            // The stored type decides whether the alarm is re-armed as a snooze; a missing key
            // counts as "Alarm", so it re-arms as a normal alarm.
            boolean czyDrzemka = prefs.getString("TempTypAlarmu", "Alarm").equals("Drzemka");
            MainActivity.ustawAlarm(context.getApplicationContext(), null, prefs, MainActivity.PochodzenieKomunikatu.budzikReceiverOnBoot, czyDrzemka);
        }
        else if (intent.getAction() != null && intent.getAction().equals("telvivex.k.budzik.alarmFromAlarmManager")) {
            Intent intent_to_screen = new Intent(context.getApplicationContext(), BudzikScreenActivity.class);
            // Starting an activity from a receiver's context needs FLAG_ACTIVITY_NEW_TASK; the
            // other flags give a fresh task with no history or recents entry.
            intent_to_screen.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent_to_screen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent_to_screen.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            intent_to_screen.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            intent_to_screen.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            context.startActivity(intent_to_screen);
        }
        else if (intent.getAction() != null && intent.getAction().equals("telvivex.k.budzik.cancelAlarmFromNotification")) {
            prefs = context.getSharedPreferences("budzikPref", Context.MODE_PRIVATE);
            boolean czyDrzemka = intent.getBooleanExtra("czyDrzemka",false);
            boolean czyPowtorzenia = intent.getBooleanExtra("czyPowtorzenia",false);
            // Only a snooze of a repeating alarm is re-armed, as a regular alarm. Any other case,
            // including missing extras that default to false, cancels the alarm.
            if (czyDrzemka && czyPowtorzenia)
                MainActivity.ustawAlarm(context.getApplicationContext(), null, prefs, MainActivity.PochodzenieKomunikatu.budzikReceiverFromNotification,false);
            else
                MainActivity.anulujAlarm(context.getApplicationContext(), null, prefs);

            // If the app is running, its main screen is brought forward so it shows the new state;
            // CLEAR_TOP drops any activities above it.
            if (MainActivity.isApplicationRunning(context, "telvivex.k.budzik")){
                Intent intentMain = new Intent(context.getApplicationContext(), MainActivity.class);
                intentMain.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intentMain.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(intentMain);
            }
        }
        else if (intent.getAction() != null && intent.getAction().equals(Intent.ACTION_TIMEZONE_CHANGED)) {
            KlasaAlarmu alarmBudzik = new KlasaAlarmu();
            alarmBudzik.czytaj(context);
            prefs = context.getSharedPreferences("budzikPref", Context.MODE_PRIVATE);
            MainActivity.odnowNotyfikacje(context, prefs, alarmBudzik.czyPowtarzac);
        }
        else {
            Log.e(TAG, "onReceive() - otrzymałem zgłoszenie ale nie wiem co z nim zrobić");
        }
    }

}
