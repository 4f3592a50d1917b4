/*
 * Fills a form from the parcelled alarm and lets the user pick an audio item through the system
 * content picker. On save it rewrites that same object in place, stores it, broadcasts, and
 * closes.
 */
package telvivex.k.budzik;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

/**
 * Settings of the alarm passed as the "KlasaAlarmu" extra: snooze length, daily repeat,
 * vibration, gentle volume and sound. Saving keeps the enabled flag and the time, writes
 * KKBudzik.txt and asks BudzikReceiver to arm a pending alarm again with the new settings.
 */
public class PropertiesActivity extends Activity
    {
    /**
     * Request code sent with the picker intent and checked again in onActivityResult, so results
     * from other requests are ignored.
     */
    private static final int REQUEST_DZWIEK = 1;
    private KlasaAlarmu alarmBudzik;
    private EditText poleCzasDrzemki;
    private CheckBox poleCzyPowtarzac;
    private CheckBox poleCzyWibracje;
    private CheckBox poleCzyLagodny;
    private TextView poleDzwiek;

    @Override
    protected void onCreate(Bundle savedInstanceState)
        {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_properties);

        poleCzasDrzemki = findViewById(R.id.czasDrzemki);
        poleCzyPowtarzac = findViewById(R.id.czyPowtarzac);
        poleCzyWibracje = findViewById(R.id.czyWibracje);
        poleCzyLagodny = findViewById(R.id.czyLagodny);
        poleDzwiek = findViewById(R.id.dzwiekAlarmu);

        // The starting intent must carry this extra, because every line below dereferences
        // alarmBudzik.
        alarmBudzik = getIntent().getParcelableExtra("KlasaAlarmu");
        poleCzasDrzemki.setText(String.valueOf(alarmBudzik.czasDrzemkiMinuty));
        poleCzyPowtarzac.setChecked(alarmBudzik.czyPowtarzac);
        poleCzyWibracje.setChecked(alarmBudzik.czyWibracje);
        poleCzyLagodny.setChecked(alarmBudzik.czyLagodny);
        // "<...>" stands for the bundled sound, as BudzikScreenActivity reads it.
        poleDzwiek.setText(alarmBudzik.dzwiekAlarmuSciezka.equals("") ? "<...>" : alarmBudzik.dzwiekAlarmuSciezka);

        // ACTION_GET_CONTENT with an audio MIME type lets any installed picker answer. Its URI
        // comes back through onActivityResult.
        findViewById(R.id.buttonWybierzDzwiek).setOnClickListener(new View.OnClickListener()
        {
        @Override
        public void onClick(View v)
            {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("audio/*");
            startActivityForResult(intent, REQUEST_DZWIEK);
            }
        });

        findViewById(R.id.buttonZapisz).setOnClickListener(new View.OnClickListener()
        {
        @Override
        public void onClick(View v)
            {
            // An empty field counts as 0, which KlasaAlarmu writes as 1 minute.
            String czas = poleCzasDrzemki.getText().toString();
            // Enabled flag, hour and minute are passed back unchanged, so only the settings change
            // here. Byte.parseByte limits the snooze field to the byte range.
            alarmBudzik.ZapiszKlasaAlarmu(alarmBudzik.czyWlaczony, alarmBudzik.godzinaAlarmu, alarmBudzik.minutaAlarmu,
                    czas.equals("") ? 0 : Byte.parseByte(czas), poleCzyPowtarzac.isChecked(), poleCzyWibracje.isChecked(),
                    poleCzyLagodny.isChecked(), poleDzwiek.getText().toString());
            // Writing the file before the broadcast means the re-arm started by the receiver finds
            // the new settings already stored.
            alarmBudzik.zapisz(getApplicationContext());

            Intent sprawdzenie = new Intent(getApplicationContext(), BudzikReceiver.class);
            // This action string must match the one BudzikReceiver handles. An unknown action
            // changes nothing.
            sprawdzenie.setAction("WywolajSprawdzenie");
            sendBroadcast(sprawdzenie);
            // The activity closes right after the broadcast, so the user returns to the screen
            // that opened it.
            finish();
            }
        });
        }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
        {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or a result without a URI leaves the shown sound as it was. The text
        // view is what the save button stores, so it also serves as the pending value.
        if (requestCode == REQUEST_DZWIEK && resultCode == RESULT_OK && data != null && data.getData() != null)
            poleDzwiek.setText(data.getData().toString());
        }
    }
