/*
 * Runs the main screen of an alarm clock and holds the static helpers that arm, cancel and
 * describe that single alarm. The screen reads an hour and minute from a TimePicker into a
 * KlasaAlarmu, and ustawAlarm turns that into one exact AlarmManager broadcast to BudzikReceiver.
 * ustawAlarm also records the armed moment in shared preferences under "TempTypAlarmu",
 * "TempTimestamp" and "TimeZoneID". The on-screen label, the ongoing notification, the off button
 * and re-arming in a new process all read those three keys. anulujAlarm clears them to an empty
 * string and zero, which every reader takes to mean that no alarm is set.
 */
package telvivex.k.budzik;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

@SuppressWarnings("deprecation")
public class MainActivity extends Activity

    {
    /**
     * Log tag used by the arming and cancelling error paths.
     */
    public static final String TAG = MainActivity.class.getSimpleName();

    /**
     * Tells ustawAlarm who asked for the alarm. Only mainActivityWlacz and screenActivityDrzemka
     * change its behaviour here, and every other value takes the default branches.
     */
    @SuppressWarnings("WeakerAccess")
    public enum PochodzenieKomunikatu
        {
        screenActivityKoniec,
        screenActivityDrzemka,
        mainActivityWlacz,
        budzikReceiverOnBoot,
        budzikReceiverFromNotification
        }

    /**
     * Picks one of the four fixed patterns returned by zwrocFormaterDaty: with or without seconds,
     * with or without the full date.
     */
    public enum TypFormatuDaty
        {
        godzinaMinutaSekundaiPelnaData,
        godzinaMinutaiPelnaData,
        godzinaMinutaSekunda,
        godzinaMinuta
        }

    /**
     * Channel ID and visible channel name used when getNotification builds notifications on
     * Android O and later.
     */
    public static final String ANDROID_CHANNEL_ID = "telvivex.k.budzik.ANDROID";
    public static final String ANDROID_CHANNEL_NAME = "ANDROID CHANNEL";

    /**
     * Request code of the alarm's pending intent, shared by arming and cancelling. The
     * notification ID below is shared by arming, cancelling and refreshing.
     */
    public static final int MainPendingIntentRequestCode = 13;
    public static final int MainIntentNotificationID = 1313;
    /**
     * Bundle keys for the picker's hour and minute across activity recreation.
     */
    private static final String HOUR_KEY = "hKey";
    private static final String MINUTE_KEY = "mKey";
    private Context context;
    public KlasaAlarmu alarmBudzik;
    private TextView tekstStanAlarmu;
    /**
     * Static, so it is false only in a freshly started process, which lets onStart re-arm the
     * stored alarm once per process.
     */
    private static boolean isAppProcessRunning = false;
    /**
     * Static and assigned in onCreate, so every method that reads it must run after the first
     * onCreate.
     */
    private static SharedPreferences prefs = null;
    /**
     * Request code matched in onRequestPermissionsResult.
     */
    private static final int REQUEST_WRITE_STORAGE = 112;

    /**
     * Set only by checkPermissions and onRequestPermissionsResult, and readable by other classes
     * as a static flag.
     */
    @SuppressWarnings("WeakerAccess")
    public static boolean pozwolenieUseExternalMemory = false;

    /**
     * Builds the overlaid action bar, sizes the background and the picker margin, and wires the on
     * and off buttons. Shared preferences are opened only after the listeners are attached, but
     * the listeners only use them on a later click.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
        {
        super.onCreate(savedInstanceState);

        // A window feature must be requested before setContentView, or the framework throws.
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);

        ActionBar actionBar = getActionBar();
        @SuppressWarnings("ResourceType") ColorDrawable newColor = new ColorDrawable(Color.parseColor("#000000ff"));

        if (actionBar != null)
            {
            actionBar.setBackgroundDrawable(newColor);
            actionBar.setIcon(R.mipmap.n_budzik);
            if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.KITKAT)
                {
                actionBar.setDisplayShowHomeEnabled(true);
                }

            }
        setContentView(R.layout.activity_main);

        // The action bar overlays the content, so its themed height becomes the picker's top
        // margin to keep the picker visible below it. If the theme has no size, the margin stays
        // zero.
        int actionBarHeight = 0;
        TypedValue tv = new TypedValue();
        if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
            {
            actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
            }

        LinearLayout mainView = findViewById(R.id.main_viewLL);

        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics); //device display height and width
        // Passes both drawables together with the live screen height and width, and lets
        // BitmapLoader choose and scale the background.
        mainView.setBackground(BitmapLoader.obrazResizeXP(this, R.drawable.sunset_pion, R.drawable.sunset_poziom, displaymetrics.heightPixels, displaymetrics.widthPixels));
        timePickerAlarm = findViewById(R.id.timePicker);
        timePickerAlarm.setIs24HourView(true);

        ViewGroup.MarginLayoutParams lP = (ViewGroup.MarginLayoutParams) timePickerAlarm.getLayoutParams();
        lP.setMargins(0, actionBarHeight, 0, 0);

        buttonSetAlarmOn = findViewById(R.id.buttonAlarmOn);
        buttonSetAlarmOff = findViewById(R.id.buttonAlarmOff);
        tekstStanAlarmu = findViewById(R.id.tytul);

        alarmBudzik = new KlasaAlarmu();
        context = getApplicationContext();

        buttonSetAlarmOn.setOnClickListener(new View.OnClickListener()
        {
        @Override
        public void onClick(View v)
            {

            // Clearing focus first commits any value still being typed into the picker before the
            // hour and minute are read.
            timePickerAlarm.clearFocus();

            // getHour and getMinute exist only from API 23, so older devices use the deprecated
            // getters. Both paths narrow the values to bytes.
            if(android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.LOLLIPOP_MR1)
                {
                alarmBudzik.ZapiszKlasaAlarmu(true, (byte) timePickerAlarm.getHour(),   (byte) timePickerAlarm.getMinute(), alarmBudzik.czasDrzemkiMinuty, alarmBudzik.czyPowtarzac, alarmBudzik.czyWibracje, alarmBudzik.czyLagodny, alarmBudzik.dzwiekAlarmuSciezka);
                }
            else
                {
               alarmBudzik.ZapiszKlasaAlarmu(true,timePickerAlarm.getCurrentHour().byteValue(),timePickerAlarm.getCurrentMinute().byteValue(), alarmBudzik.czasDrzemkiMinuty, alarmBudzik.czyPowtarzac, alarmBudzik.czyWibracje, alarmBudzik.czyLagodny, alarmBudzik.dzwiekAlarmuSciezka);
                }
            alarmBudzik.zapisz(context);
            // The enable flag is saved before arming because ustawAlarm does nothing unless
            // czyWlaczony is true.
            ustawAlarm(context, alarmBudzik, prefs, PochodzenieKomunikatu.mainActivityWlacz, false);
            OdczytajUstawionyAlarm();
            }
        });

        buttonSetAlarmOff.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v)
        {
        timePickerAlarm.clearFocus();
        // "Drzemka" in the stored type means a snooze is pending. A missing key defaults to
        // "Alarm", so the off button then cancels everything.
        boolean czyDrzemka = prefs.getString("TempTypAlarmu", "Alarm").equals("Drzemka");
        if (czyDrzemka &&  alarmBudzik.czyPowtarzac)
            ustawAlarm(context, alarmBudzik, prefs, PochodzenieKomunikatu.mainActivityWlacz, false); //wyłącz drzemkę i alarm zostanie ustawiony wg jego normalnego ustawienia
        else
            {
            anulujAlarm(context, alarmBudzik, prefs); //wyłącz wszystko
            }

        // Refreshes the label from the preferences that were just written or cleared.
        OdczytajUstawionyAlarm();
        }
        });

        prefs = context.getSharedPreferences("budzikPref", MODE_PRIVATE);
        checkPermissions();
        }
    /**
     * Reloads the alarm and the label on every start. In a new process it also arms the alarm
     * again, as a snooze when that was the stored type, because a fresh process has no record that
     * arming already happened.
     */
    @SuppressLint("CommitPrefEdits")
    @Override
    protected void onStart()
        {
        super.onStart();
        alarmBudzik.czytaj(context);
        OdczytajUstawionyAlarm();

        if (!isAppProcessRunning)
            {
            if (alarmBudzik.czyWlaczony)
                {
                boolean czyDrzemka = prefs.getString("TempTypAlarmu", "Alarm").equals("Drzemka");
                ustawAlarm(getApplicationContext(), alarmBudzik, prefs, PochodzenieKomunikatu.mainActivityWlacz, czyDrzemka);
                }
        isAppProcessRunning = true;
        }

    }
    /**
     * From API 23 on, storage access is a runtime permission. It is requested when missing, and on
     * older versions the flag stays false because this method never sets it.
     */
    private void checkPermissions()
        {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
            {
            int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (permission != PackageManager.PERMISSION_GRANTED)
                {
                makeRequest();
                }
            else
                pozwolenieUseExternalMemory = true;
            }
        }

    /**
     * Shows a dialog the user cannot dismiss by tapping outside it, used here to explain a refused
     * permission.
     */
    public void komunikatInformacja(String tytul, String wiadomosc)
        {
        InfoDialog newFragment = InfoDialog.newInstance(tytul, wiadomosc);
        newFragment.setCancelable(false);
        newFragment.show(getFragmentManager(), "komInfo");
        }

    //Uprawnienia zapisu do pamięci zewnętrznej
    protected void makeRequest()
        {
        // The answer arrives in onRequestPermissionsResult under REQUEST_WRITE_STORAGE.
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                REQUEST_WRITE_STORAGE);
        }

    /**
     * An empty result array, for example from a cancelled request, counts as a refusal. The
     * explanation dialog appears only when the system reports that a rationale should be shown.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
            @NonNull String[] permissions,
            @NonNull int[] grantResults)
        {
        switch (requestCode)
            {
            case REQUEST_WRITE_STORAGE:
            if (grantResults.length == 0
            || grantResults[0] != PackageManager.PERMISSION_GRANTED)
                {
                pozwolenieUseExternalMemory= false;
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
                    {
                    komunikatInformacja(getResources().getString(R.string.UprawnieniaWymagane),getResources().getString(R.string.UprawnieniaWyjasnienie));
                    }
                } else
                {
               pozwolenieUseExternalMemory = true;
                }
            break;
            }
        }

    /**
     * Saves the picker time with the same API split as the on button, so rotation keeps an hour
     * and minute that have not been set yet.
     */
    protected void onSaveInstanceState(@NonNull Bundle outState)
        {
        timePickerAlarm.clearFocus();
        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.LOLLIPOP_MR1)
            {
            outState.putInt(HOUR_KEY, timePickerAlarm.getHour());
            outState.putInt(MINUTE_KEY, timePickerAlarm.getMinute());
            }
        else
            {
            outState.putInt(HOUR_KEY, timePickerAlarm.getCurrentHour());
            outState.putInt(MINUTE_KEY, timePickerAlarm.getCurrentMinute());
            }

        super.onSaveInstanceState(outState);
        }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
    // Each key is checked on its own, so a bundle holding only one of them restores just that
    // field.
    if(savedInstanceState != null && savedInstanceState.containsKey(HOUR_KEY) )
        {
        if(android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.LOLLIPOP_MR1)
            {
            timePickerAlarm.setHour(savedInstanceState.getInt(HOUR_KEY));
            }
        else
            {
            timePickerAlarm.setCurrentHour(savedInstanceState.getInt(HOUR_KEY));
            }
        }
    if(savedInstanceState != null && savedInstanceState.containsKey(MINUTE_KEY))
        {
        if(android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.LOLLIPOP_MR1)
            {
            timePickerAlarm.setMinute(savedInstanceState.getInt(MINUTE_KEY));
            }
        else
            {
            timePickerAlarm.setCurrentMinute(savedInstanceState.getInt(MINUTE_KEY));
            }

        }
    }

    /**
     * Opens the settings screen with the current alarm, or re-posts the ongoing notification and
     * shows the result text from odnowNotyfikacje as a toast. The second case is the last in the
     * switch, so it needs no break.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
        {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        switch (id)
            {
            case R.id.action_properties:
                {
                Intent intent = new Intent(this, PropertiesActivity.class);
                // Passes the alarm object as an intent extra, so KlasaAlarmu has to be storable in
                // an Intent.
                intent.putExtra("KlasaAlarmu", alarmBudzik);
                startActivity(intent);
                }
            break;
            case R.id.action_notification:
                {
                Toast.makeText(this,odnowNotyfikacje(this, prefs, alarmBudzik.czyPowtarzac),Toast.LENGTH_LONG).show();
                }
            }
        return super.onOptionsItemSelected(item);
        }

    /**
     * Inflates the menu and makes the notification item visible. Returning true lets the menu be
     * shown.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.properties_menu, menu);
        MenuItem item = menu.findItem(R.id.action_notification);
        if (item != null)
            {
            item.setVisible(true);
            }

        return true;
    }

    /**
     * Fills the status label from the stored arm state, not from KlasaAlarmu. An empty type, a
     * zero timestamp or an empty zone ID shows the disabled text.
     */
    private void OdczytajUstawionyAlarm()
        {
        if (alarmBudzik != null && tekstStanAlarmu!=null)
            {
            String typAl= prefs.getString("TempTypAlarmu", "");
            long ts=prefs.getLong("TempTimestamp", 0);
            String tz=prefs.getString("TimeZoneID", "");

            //Błąd odczytu
            if (typAl.equals("") || ts==0 || tz.isEmpty())
                {
                tekstStanAlarmu.setText(R.string.AlarmWylaczony);
                }
            else
                {
                // The instant is taken in the default zone and then moved to the stored base zone,
                // so the text shows the wall-clock time in that base zone.
                TimeZone tzBase = TimeZone.getTimeZone(tz);
                Calendar newCal = Calendar.getInstance(TimeZone.getDefault());
                newCal.setTimeInMillis(ts);
                newCal.setTimeZone(tzBase);

                String tekst = wykreujOpisAlarmu(this,newCal, typAl.equals("Drzemka"));
                if (typAl.equals("Drzemka"))
                    tekst=getResources().getString(R.string.Drzemka) + " " + tekst;
                else
                    tekst=getResources().getString(R.string.Alarm) + " " + tekst;
                tekstStanAlarmu.setText(tekst);
                }
            }
        }

    /**
     * Computes the next firing moment, replaces any pending alarm broadcast, stores the arm state
     * and posts the notification. A null ob is loaded fresh through czytaj. A disabled alarm
     * changes nothing. Every exception, including the one thrown for too many recalculations, is
     * caught here: it is always logged, and shown as a toast only when the request came from the
     * main screen.
     */
    public static void ustawAlarm(Context context, KlasaAlarmu ob, SharedPreferences pref, PochodzenieKomunikatu skad, boolean czyJakoDrzemka)
        {
        try
            {
            if (ob == null)
                {
                ob = new KlasaAlarmu();
                ob.czytaj(context);
                }
            if (ob.czyWlaczony)
                {
                int counter = 0;

                String typAlarmu;
                if (czyJakoDrzemka)
                    typAlarmu = "Drzemka";
                else
                    typAlarmu = "Alarm";

                // Starts from the current moment, which the snooze branch and przeliczCalendar
                // then move forward.
                Calendar calendarNew = Calendar.getInstance(TimeZone.getDefault());
                String BaseTimeZoneID;
                // A regular alarm requested from anywhere but the main screen is moved into the
                // stored base zone, so it keeps its wall-clock hour there after the device zone
                // changes. From the main screen the device zone becomes the new base zone. A
                // snooze from elsewhere keeps the stored zone.
                if (skad != PochodzenieKomunikatu.mainActivityWlacz && !typAlarmu.equals("Drzemka"))
                    {
                    BaseTimeZoneID = pref.getString("TimeZoneID", TimeZone.getDefault().getID());
                    if (!BaseTimeZoneID.equals(TimeZone.getDefault().getID()))
                        calendarNew.setTimeZone(TimeZone.getTimeZone(BaseTimeZoneID));
                    }
                else if (skad == PochodzenieKomunikatu.mainActivityWlacz)
                    {
                    BaseTimeZoneID = TimeZone.getDefault().getID();
                    }
                else
                    {
                    BaseTimeZoneID = pref.getString("TimeZoneID", TimeZone.getDefault().getID());
                    }

                // A snooze keeps its minute steps from the starting moment. Stored 7:00 with a
                // 5-minute snooze and the time now 7:12 gives 7:05, then 7:10, then 7:15. A zero
                // or negative length is forced to 5 minutes so the loop below always moves
                // forward.
                if (typAlarmu.equals("Drzemka"))
                    {
                    if (ob.czasDrzemkiMinuty <= 0) ob.czasDrzemkiMinuty = 5; //Na wszelki wypadek...

                    // Only the alarm screen starts a snooze from now. A pending snooze armed again
                    // (new process, boot, settings) keeps its stored moment.
                    if (skad != PochodzenieKomunikatu.screenActivityDrzemka)
                        calendarNew.setTimeInMillis(pref.getLong("TempTimestamp", calendarNew.getTimeInMillis()));

                    // Seconds are cleared before stepping, so a snooze started at 7:12:30 starts
                    // from 7:12:00 and fires at 7:17:00.
                    calendarNew.set(Calendar.SECOND, 0);
                    calendarNew.set(Calendar.MILLISECOND, 0);

                    while (calendarNew.getTimeInMillis() <= System.currentTimeMillis())
                        {
                        calendarNew.add(Calendar.MINUTE, ob.czasDrzemkiMinuty);
                        }

                    }
                else
                    {
                    // Normally returns 1 for a time still ahead today and 2 after moving to a
                    // later day. Only repeated recalculations can push the count above 10.
                    counter = przeliczCalendar(calendarNew, ob.godzinaAlarmu, ob.minutaAlarmu, counter);
                    if (counter > 10)
                        {
                        anulujAlarm(context, ob, pref);
                        throw new Exception(context.getResources().getString(R.string.Blad) + " " + "count: " + counter);
                        }
                    }

                // Fixed action, receiver and request code, so anulujAlarm can rebuild a matching
                // intent, and FLAG_CANCEL_CURRENT means each call replaces the previous pending
                // alarm.
                Intent alarmIntent = new Intent(context, BudzikReceiver.class);

                alarmIntent.setAction("telvivex.k.budzik.alarmFromAlarmManager");
                alarmIntent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                alarmIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                PendingIntent pendingIntent = PendingIntent.getBroadcast(context, MainPendingIntentRequestCode, alarmIntent, PendingIntent.FLAG_CANCEL_CURRENT);

                AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                // Picks the most exact wakeup call each API level offers:
                // setExactAndAllowWhileIdle from API 23, setExact from 19, and plain set below
                // that.
                if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.LOLLIPOP_MR1)
                    {
                    alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, calendarNew.getTimeInMillis(), pendingIntent);
                    }
                else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT)
                    {
                    alarmManager.setExact(AlarmManager.RTC_WAKEUP, calendarNew.getTimeInMillis(), pendingIntent);
                    }
                else
                    alarmManager.set(AlarmManager.RTC_WAKEUP, calendarNew.getTimeInMillis(), pendingIntent);

                // These three keys are the shared record of what is armed. Storing the base zone
                // ID here is what the next call reads for regular alarms.
                SharedPreferences.Editor editor = pref.edit();
                editor.putString("TempTypAlarmu", typAlarmu.equals("Drzemka") ? "Drzemka" : "Alarm");
                editor.putLong("TempTimestamp", calendarNew.getTimeInMillis());
                editor.putString("TimeZoneID", BaseTimeZoneID);
                editor.apply();
                // Posted under the fixed notification ID, so it replaces the notification of any
                // earlier arming.
                wykreujNotyfikacje(context, calendarNew, typAlarmu.equals("Drzemka"), ob.czyPowtarzac);

                if (skad == PochodzenieKomunikatu.mainActivityWlacz)
                    {

                    // Splits the remaining milliseconds into whole days, hours, minutes and
                    // seconds. For example, 93,784,000 ms gives 1 day, then 7,384,000 left gives 2
                    // hours, then 184,000 gives 3 minutes, then 4,000 gives 4 seconds.
                    long iloscMili = calendarNew.getTimeInMillis() - System.currentTimeMillis();
                    int iloscDni = (int) (iloscMili / (24 * 60 * 60 * 1000));
                    iloscMili = iloscMili - (iloscDni * 24 * 60 * 60 * 1000);
                    int iloscGodzin = (int) (iloscMili / (60 * 60 * 1000));
                    iloscMili = iloscMili - (iloscGodzin * 60 * 60 * 1000);
                    int iloscMinut = (int) (iloscMili / (60 * 1000));
                    iloscMili = iloscMili - (iloscMinut * 60 * 1000);
                    int iloscSekund = (int) (iloscMili / 1000);

                    // Zero parts are left out, so 0 days 0 hours 5 minutes 0 seconds reads only as
                    // minutes.
                    String t = (iloscDni > 0 ? String.valueOf(iloscDni) + " " + context.getResources().getString(R.string.dzien) + "/" + context.getResources().getString(R.string.dni) + " " : "") +
                            (iloscGodzin > 0 ? String.valueOf(iloscGodzin) + " " + context.getResources().getString(R.string.godz) + " " : "") +
                            (iloscMinut > 0 ? String.valueOf(iloscMinut) + " " + context.getResources().getString(R.string.min) + " " : "") +
                            (iloscSekund > 0 ? String.valueOf(iloscSekund) + " " + context.getResources().getString(R.string.sek) : "");


                    Toast.makeText(context, context.getResources().getString(R.string.AlarmZa) + " " + t, Toast.LENGTH_LONG).show();
                    }
                }

            }
        catch (Exception e)
            {
            if (skad == PochodzenieKomunikatu.mainActivityWlacz)
                {
                Toast.makeText(context, context.getResources().getString(R.string.BladPodczasUstawianiaAlarmu) + ": " + e.toString(), Toast.LENGTH_LONG).show();
                }
            Log.e(TAG, "Błąd podczas ustawiania alarmu: " + e.toString());
            }
        }

    /**
     * Sets the wanted hour and minute with zero seconds. If that moment has passed, it adds days
     * until it is in the future, then calls itself to set the hour and minute again, since a
     * daylight-saving shift can move the wall clock. Each call adds one to the count. Recursion
     * stops once the count reaches 11, and the count is returned for the caller to check.
     */
    private static int przeliczCalendar(@NonNull Calendar ob, int godzina, int minuta, Integer countValue) {
        int counter = countValue;
        counter++;
        ob.set(Calendar.HOUR_OF_DAY, godzina);
        ob.set(Calendar.MINUTE, minuta);
        ob.set(Calendar.SECOND,0); //wyczyść sekundnik
        ob.set(Calendar.MILLISECOND, 0);

        // At 08:00 with an alarm at 07:00, today 07:00 has passed, so it moves to tomorrow 07:00.
        // The recursive call finds that in the future and returns 2.
        if (ob.getTimeInMillis() <= System.currentTimeMillis())
            {
            while (ob.getTimeInMillis() <= System.currentTimeMillis() ) {
                ob.add(Calendar.DAY_OF_YEAR, 1);
            }

            if (counter < 11)
                counter = przeliczCalendar(ob, godzina, minuta, counter);
            }

        return counter;
        }

    /**
     * Does anything only for an enabled alarm. It removes the pending broadcast, clears the three
     * arm keys to the empty state that the readers check for, saves the alarm as disabled and
     * removes the notification. Failures are logged and shown as a toast.
     */
    public static void anulujAlarm(Context context, KlasaAlarmu ob, SharedPreferences pref)
        {

        try
            {
            if (ob == null)
                {
                ob = new KlasaAlarmu();
                ob.czytaj(context);
                }
            if (ob.czyWlaczony)
                {
                // Same action, receiver and request code as in ustawAlarm, so the rebuilt
                // PendingIntent refers to the armed one.
                Intent intent = new Intent(context, BudzikReceiver.class);
                intent.setAction("telvivex.k.budzik.alarmFromAlarmManager");
                intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                PendingIntent sender = PendingIntent.getBroadcast(context, MainPendingIntentRequestCode, intent, PendingIntent.FLAG_CANCEL_CURRENT);
                AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                alarmManager.cancel(sender);
                sender.cancel();
                SharedPreferences.Editor editor = pref.edit();
                editor.putString("TempTypAlarmu", "");
                editor.putLong("TempTimestamp", 0);
                editor.putString("TimeZoneID", "");
                editor.apply();
                // The disabled flag is saved, so onStart in a new process will not re-arm.
                ob.czyWlaczony = false;
                ob.zapisz(context);
                UsunNotyfikacje(context, MainIntentNotificationID);

                }

            }
        catch (Exception e)
            {
            Toast.makeText(context, context.getResources().getString(R.string.BladPodczasAnulowaniaAlarmu) + " " + e.toString(), Toast.LENGTH_LONG).show();
            Log.e(TAG, "Błąd podczas anulowania alarmu: " + e.toString());
            }

        }

    /**
     * Builds the text used by the label and the notification. A snooze, or a time on today's day
     * of year, shows only the time. Other days add the date. Seconds appear only when they are
     * non-zero.
     */
    public static String wykreujOpisAlarmu(Context context, Calendar calendarNew, boolean czyJakoDrzemka)
    {
    @SuppressLint("SimpleDateFormat") SimpleDateFormat format = MainActivity.zwrocFormaterDaty(TypFormatuDaty.godzinaMinutaSekundaiPelnaData);
    @SuppressLint("SimpleDateFormat") SimpleDateFormat formatBezS = MainActivity.zwrocFormaterDaty(TypFormatuDaty.godzinaMinutaiPelnaData);
    @SuppressLint("SimpleDateFormat") SimpleDateFormat formatKrotki =MainActivity.zwrocFormaterDaty(TypFormatuDaty.godzinaMinutaSekunda);
    @SuppressLint("SimpleDateFormat") SimpleDateFormat formatKrotkiBezS = MainActivity.zwrocFormaterDaty(TypFormatuDaty.godzinaMinuta);
    String tempDataiCzas;
    if(czyJakoDrzemka)
        tempDataiCzas = context.getResources().getString(R.string.do_) + " ";
    else
        tempDataiCzas = context.getResources().getString(R.string.o) + " ";
    if(czyJakoDrzemka || calendarNew.get(Calendar.DAY_OF_YEAR) == Calendar.getInstance().get(Calendar.DAY_OF_YEAR))
        {
        if(calendarNew.get(Calendar.SECOND)>0)
            tempDataiCzas += formatKrotki.format(calendarNew.getTime());
        else
            tempDataiCzas += formatKrotkiBezS.format(calendarNew.getTime());
        }
    else
        {
        if(calendarNew.get(Calendar.SECOND)>0)
            tempDataiCzas += format.format(calendarNew.getTime());
        else
            tempDataiCzas += formatBezS.format(calendarNew.getTime());
        }
    // Adds the device zone name when the target zone's daylight-saving state differs between now
    // and the alarm moment, or when the target zone is not the device zone. When the zones differ,
    // the base zone name is also added in parentheses.
    TimeZone tz = TimeZone.getDefault();
    Calendar czasTeraz = Calendar.getInstance(tz);

    TimeZone tzNew = calendarNew.getTimeZone();
    if ((tzNew.inDaylightTime(czasTeraz.getTime())
      != tzNew.inDaylightTime(calendarNew.getTime()))
      || !tzNew.getID().equals(tz.getID()))
        {
        tempDataiCzas+=" " + tz.getDisplayName(tz.inDaylightTime(calendarNew.getTime()),TimeZone.LONG,Locale.getDefault());
        if(!tzNew.getID().equals(tz.getID()))
            tempDataiCzas+=" (" + context.getResources().getString(R.string.BazowaStrefaCzasowa)+": "+tzNew.getDisplayName(tzNew.inDaylightTime(calendarNew.getTime()),TimeZone.LONG,Locale.getDefault())+")";
        }

        return tempDataiCzas;
    }

    /**
     * Builds the notification from wykreujOpisAlarmu's text and posts it under the single fixed
     * ID.
     */
    private static void wykreujNotyfikacje(Context context, Calendar calendarNew, boolean czyJakoDrzemka, boolean czyPowtorzenia)
        {
        String tempDataiCzas = wykreujOpisAlarmu(context, calendarNew, czyJakoDrzemka);

        Notification n = getNotification(context,
                                         czyJakoDrzemka? context.getResources().getString(R.string.Drzemka): context.getResources().getString(R.string.Alarm),
                                         tempDataiCzas,
                                         czyJakoDrzemka,
                                         czyPowtorzenia);
        PokazNotyfikacje(context, MainIntentNotificationID,n);
        }

    /**
     * Rebuilds the notification from the stored arm state and returns a status sentence for the
     * caller to show. The empty state returns the not-set text, and any exception returns the
     * error text with its message.
     */
    public static String odnowNotyfikacje(Context context, SharedPreferences pref, boolean czyPowtorzenia)
        {
        String kom;
        try
            {
            String typAl= pref.getString("TempTypAlarmu", "");
            long ts=pref.getLong("TempTimestamp", 0);
            String tzID=pref.getString("TimeZoneID", "");

            if (typAl.equals("") || ts==0 || tzID.isEmpty())
                {
                kom = context.getResources().getString(R.string.NieUstawionoAlarmuAniDrzemki) + ".";
                }
            else
                {
                TimeZone tz = TimeZone.getTimeZone(tzID);
                // As in the label, the stored instant is shown in the stored base zone.
                Calendar newCal = Calendar.getInstance();
                newCal.setTimeInMillis(ts);
                newCal.setTimeZone(tz);
                wykreujNotyfikacje(context, newCal, typAl.equals("Drzemka"), czyPowtorzenia);
                kom = context.getResources().getString(R.string.PowiadomienieZostaloOdnowione) + ".";
                }
            }
            catch (Exception e)
                {
                kom = context.getResources().getString(R.string.Blad) + ": " + e.getMessage();
                }
        return kom;
        }


    /**
     * A null notification is skipped rather than posted.
     */
    private static void PokazNotyfikacje(Context context,int notificationID, Notification notification)
        {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notification != null)
            notificationManager.notify(notificationID, notification);
        }

    private static void UsunNotyfikacje(Context context, int notificationID)
        {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(notificationID);
        }

    /**
     * Builds one of two variants. A regular alarm has default priority, secret lock-screen
     * visibility and an edit action that opens this screen. A snooze has high priority, public
     * visibility and a shown timestamp. Both get an off action that broadcasts to BudzikReceiver
     * with the snooze and repeat flags as extras.
     */
    private static Notification getNotification(Context context, String temat, String tresc, boolean czyDrzemka, boolean czyZPowtorzeniami)
        {
        NotificationCompat.Builder buildercompat;
        NotificationCompat.Action akcjaCancel;

        // Android O and later needs a channel before posting, so the channel is registered on each
        // build and the builder is bound to its ID.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
            {
            NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel notificationChannel = new NotificationChannel(ANDROID_CHANNEL_ID,
                    ANDROID_CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(notificationChannel);
            buildercompat = new NotificationCompat.Builder(context, notificationChannel.getId());
            }
        else
            {
            buildercompat = new NotificationCompat.Builder(context);
            }
        buildercompat.setContentTitle(temat);
        buildercompat.setContentText(tresc);

        buildercompat.setSmallIcon(R.mipmap.n_budzik);
        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.LOLLIPOP_MR1)
            buildercompat.setColor(context.getResources().getColor(R.color.icongreen, null));
        else
            buildercompat.setColor(context.getResources().getColor(R.color.icongreen));

        // The notification is not removed when tapped, so it stays while an alarm is armed.
        buildercompat.setAutoCancel(false); //ciągła
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) //setShowWhen dla android ver. >= 17
            buildercompat.setShowWhen(false);
        if (!czyDrzemka)
            {
            //Domyślny priorytet, bez daty i z akcją edycji alarmu
            Intent resultIntent = new Intent(context, MainActivity.class);
            // Request code 9 for the edit action and 10 for the off action keep the two
            // PendingIntents apart. FLAG_CANCEL_CURRENT refreshes their extras on each build.
            resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 9, resultIntent, PendingIntent.FLAG_CANCEL_CURRENT);
            buildercompat.setPriority(Notification.PRIORITY_DEFAULT);
            NotificationCompat.Action akcjaApp = new NotificationCompat.Action.Builder(android.R.drawable.ic_menu_edit, context.getResources().getString(R.string.Edytuj), resultPendingIntent).build();
            buildercompat.addAction(akcjaApp);
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
                {
                buildercompat.setCategory(Notification.CATEGORY_ALARM);
                buildercompat.setVisibility(NotificationCompat.VISIBILITY_SECRET);
                }
            }
        else
            {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) //setShowWhen dla android ver. >= 17
                buildercompat.setShowWhen(true);
            buildercompat.setPriority(NotificationCompat.PRIORITY_HIGH);
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
                {
                buildercompat.setCategory(Notification.CATEGORY_ALARM);
                buildercompat.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
                }
            }
        Intent cancelIntent = new Intent(context, BudzikReceiver.class);
        cancelIntent.setAction("telvivex.k.budzik.cancelAlarmFromNotification");
        cancelIntent.putExtra("czyDrzemka", czyDrzemka);
        cancelIntent.putExtra("czyPowtorzenia", czyZPowtorzeniami);
        PendingIntent cancelPendingIntent = PendingIntent.getBroadcast(context, 10, cancelIntent, PendingIntent.FLAG_CANCEL_CURRENT);


        akcjaCancel = new NotificationCompat.Action.Builder(android.R.drawable.ic_menu_close_clear_cancel, context.getResources().getString(R.string.Wylacz), cancelPendingIntent).build();
        buildercompat.addAction(akcjaCancel);

        return buildercompat.build();

        }

    /**
     * From Lollipop on, returns true only when a process with the given name is in the foreground.
     * Below it, compares the name with the package of the top activity.
     */
    public static boolean isApplicationRunning(Context context, String appPackageName)
        {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(ACTIVITY_SERVICE);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
            {
            List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
            for (ActivityManager.RunningAppProcessInfo runningProcessInfo : processes)
                {
                if (runningProcessInfo.processName.equals(appPackageName) && runningProcessInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND)
                    {
                    return true;
                    }
                }
            }
        else
            {
            String[] tab = getPreLollipop(activityManager);
            for (String t:tab)
                {
                if (t.equals(appPackageName))
                    return true;
                }
            }
        return false;
        }

    /**
     * Asks for just one running task and uses its top activity's package as the only entry.
     */
    @SuppressWarnings("deprecation")
    private static String[] getPreLollipop(ActivityManager activityManager)
        {
        List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(1);
        ActivityManager.RunningTaskInfo currentTask = tasks.get(0);
        ComponentName currentActivity = currentTask.topActivity;
        String activityName = currentActivity.getPackageName();
        return new String[]{activityName};
        }


    /**
     * Returns a new formatter on each call, so callers never share one, since SimpleDateFormat is
     * not thread-safe. Times use 24-hour HH fields, and the date follows after two spaces.
     */
    public static SimpleDateFormat zwrocFormaterDaty(TypFormatuDaty typ)
        {
        SimpleDateFormat f;

        switch (typ)
            {
            case godzinaMinutaSekundaiPelnaData:
            f = new SimpleDateFormat("HH:mm:ss  dd-MM-yyyy", Locale.getDefault());
            break;
            case godzinaMinutaiPelnaData:
            f = new SimpleDateFormat("HH:mm  dd-MM-yyyy", Locale.getDefault());
            break;
            case godzinaMinutaSekunda:
            f = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
            break;
            case godzinaMinuta:
            f = new SimpleDateFormat("HH:mm", Locale.getDefault());
            break;
            default:
            f = null;
            break;
            }
        return  f;
        }

    /**
     * Picker and buttons are found in onCreate and used by the listeners and the instance-state
     * methods.
     */
    private TimePicker timePickerAlarm;
    private Button buttonSetAlarmOn;
    private Button buttonSetAlarmOff;
    }
