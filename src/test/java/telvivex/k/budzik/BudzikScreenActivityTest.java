/*
 * Fires the alarm the way AlarmManager does, by sending the receiver its action, then builds the
 * BudzikScreenActivity it starts from the captured intent. The cases check the clock text, the
 * lock-screen flag, the wake lock, the looping player on the alarm stream, rising volume and
 * vibration. They also check what dismiss, snooze, leaving the screen or 60 seconds without an
 * answer leave in the prefs and the file. The bundled sound is registered before each case so the
 * player can prepare it.
 */
package telvivex.k.budzik;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Vibrator;
import android.view.WindowManager;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static telvivex.k.budzik.Pomoc.*;

/** The alarm rings: dismiss, snooze, leaving the screen and an unreadable sound. */
@RunWith(RobolectricTestRunner.class)
public class BudzikScreenActivityTest
    {
    /**
     * URI of the bundled sound, kept to compare against the player's data source when a chosen
     * sound cannot be read.
     */
    private android.net.Uri wbudowany;

    @Before
    public void dzwiek()
        {
        wbudowany = dzwiekWbudowany();
        }

    /** The AlarmManager's broadcast, as BudzikReceiver gets it, opens the screen. */
    private static ActivityController<BudzikScreenActivity> zadzwon()
        {
        // The receiver must answer this action by starting BudzikScreenActivity. The started
        // intent is taken from the application's queue.
        new BudzikReceiver().onReceive(app(), new Intent("telvivex.k.budzik.alarmFromAlarmManager"));
        Intent start = shadowOf(app()).getNextStartedActivity();
        assertEquals(BudzikScreenActivity.class.getName(), start.getComponent().getClassName());
        // setup runs create, start, resume and visible, and idling the looper lets posted start-up
        // work such as playback and timers begin.
        ActivityController<BudzikScreenActivity> c = Robolectric.buildActivity(BudzikScreenActivity.class, start).setup();
        ShadowLooper.idleMainLooper();
        return c;
        }

    private static MediaPlayer odtwarzacz(Activity a)
        {
        // mPlayer is a private field read by reflection, so renaming it breaks these checks. After
        // dismiss or snooze it must be null.
        return ReflectionHelpers.getField(a, "mPlayer");
        }

    @Test
    public void alarmOtwieraEkranGraWybranyDzwiekNarastajacoIWibruje()
        {
        android.net.Uri wybrany = android.net.Uri.parse("content://media/dzwiek/7");
        // Without a registered MediaInfo the media player cannot prepare this URI. 3600000 is its
        // length in ms, long enough that it never ends during a case.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app(), wybrany), new ShadowMediaPlayer.MediaInfo(3600000, 0));
        // Permission flag set so the chosen sound is used rather than replaced.
        MainActivity.pozwolenieUseExternalMemory = true;
        KlasaAlarmu alarm = zapiszAlarm(true, 7, 30, 5, false, wybrany.toString());
        alarm.czyWibracje = true;
        alarm.czyLagodny = true;
        // zapiszAlarm always writes vibration and gentle volume as false, so the two flags are set
        // afterwards and the file is written again.
        alarm.zapisz(app());
        BudzikScreenActivity a = zadzwon().get();

        Calendar teraz = Calendar.getInstance();
        // The screen shows the current time, formatted HH:mm.
        assertEquals(String.format("%02d:%02d", teraz.get(Calendar.HOUR_OF_DAY), teraz.get(Calendar.MINUTE)),
                ((TextView) a.findViewById(R.id.alarm_screen_time)).getText().toString());
        assertTrue((a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED) != 0);
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

        MediaPlayer player = odtwarzacz(a);
        ShadowMediaPlayer cien = shadowOf(player);
        assertTrue(player.isPlaying());
        assertTrue(player.isLooping());
        assertEquals(AudioManager.STREAM_ALARM, cien.getTheAudioStreamType());
        assertEquals(DataSource.toDataSource(app(), wybrany), cien.getDataSource());
        float przed = cien.getLeftVolume();
        // Three seconds of looper time must raise the left volume, which is the gentle start.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertTrue(cien.getLeftVolume() > przed);

        assertTrue(shadowOf((Vibrator) a.getSystemService(Activity.VIBRATOR_SERVICE)).isVibrating());
        }

    @Test
    public void wylaczenieKonczyJednorazowyAPowtarzanyUstawiaNaNastepnyDzien()
        {
        zapiszAlarm(true, 7, 30, 5, false, "");
        BudzikScreenActivity a = zadzwon().get();
        a.findViewById(R.id.alarm_screen_button).performClick();
        // Dismiss releases the player and finishes. A one-time alarm ends up disabled in the file.
        assertNull(odtwarzacz(a));
        assertTrue(a.isFinishing());
        assertFalse(zPliku().czyWlaczony);

        zapiszAlarm(true, 7, 30, 5, true, "");
        ActivityController<BudzikScreenActivity> c = zadzwon();
        c.get().findViewById(R.id.alarm_screen_button).performClick();
        // The repeating alarm is re-armed as a plain alarm for the next 07:30 once the screen has
        // been torn down.
        c.pause().stop().destroy();
        assertEquals(nastepny(7, 30), alarmy().get(0).triggerAtTime);
        assertEquals("Alarm", prefs().getString("TempTypAlarmu", ""));
        }

    @Test
    public void drzemkaNaPelnaMinutePoCzasieDrzemki()
        {
        zapiszAlarm(true, 7, 30, 7, false, "");
        ActivityController<BudzikScreenActivity> c = zadzwon();
        // Taken just before the click so the distance to the snooze can be bounded.
        long teraz = System.currentTimeMillis();
        c.get().findViewById(R.id.drzemka_screen_button).performClick();
        assertNull(odtwarzacz(c.get()));
        c.pause().stop().destroy();

        long czas = alarmy().get(0).triggerAtTime;
        assertEquals(0, czas % 60000);
        // Snooze lands on a whole minute, more than 6 and at most 7 minutes ahead. For example, a
        // click at 10:00:20 with a 7 minute snooze gives 10:07:00, which is 6 min 40 s ahead.
        assertTrue(czas - teraz > 6 * 60000 && czas - teraz <= 7 * 60000);
        assertEquals("Drzemka", prefs().getString("TempTypAlarmu", ""));
        // The notification's title and text join to "Drzemka do HH:mm" of that moment.
        assertEquals("Drzemka do " + MainActivity.zwrocFormaterDaty(MainActivity.TypFormatuDaty.godzinaMinuta).format(czas), tekst(notyfikacja()));
        }

    @Test
    public void ekranPorzuconyLubBezOdpowiedziPrzez60sDajeDrzemke()
        {
        zapiszAlarm(true, 7, 30, 5, false, "");
        ActivityController<BudzikScreenActivity> c = zadzwon();
        // Sixty seconds without a press finish the screen, leave a snooze and release the wake
        // lock.
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        assertTrue(c.get().isFinishing());
        c.pause().stop().destroy();
        assertEquals("Drzemka", prefs().getString("TempTypAlarmu", ""));
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

        // The prefs are cleared so that "Drzemka" below can only come from the second ring.
        prefs().edit().clear().commit();
        c = zadzwon();
        // Pausing alone, as when the user leaves the screen, already finishes it and sets a
        // snooze.
        c.pause();
        assertTrue(c.get().isFinishing());
        c.stop().destroy();
        assertEquals("Drzemka", prefs().getString("TempTypAlarmu", ""));
        }

    @Test
    public void nieczytelnyDzwiekZastepujeWbudowanyZWyjasnieniem()
        {
        MainActivity.pozwolenieUseExternalMemory = false;
        // With no storage permission this URI cannot be read. The player must fall back to the
        // bundled sound and show an InfoDialog tagged "komInfo".
        zapiszAlarm(true, 7, 30, 5, false, "content://brak/dzwiek");
        BudzikScreenActivity a = zadzwon().get();
        assertEquals(DataSource.toDataSource(app(), wbudowany), shadowOf(odtwarzacz(a)).getDataSource());
        assertTrue(a.getFragmentManager().findFragmentByTag("komInfo") instanceof InfoDialog);
        }
    }
