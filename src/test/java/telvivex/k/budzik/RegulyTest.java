/*
 * Checks rules with fixed numbers in UTC: the file line format and how a short or empty-time line
 * is read, the parcel round trip, and choosing today or tomorrow for the alarm. It also covers the
 * description text with seconds and a date, and whether ustawAlarm keeps the stored base zone or
 * replaces it depending on the origin of the call.
 */
package telvivex.k.budzik;

import android.content.Context;
import android.os.Parcel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static telvivex.k.budzik.Pomoc.*;

/** The rules the alarm rests on: the file's line, the next alarm time, the description, the base zone. */
@RunWith(RobolectricTestRunner.class)
public class RegulyTest
    {
    private final TimeZone strefa = TimeZone.getDefault();

    /** A zone without daylight time, so that no day here is 23 or 25 hours long. */
    @Before
    public void strefaBezZmianyCzasu()
        {
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        }

    @After
    public void przywrocStrefe()
        {
        TimeZone.setDefault(strefa);
        }

    private static KlasaAlarmu czytajWiersz(String wiersz) throws Exception
        {
        // Writes a raw line in place of KKBudzik.txt, so reading can be checked on lines the app
        // would never write.
        try (FileOutputStream plik = app().openFileOutput("KKBudzik.txt", Context.MODE_PRIVATE))
            {
            plik.write(wiersz.getBytes());
            }
        return zPliku();
        }

    @Test
    public void wierszPlikuIParcel() throws Exception
        {
        KlasaAlarmu alarm = zapiszAlarm(true, 7, 30, 0, true, "content://x");
        // 7*60+30 = 450, and a snooze of 0 is stored as 1.
        assertEquals("1;450;1;1;0;0;content://x;", alarm.toString());
        assertEquals(alarm.toString(), zPliku().toString());
        // A fresh object is disabled, has an empty time field and a 1 minute snooze.
        assertEquals("0;;1;0;0;0;;", new KlasaAlarmu().toString());

        KlasaAlarmu pusty = czytajWiersz("1;;5;0;1;1;;");
        assertEquals(-1, pusty.godzinaAlarmu);
        assertEquals(-1, pusty.minutaAlarmu);
        // An empty time field reads as -1 for hour and minute and is written back empty, so the
        // line round-trips.
        assertEquals("1;;5;0;1;1;;", pusty.toString());
        // A short line leaves every field as it was.
        assertEquals(new KlasaAlarmu().toString(), czytajWiersz("1;450;5").toString());

        Parcel parcel = Parcel.obtain();
        alarm.writeToParcel(parcel, 0);
        // Rewinds the parcel so CREATOR reads from the start what writeToParcel wrote.
        parcel.setDataPosition(0);
        assertEquals(alarm.toString(), KlasaAlarmu.CREATOR.createFromParcel(parcel).toString());
        }

    @Test
    public void nastepnyAlarmDzisLubJutro()
        {
        // Now rounded down to a whole minute, matching the alarm's zero seconds.
        long minuta = System.currentTimeMillis() / 60000 * 60000;
        Calendar za = Calendar.getInstance();
        za.setTimeInMillis(minuta + 3600000);
        Calendar minal = Calendar.getInstance();
        minal.setTimeInMillis(minuta - 60000);

        MainActivity.ustawAlarm(app(), zapiszAlarm(true, za.get(Calendar.HOUR_OF_DAY), za.get(Calendar.MINUTE), 5, false, ""), prefs(), MainActivity.PochodzenieKomunikatu.mainActivityWlacz, false);
        // One hour ahead is still today, so the trigger is exactly now plus 3600000.
        assertEquals(minuta + 3600000, alarmy().get(0).triggerAtTime);
        MainActivity.ustawAlarm(app(), zapiszAlarm(true, minal.get(Calendar.HOUR_OF_DAY), minal.get(Calendar.MINUTE), 5, false, ""), prefs(), MainActivity.PochodzenieKomunikatu.mainActivityWlacz, false);
        // A minute already passed moves to tomorrow. In UTC that adds exactly 24*3600000 ms.
        assertEquals(minuta - 60000 + 24 * 3600000, alarmy().get(0).triggerAtTime);
        }

    @Test
    public void opisAlarmu()
        {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 5);
        c.set(Calendar.SECOND, 0);
        // "do" goes with true and "o" with false; seconds are left out when they are zero.
        assertEquals("do 00:05", MainActivity.wykreujOpisAlarmu(app(), c, true));
        assertEquals("o 00:05", MainActivity.wykreujOpisAlarmu(app(), c, false));
        c.set(Calendar.SECOND, 9);
        // Non-zero seconds add ":ss".
        assertEquals("o 00:05:09", MainActivity.wykreujOpisAlarmu(app(), c, false));
        c.add(Calendar.DAY_OF_YEAR, 2);
        // Two days ahead, two spaces and the date dd-MM-yyyy are appended.
        assertEquals(String.format("o 00:05:09  %1$td-%1$tm-%1$tY", c), MainActivity.wykreujOpisAlarmu(app(), c, false));
        }

    @Test
    public void strefaBazowaZEkranuGlownegoIZPozostalych()
        {
        KlasaAlarmu alarm = zapiszAlarm(true, 7, 30, 5, false, "");
        prefs().edit().putString("TimeZoneID", "Asia/Tokyo").commit();
        // The boot origin keeps the stored Tokyo zone, so the trigger falls at 07:30 Tokyo time.
        MainActivity.ustawAlarm(app(), alarm, prefs(), MainActivity.PochodzenieKomunikatu.budzikReceiverOnBoot, false);
        assertEquals("Asia/Tokyo", prefs().getString("TimeZoneID", ""));
        Calendar tokio = Calendar.getInstance(TimeZone.getTimeZone("Asia/Tokyo"));
        tokio.setTimeInMillis(alarmy().get(0).triggerAtTime);
        assertEquals(7, tokio.get(Calendar.HOUR_OF_DAY));

        // The main screen's origin stores the current zone, UTC here, and arms the next 07:30 in
        // it.
        MainActivity.ustawAlarm(app(), alarm, prefs(), MainActivity.PochodzenieKomunikatu.mainActivityWlacz, false);
        assertEquals("UTC", prefs().getString("TimeZoneID", ""));
        assertEquals(nastepny(7, 30), alarmy().get(0).triggerAtTime);
        }

    @Test
    public void anulowanieWylaczonegoNicNieRobi()
        {
        KlasaAlarmu alarm = zapiszAlarm(true, 7, 30, 5, false, "");
        MainActivity.ustawAlarm(app(), alarm, prefs(), MainActivity.PochodzenieKomunikatu.mainActivityWlacz, false);
        alarm.czyWlaczony = false;
        // Cancelling an alarm whose object is disabled leaves the scheduled alarm and the stored
        // type in place.
        MainActivity.anulujAlarm(app(), alarm, prefs());
        assertEquals(1, alarmy().size());
        assertEquals("Alarm", prefs().getString("TempTypAlarmu", ""));
        }
    }
