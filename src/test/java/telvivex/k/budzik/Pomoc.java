/*
 * Static helpers that read and write the app's state where the app keeps it: the "budzikPref"
 * prefs, KKBudzik.txt, AlarmManager's scheduled alarms and the main notification. zapiszAlarm is
 * the usual setup step, and nastepny computes the expected trigger time independently of the app.
 */
package telvivex.k.budzik;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.Calendar;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** What the tests share: the app's state as the phone holds it. */
class Pomoc
    {
    static Application app()
        {
        return RuntimeEnvironment.getApplication();
        }

    static SharedPreferences prefs()
        {
        // Same file name and mode the app uses, so tests see and change its values.
        return app().getSharedPreferences("budzikPref", Context.MODE_PRIVATE);
        }

    /** Writes KKBudzik.txt as the app does and marks the process as started anew. */
    static KlasaAlarmu zapiszAlarm(boolean wlaczony, int godzina, int minuta, int drzemka, boolean powtarzac, String dzwiek)
        {
        KlasaAlarmu alarm = new KlasaAlarmu();
        // Vibration and gentle volume are always written as false. Casts to byte match
        // ZapiszKlasaAlarmu's parameters.
        alarm.ZapiszKlasaAlarmu(wlaczony, (byte) godzina, (byte) minuta, (byte) drzemka, powtarzac, false, false, dzwiek);
        alarm.zapisz(app());
        // Resetting the static flag makes the next MainActivity start behave like the first in a
        // new process.
        ReflectionHelpers.setStaticField(MainActivity.class, "isAppProcessRunning", false);
        return alarm;
        }

    static KlasaAlarmu zPliku()
        {
        KlasaAlarmu alarm = new KlasaAlarmu();
        alarm.czytaj(app());
        return alarm;
        }

    static List<ShadowAlarmManager.ScheduledAlarm> alarmy()
        {
        // Scheduled alarms as AlarmManager holds them. Setting the same PendingIntent again
        // replaces the earlier entry, so get(0) is the current one.
        return shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
        }

    static Notification notyfikacja()
        {
        // Only the notification with the app's own ID is looked up. It is null when none is
        // posted.
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(MainActivity.MainIntentNotificationID);
        }

    static String tekst(Notification n)
        {
        // Title and text joined by a space, for example "Alarm o 06:45 …".
        return n.extras.getCharSequence(Notification.EXTRA_TITLE) + " " + n.extras.getCharSequence(Notification.EXTRA_TEXT);
        }

    /** The next hour:minute from now, on a whole minute. */
    static long nastepny(int godzina, int minuta)
        {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, godzina);
        c.set(Calendar.MINUTE, minuta);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        // A time equal to now counts as passed and moves to tomorrow.
        if (c.getTimeInMillis() <= System.currentTimeMillis())
            c.add(Calendar.DAY_OF_YEAR, 1);
        return c.getTimeInMillis();
        }

    /** Tells the host's media stand-in about the bundled sound, or the alarm screen can't play it. */
    static Uri dzwiekWbudowany()
        {
        // The bundled sound as an android.resource URI built from the package name and the raw
        // resource ID.
        Uri uri = Uri.parse("android.resource://telvivex.k.budzik/" + R.raw.alarm);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app(), uri), new ShadowMediaPlayer.MediaInfo(3600000, 0));
        return uri;
        }
    }
