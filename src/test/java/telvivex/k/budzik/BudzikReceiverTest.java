/*
 * Drives BudzikReceiver directly with intents after arming an alarm through
 * MainActivity.ustawAlarm. Each case then checks the scheduled alarms, the notification, the prefs
 * and KKBudzik.txt through Pomoc. Tests that change the default time zone rely on the @After
 * method to put it back.
 */
package telvivex.k.budzik;

import android.app.Notification;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static telvivex.k.budzik.Pomoc.*;

/** What BudzikReceiver gets: the notification, boot, update, settings, time zone and unknown broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class BudzikReceiverTest
    {
    /**
     * Captured at construction so that przywrocStrefe can undo zone changes made by a test.
     */
    private final TimeZone strefa = TimeZone.getDefault();

    @After
    public void przywrocStrefe()
        {
        TimeZone.setDefault(strefa);
        }

    /** Arms the alarm as the main screen (or a snooze as the alarm screen) does, which posts the notification. */
    private static Notification ustaw(boolean powtarzac, boolean jakoDrzemka)
        {
        // Saves an enabled 06:45 alarm with a 5 minute snooze and the bundled sound. zapiszAlarm
        // also marks the process as new.
        KlasaAlarmu alarm = zapiszAlarm(true, 6, 45, 5, powtarzac, "");
        // The origin value decides whether this is armed as a plain alarm or as a snooze. The
        // notification is read back right after.
        MainActivity.ustawAlarm(app(), alarm, prefs(), jakoDrzemka ? MainActivity.PochodzenieKomunikatu.screenActivityDrzemka
                : MainActivity.PochodzenieKomunikatu.mainActivityWlacz, jakoDrzemka);
        return notyfikacja();
        }

    private static void wyslij(String akcja)
        {
        // Calls onReceive directly, so no intent filter or manifest routing is involved.
        new BudzikReceiver().onReceive(app(), new Intent(akcja));
        }

    @Test
    public void wylaczZPowiadomieniaAnulujeAlarmIPokazujeEkranGlowny() throws Exception
        {
        // actions[1] is the "Wyłącz" button. Sending its PendingIntent must cancel the alarm,
        // clear the notification, disable the saved alarm and open MainActivity.
        ustaw(false, false).actions[1].actionIntent.send();
        // Runs work posted to the main looper by the broadcast before the checks below.
        ShadowLooper.idleMainLooper();
        assertTrue(alarmy().isEmpty());
        assertNull(notyfikacja());
        assertFalse(zPliku().czyWlaczony);
        assertEquals(MainActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());

        // A snooze of a repeating alarm: the regular alarm is armed again.
        ustaw(true, true).actions[0].actionIntent.send();
        ShadowLooper.idleMainLooper();
        // The repeating alarm's regular run comes back as a plain alarm at the next 06:45.
        assertEquals("Alarm", prefs().getString("TempTypAlarmu", ""));
        assertEquals(nastepny(6, 45), alarmy().get(0).triggerAtTime);
        }

    @Test
    public void edytujZPowiadomieniaOtwieraEkranGlowny() throws Exception
        {
        // actions[0] is "Edytuj"; it only opens the main screen.
        ustaw(false, false).actions[0].actionIntent.send();
        assertEquals(MainActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
        }

    @Test
    public void startTelefonuAktualizacjaISprawdzenieUzbrajajaZapisanyAlarm()
        {
        for (String akcja : new String[]{Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_MY_PACKAGE_REPLACED, "WywolajSprawdzenie"})
            {
            zapiszAlarm(true, 6, 45, 5, false, "");
            // Empty prefs mean the receiver has only the file to go on. The loop checks that each
            // of the three actions still arms the next 06:45 and posts its notification.
            prefs().edit().clear().commit();
            wyslij(akcja);
            assertEquals(akcja, nastepny(6, 45), alarmy().get(0).triggerAtTime);
            assertTrue(akcja, tekst(notyfikacja()).startsWith("Alarm o 06:45"));
            }

        // A pending snooze is armed again as a snooze.
        prefs().edit().putString("TempTypAlarmu", "Drzemka").commit();
        wyslij(Intent.ACTION_BOOT_COMPLETED);
        // The stored type survives the boot, so the snooze stays a snooze.
        assertEquals("Drzemka", prefs().getString("TempTypAlarmu", ""));
        assertEquals(nastepny(6, 45), alarmy().get(0).triggerAtTime);
        }

    @Test
    public void zmianaStrefyOdnawiaPowiadomienieZNazwamiStref()
        {
        // The alarm is armed while Tokyo is the default zone, so Tokyo becomes the stored base
        // zone.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        ustaw(false, false);
        TimeZone nowa = TimeZone.getTimeZone("America/New_York");
        TimeZone.setDefault(nowa);
        wyslij(Intent.ACTION_TIMEZONE_CHANGED);
        String tekst = tekst(notyfikacja());
        // The base zone's long name appears in the renewed text, in standard time.
        assertTrue(tekst, tekst.contains("(bazowa strefa czasowa: " + TimeZone.getTimeZone("Asia/Tokyo").getDisplayName(false, TimeZone.LONG)));
        // The new zone's name is chosen by whether the stored alarm moment falls in its daylight
        // time.
        assertTrue(tekst, tekst.contains(nowa.getDisplayName(nowa.inDaylightTime(new java.util.Date(prefs().getLong("TempTimestamp", 0))), TimeZone.LONG)));
        }

    @Test
    public void nieznaneZgloszenieNicNieZmienia()
        {
        ustaw(false, false);
        long czas = prefs().getLong("TempTimestamp", 0);
        // An action the receiver does not know must leave the alarm, the stored moment and the
        // file untouched.
        wyslij("telvivex.k.budzik.nieznane");
        assertEquals(1, alarmy().size());
        assertEquals(czas, alarmy().get(0).triggerAtTime);
        assertEquals(czas, prefs().getLong("TempTimestamp", 0));
        assertTrue(zPliku().czyWlaczony);
        }
    }
