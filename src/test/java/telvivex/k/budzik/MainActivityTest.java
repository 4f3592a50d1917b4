/*
 * Starts whatever activity the launcher intent resolves to and checks it is MainActivity. The
 * cases cover the 24-hour picker, the background, the title, turning the alarm on and off, the
 * menu's notification renewal, the storage permission request and its rationale, and keeping the
 * picker's time across recreation. State is set through Pomoc before each start, because
 * zapiszAlarm also resets the process-started flag that decides whether a start re-arms.
 */
package telvivex.k.budzik;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.widget.TextView;
import android.widget.TimePicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static telvivex.k.budzik.Pomoc.*;

/** The main screen: start, alarm on and off, menu, storage permission and rotation. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
    {
    /** Starts the launcher's activity as the phone's launcher does. */
    private static ActivityController<? extends Activity> uruchom() throws Exception
        {
        // Resolving the launcher intent tests the manifest entry, not just the class.
        Intent start = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("telvivex.k.budzik");
        ResolveInfo info = app().getPackageManager().resolveActivity(start, 0);
        return Robolectric.buildActivity(Class.forName(info.activityInfo.name).asSubclass(Activity.class), start).setup();
        }

    private static String tytul(Activity a)
        {
        return ((TextView) a.findViewById(R.id.tytul)).getText().toString();
        }

    @Test
    public void otwarcieBezAlarmuPokazujeEkranIWylaczonyAlarm() throws Exception
        {
        zapiszAlarm(false, 7, 30, 5, false, "");
        Activity a = uruchom().get();
        assertTrue(a instanceof MainActivity);
        // The picker must show a 24-hour clock.
        assertTrue(((TimePicker) a.findViewById(R.id.timePicker)).is24HourView());
        // A background must be set on the root layout.
        assertNotNull(a.findViewById(R.id.main_viewLL).getBackground());
        assertEquals("Alarm wyłączony", tytul(a));
        assertTrue(alarmy().isEmpty());
        }

    @Test
    public void pierwszyStartProcesuUzbrajaZapisanyAlarm() throws Exception
        {
        // The state an earlier process left: the file and the pending alarm's prefs.
        zapiszAlarm(true, 7, 30, 5, false, "");
        // Prefs hold the pending alarm's type, moment and zone ID, as ustawAlarm writes them.
        prefs().edit().putString("TempTypAlarmu", "Alarm").putLong("TempTimestamp", nastepny(7, 30))
                .putString("TimeZoneID", java.util.TimeZone.getDefault().getID()).apply();
        Activity a = uruchom().get();
        assertEquals(nastepny(7, 30), alarmy().get(0).triggerAtTime);
        // The title begins with the alarm description, for example "Alarm o 07:30".
        assertTrue(tytul(a), tytul(a).startsWith("Alarm o 07:30"));

        // A second screen in the same process arms nothing again.
        ShadowToast.reset();
        uruchom();
        // No toast shows that the second start did not re-arm, because isAppProcessRunning is
        // already true.
        assertEquals(0, ShadowToast.shownToastCount());

        // A pending snooze keeps its stored moment in a new process.
        long drzemka = (System.currentTimeMillis() / 60000 + 3) * 60000;
        zapiszAlarm(true, 7, 30, 5, false, "");
        prefs().edit().putString("TempTypAlarmu", "Drzemka").putLong("TempTimestamp", drzemka).apply();
        uruchom();
        assertEquals(drzemka, alarmy().get(0).triggerAtTime);
        }

    @Test
    public void wlaczenieUstawiaAlarmPowiadomienieIKomunikat() throws Exception
        {
        zapiszAlarm(false, 0, 0, 5, false, "");
        Activity a = uruchom().get();
        TimePicker picker = (TimePicker) a.findViewById(R.id.timePicker);
        picker.setHour(6);
        picker.setMinute(45);
        // Turning the alarm on saves the picker's time, arms an RTC_WAKEUP alarm at the next 06:45
        // and records type, moment and zone in prefs. It also posts a notification with "Edytuj"
        // and "Wyłącz" actions and shows a toast that starts with "Alarm za ".
        a.findViewById(R.id.buttonAlarmOn).performClick();

        KlasaAlarmu zapisany = zPliku();
        assertTrue(zapisany.czyWlaczony);
        assertEquals(6, zapisany.godzinaAlarmu);
        assertEquals(45, zapisany.minutaAlarmu);
        assertEquals(AlarmManager.RTC_WAKEUP, alarmy().get(0).type);
        assertEquals(nastepny(6, 45), alarmy().get(0).triggerAtTime);
        assertEquals("Alarm", prefs().getString("TempTypAlarmu", ""));
        assertEquals(nastepny(6, 45), prefs().getLong("TempTimestamp", 0));
        assertEquals(java.util.TimeZone.getDefault().getID(), prefs().getString("TimeZoneID", ""));
        Notification n = notyfikacja();
        assertTrue(tekst(n), tekst(n).startsWith("Alarm o 06:45"));
        assertEquals("Edytuj", n.actions[0].title.toString());
        assertEquals("Wyłącz", n.actions[1].title.toString());
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("Alarm za "));
        assertTrue(tytul(a).startsWith("Alarm o 06:45"));
        }

    @Test
    public void wylaczenieAnulujeAlarmAPrzyDrzemcePowtarzanegoUzbrajaGoZnowu() throws Exception
        {
        zapiszAlarm(true, 6, 45, 5, false, "");
        Activity a = uruchom().get();
        a.findViewById(R.id.buttonAlarmOff).performClick();
        assertTrue(alarmy().isEmpty());
        assertNull(notyfikacja());
        // The defaults "x" and 1 prove the keys are written as "" and 0 rather than removed.
        assertEquals("", prefs().getString("TempTypAlarmu", "x"));
        assertEquals(0, prefs().getLong("TempTimestamp", 1));
        assertFalse(zPliku().czyWlaczony);
        assertEquals("Alarm wyłączony", tytul(a));

        // During a snooze of a repeating alarm only the snooze goes.
        zapiszAlarm(true, 6, 45, 5, true, "");
        a = uruchom().get();
        // A snooze of a repeating alarm is armed first. The off button then cancels only the
        // snooze, re-arms the next 06:45 and keeps the file enabled.
        MainActivity.ustawAlarm(app(), zPliku(), prefs(), MainActivity.PochodzenieKomunikatu.screenActivityDrzemka, true);
        a.findViewById(R.id.buttonAlarmOff).performClick();
        assertEquals("Alarm", prefs().getString("TempTypAlarmu", ""));
        assertEquals(nastepny(6, 45), alarmy().get(0).triggerAtTime);
        assertTrue(zPliku().czyWlaczony);
        }

    @Test
    public void odnowieniePowiadomieniaZMenu() throws Exception
        {
        zapiszAlarm(false, 6, 45, 5, false, "");
        Activity a = uruchom().get();
        // With the alarm off, renewing only shows a toast and posts nothing.
        shadowOf(a).clickMenuItem(R.id.action_notification);
        assertEquals("Nie ustawiono alarmu ani drzemki.", ShadowToast.getTextOfLatestToast());
        assertNull(notyfikacja());

        zapiszAlarm(true, 6, 45, 5, false, "");
        a = uruchom().get();
        ((android.app.NotificationManager) a.getSystemService(Activity.NOTIFICATION_SERVICE)).cancelAll();
        shadowOf(a).clickMenuItem(R.id.action_notification);
        assertEquals("Powiadomienie zostało odnowione.", ShadowToast.getTextOfLatestToast());
        assertTrue(tekst(notyfikacja()).startsWith("Alarm o 06:45"));
        }

    @Test
    public void prosbaOPamiecIWyjasnieniePoOdmowie() throws Exception
        {
        Activity a = uruchom().get();
        // The first start asks for WRITE_EXTERNAL_STORAGE.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(a.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        // A denial with a rationale to show must open an InfoDialog and leave the permission flag
        // false.
        a.onRequestPermissionsResult(112, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        // Showing the dialog is a fragment transaction, so it has to run before findFragmentByTag
        // can see it.
        a.getFragmentManager().executePendingTransactions();
        assertTrue(a.getFragmentManager().findFragmentByTag("komInfo") instanceof InfoDialog);
        assertFalse(MainActivity.pozwolenieUseExternalMemory);
        }

    @Test
    public void obrotEkranuZachowujeGodzineWybieraka() throws Exception
        {
        ActivityController<? extends Activity> c = uruchom();
        TimePicker picker = (TimePicker) c.get().findViewById(R.id.timePicker);
        picker.setHour(5);
        picker.setMinute(10);
        // recreate destroys and rebuilds the activity, so the picker's hour and minute must come
        // back from saved state.
        picker = (TimePicker) c.recreate().get().findViewById(R.id.timePicker);
        assertEquals(5, picker.getHour());
        assertEquals(10, picker.getMinute());
        }
    }
