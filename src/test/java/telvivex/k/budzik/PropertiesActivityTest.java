/*
 * Opens the settings from MainActivity's menu so the real intent with the parcelled alarm is used.
 * It then edits every field, picks a sound through a faked picker result, and saves. The saved
 * file line and a settings screen opened again are checked, along with the renewed notification.
 */
package telvivex.k.budzik;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static telvivex.k.budzik.Pomoc.*;

/** The alarm's settings, from the main screen's menu. */
@RunWith(RobolectricTestRunner.class)
public class PropertiesActivityTest
    {
    private static Activity otworzUstawienia()
        {
        // MainActivity is built directly, not through the launcher.
        Activity glowny = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(glowny).clickMenuItem(R.id.action_properties);
        Intent start = shadowOf(glowny).getNextStartedActivity();
        assertEquals(PropertiesActivity.class.getName(), start.getComponent().getClassName());
        // Building from the captured intent is what delivers the "KlasaAlarmu" extra.
        return Robolectric.buildActivity(PropertiesActivity.class, start).setup().get();
        }

    @Test
    public void ustawieniaPokazujaZapisujaIUzbrajajaAlarmZNowymi()
        {
        zapiszAlarm(true, 6, 45, 5, false, "");
        Activity a = otworzUstawienia();
        EditText drzemka = (EditText) a.findViewById(R.id.czasDrzemki);
        TextView dzwiek = (TextView) a.findViewById(R.id.dzwiekAlarmu);
        assertEquals("5", drzemka.getText().toString());
        assertEquals("<...>", dzwiek.getText().toString());

        drzemka.setText("12");
        ((CheckBox) a.findViewById(R.id.czyPowtarzac)).setChecked(true);
        ((CheckBox) a.findViewById(R.id.czyWibracje)).setChecked(true);
        ((CheckBox) a.findViewById(R.id.czyLagodny)).setChecked(true);
        a.findViewById(R.id.buttonWybierzDzwiek).performClick();
        Intent wybor = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, wybor.getAction());
        assertEquals("audio/*", wybor.getType());
        // Feeds back a picker result carrying a URI, which onActivityResult shows in the sound
        // field.
        shadowOf(a).receiveResult(wybor, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/dzwiek/7")));
        a.findViewById(R.id.buttonZapisz).performClick();
        // Lets the "WywolajSprawdzenie" broadcast's work finish before the checks.
        ShadowLooper.idleMainLooper();

        assertTrue(a.isFinishing());
        KlasaAlarmu zapisany = zPliku();
        // 6*60+45 = 405 minutes, then snooze 12, and repeat, vibration and gentle all 1, then the
        // picked URI. The enabled flag and time are the ones saved before.
        assertEquals("1;405;12;1;1;1;content://media/dzwiek/7;", zapisany.toString());
        // The pending alarm is armed again: its notification carries the new repeat flag.
        assertTrue(shadowOf(notyfikacja().actions[1].actionIntent).getSavedIntent().getBooleanExtra("czyPowtorzenia", false));

        // A second settings screen reads the file again, so the values must persist.
        a = otworzUstawienia();
        assertEquals("12", ((EditText) a.findViewById(R.id.czasDrzemki)).getText().toString());
        assertEquals("content://media/dzwiek/7", ((TextView) a.findViewById(R.id.dzwiekAlarmu)).getText().toString());
        assertTrue(((CheckBox) a.findViewById(R.id.czyLagodny)).isChecked());
        }
    }
