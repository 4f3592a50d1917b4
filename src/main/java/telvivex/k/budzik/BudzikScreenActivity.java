/*
 * Shows the ringing alarm over the lock screen. onCreate wakes the screen, loads the saved alarm,
 * prepares a looping alarm-stream sound and optional vibration, and wires the dismiss and snooze
 * buttons. onStart posts the gentle-volume ramp and a one-minute timer that finishes the activity.
 * Each button stops the sound, has MainActivity cancel, re-arm or snooze the alarm, and sets
 * CzyCosWybrano before finishing. onDestroy snoozes when that flag is still false, then releases
 * the wake lock, timers and vibration.
 */
package telvivex.k.budzik;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Calendar;

public class BudzikScreenActivity extends Activity {
    public final String TAG = this.getClass().getSimpleName();

    /**
     * Milliseconds the screen rings before it finishes itself and so snoozes: 60000 is one minute.
     */
    private final int WAKELOCK_TIMEOUT = 60000;

    private KlasaAlarmu al = null;
    private Context context = null;
    /**
     * Set only by the two buttons. If it is still false at destruction, the alarm counts as
     * unanswered and is snoozed.
     */
    private boolean CzyCosWybrano = false;
    private Handler odliczanieH, podglaszanieH = null;
    private Runnable releaseWakelock, podglaszanie;
    private Vibrator vibrate = null;
    /**
     * Becomes true once the window is attached, so onPause finishes the screen only after it has
     * really been shown.
     */
    private boolean IsAttached = false;
    private SharedPreferences prefs = null;
    private PowerManager.WakeLock mWakeLock;
    /**
     * Step of the gentle ramp, running from 2 to 10 and reset to 2 in each onStart; volume is
     * derived from it.
     */
    private int soundVolume = 2;
    private float volume = 0f;
    private MediaPlayer mPlayer;
    private Window oknoAktywnosci;

    @SuppressLint("NewApi")
    @Override
    @SuppressWarnings("deprecation")
    protected void onCreate(Bundle savedInstanceState) {

        CzyCosWybrano = false;

        context = getApplicationContext();

        prefs = context.getSharedPreferences("budzikPref", Context.MODE_PRIVATE);


        // The window flags are added before super.onCreate and the layout, so the screen turns on
        // and shows above the keyguard as soon as the activity appears.
        try {
            oknoAktywnosci = getWindow();
            oknoAktywnosci.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
            oknoAktywnosci.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            oknoAktywnosci.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
            oknoAktywnosci.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
            oknoAktywnosci.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN); //This hides the status bar

            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            if (mWakeLock == null) {
                mWakeLock = pm.newWakeLock((PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP), TAG);
                // The lock is not reference counted, so the single release in onDestroy frees it
                // however often it was acquired; the isHeld check avoids taking it twice.
                mWakeLock.setReferenceCounted(false);
            }
            if (!mWakeLock.isHeld())
                mWakeLock.acquire();
        }
        catch (Exception e) {
            Log.e(TAG, "onCreate() error: ", e);
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_budzik_screen);
        getActionBar().hide();


        LinearLayout mainView = findViewById(R.id.main_view);
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

        // The background is scaled to the pixel height and width of the default display.
        mainView.setBackground(BitmapLoader.obrazResizeXP(this, R.drawable.night_pion, R.drawable.night_pion, displaymetrics.heightPixels, displaymetrics.widthPixels));

        // pobieram dane z pliku
        try {
            al = new KlasaAlarmu();
            // When no saved file exists, czytaj keeps the constructor defaults, so the screen
            // still rings with the built-in sound.
            al.czytaj(context);

            if (al == null) {
                Log.e(TAG, "onCreate() -> Nie pobrano obiektu klasy KlasaAlarmu");
                return;
            }
        }
        catch (Exception e2) {
            Log.e(TAG, "onCreate() -> Nie pobrano obiektu klasy KlasaAlarmu: " + e2.getMessage());
            finish();
            return;
        }

        TextView tvTime = findViewById(R.id.alarm_screen_time);
        Calendar calendarNow = Calendar.getInstance();

        // format podobny do HH:mm
        tvTime.setText(String.format("%02d:%02d", calendarNow.get(Calendar.HOUR_OF_DAY), calendarNow.get(Calendar.MINUTE)));

        Button wylaczButton = findViewById(R.id.alarm_screen_button);

        mPlayer = new MediaPlayer();

        wylaczButton.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {

                if (podglaszanieH != null)                
                    podglaszanieH.removeCallbacks(podglaszanie);

                if (mPlayer != null) {
                    mPlayer.stop();
                    mPlayer.release();
                    mPlayer = null;
                }

                // A one-off alarm is cancelled on dismissal; a repeating one is re-armed for its
                // next run, without snooze.
                if (!al.czyPowtarzac)
                    MainActivity.anulujAlarm(BudzikScreenActivity.this.context.getApplicationContext(), al, prefs);
                else
                    MainActivity.ustawAlarm(BudzikScreenActivity.this.context.getApplicationContext(), al, prefs, MainActivity.PochodzenieKomunikatu.screenActivityKoniec, false);

                // Marks the choice so that onDestroy, reached through finish, does not snooze as
                // well.
                CzyCosWybrano = true;
                finish();
            }
        });

        Button drzemkaButton = findViewById(R.id.drzemka_screen_button);

        drzemkaButton.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {

                if (podglaszanieH != null)
                    podglaszanieH.removeCallbacks(podglaszanie);

                if (mPlayer != null) {
                    mPlayer.stop();
                    mPlayer.release();
                    mPlayer = null;
                }
                // Passing true asks MainActivity to schedule a snooze for this alarm.
                MainActivity.ustawAlarm(BudzikScreenActivity.this.context.getApplicationContext(), BudzikScreenActivity.this.al, prefs, MainActivity.PochodzenieKomunikatu.screenActivityDrzemka, true);

                CzyCosWybrano = true;
                finish();
            }
        });


        // Prepare for playing sound
        // Open raw sound file to play:

        try {
            Uri sciezkaDzwieku;
            // The built-in raw alarm sound is used when the saved path is null, empty or the
            // literal "<...>".
            if (al.dzwiekAlarmuSciezka == null || al.dzwiekAlarmuSciezka.equals("") || al.dzwiekAlarmuSciezka.toLowerCase().equals("<...>"))
                sciezkaDzwieku = Uri.parse("android.resource://telvivex.k.budzik/" + R.raw.alarm);
            else {
                sciezkaDzwieku = Uri.parse(al.dzwiekAlarmuSciezka);

                if (sciezkaDzwieku == null || sciezkaDzwieku.equals(Uri.EMPTY))
                    sciezkaDzwieku = Uri.parse("android.resource://telvivex.k.budzik/" + R.raw.alarm);
                else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && (!MainActivity.pozwolenieUseExternalMemory && !checkFromURI(this, sciezkaDzwieku))) {
                    komunikatInformacja(getResources().getString(R.string.UprawnieniaWymagane), getResources().getString(R.string.UprawnieniaWyjasnienie));
                    sciezkaDzwieku = Uri.parse("android.resource://telvivex.k.budzik/" + R.raw.alarm);
                }
            }

            try {
                mPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
                mPlayer.setDataSource(context, sciezkaDzwieku);
                mPlayer.setLooping(true);
                // Gentle mode starts silent, and the ramp below raises the volume while the sound
                // loops.
                if (al.czyLagodny)
                    mPlayer.setVolume(0, 0);
                else
                    mPlayer.setVolume(1, 1);

                // prepareAsync
                mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer player) {
                        // prepareAsync returns at once and playback starts here when preparation
                        // completes. The ramp may therefore first find the player not yet playing.
                        mPlayer.start();
                    }
                });

                // odtwarzanie startuje w onPrepared, gdy odtwarzacz jest gotowy
                mPlayer.prepareAsync();
            }
            catch (IllegalStateException ise) {
                komunikatInformacja(getResources().getString(R.string.WystapilProblemPodczasOdtwarzaniaDzwieku) + ".", ise.getMessage());
            }

            // Podgłaszanie dźwięku - co 3 sekundy podgłaśniam
            if (al.czyLagodny) {
                podglaszanieH = new Handler();

                podglaszanie = new Runnable() {
                    public void run() {
                        if (mPlayer != null && mPlayer.isPlaying()) {
                            if (soundVolume > 10) {
                                soundVolume = 10;
                            }
                            // Logarithmic curve on a 0..1 scale. Step 2 gives 1 - log10(9) ≈ 0.05,
                            // step 5 ≈ 0.22, step 8 ≈ 0.52, and step 10 gives exactly 1.
                            volume = 1 - (float) Math.log10(11 - soundVolume);
                            if (volume > 1) {
                                volume = 1f;
                            }
                            mPlayer.setVolume(volume, volume);
                            soundVolume++;
                            // The ramp reposts itself every 3 seconds until step 10 has been
                            // applied. That is nine steps, so full volume comes about 24 seconds
                            // after the first run.
                            if (!(soundVolume > 10) && !(volume >= 1.0)) {
                                podglaszanieH.removeCallbacks(podglaszanie);
                                podglaszanieH.postDelayed(podglaszanie, 3 * 1000);
                            }

                        } else {
                            // While preparation is pending, the step does not advance and is
                            // retried in 3 seconds. Once a button has released the player, the
                            // ramp stops.
                            if (mPlayer != null) {
                                podglaszanieH.removeCallbacks(podglaszanie);
                                podglaszanieH.postDelayed(podglaszanie, 3 * 1000);
                            } else
                                Log.e(TAG, "porzucam podgłaszanie");
                        }
                    }
                };
            }
        }
        catch (Exception ee) {
            komunikatInformacja(getResources().getString(R.string.WystapilPowaznyProblemPodczasOdtwarzaniaDzwieku) + ".", ee.getMessage());
        }


        // PO JEDNEJ MINUCIE USUWA SIĘ
        releaseWakelock = new Runnable () {
            public void run () {
                finish();
            }
        };

        odliczanieH = new Handler();
        CzyCosWybrano = false;

        // Prepare for playing vibrate pattern
        if (al.czyWibracje) {
            try {
                vibrate = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                if (vibrate.hasVibrator()) {
                    // Pattern in milliseconds: no delay, 100 on, 1000 off. Repeat index 0 loops it
                    // from the start until cancel in onDestroy.
                    long[] pattern = {0, 100, 1000};
                    vibrate.vibrate(pattern, 0);
                }
                else {
                    Log.v("Can Vibrate", "NO");
                }
            }
            catch (Exception exvib) {
                Log.e(TAG, "Błąd wibracje: " + exvib.getMessage());
            }
        }
    }


    /**
     * Returns true whenever the content resolver gives a cursor, even an empty one. A null cursor
     * throws NullPointerException and returns false, as does any other failure such as a refused
     * query. The cursor is closed in every case.
     */
    public boolean checkFromURI(Context context, Uri contentUri) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(
                    contentUri, null, null, null, null);
            cursor.moveToFirst();
            return true;

        }
        catch (NullPointerException npe) {
            return false;
        }
        catch (Exception e)  {
            // funkcja nie powiodła się
            return false;
        }
        finally {
            if (cursor != null)
                cursor.close();
        }

    }

    public void komunikatInformacja(String tytul, String wiadomosc) {
        InfoDialog newFragment = InfoDialog.newInstance(tytul, wiadomosc);
        newFragment.setCancelable(false);
        newFragment.show(BudzikScreenActivity.this.getFragmentManager(), "komInfo");

    }


    @Override
    protected void onStart() {
        super.onStart();
        try {
            // Start Sound:
            if (podglaszanieH != null) {
                podglaszanieH.removeCallbacks(podglaszanie);
                // The ramp's first step runs 13 ms after start. The reset of soundVolume and
                // volume at the end of this method still comes first, because posted work runs
                // only after onStart returns.
                podglaszanieH.postDelayed(podglaszanie, 13);
            }

            // start Timer:
            if (odliczanieH != null) {
                // After WAKELOCK_TIMEOUT the runnable finishes the activity, and onDestroy then
                // snoozes the unanswered alarm.
                odliczanieH.postDelayed(releaseWakelock, WAKELOCK_TIMEOUT);
            }

        } catch (Exception e) {
            Log.e(TAG, "onStart() bład: " + e.getMessage());
        }
        soundVolume = 2;
        volume = 0f;
    }

    @Override
    protected void onPause() {

        super.onPause();
        // Leaving a shown alarm screen, for example with the home button, finishes it; onDestroy
        // then snoozes unless a button was pressed.
        if (!isFinishing() && IsAttached) {
            finish();
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        IsAttached = true;
    }

    @Override
    protected void onDestroy() {
        // The cleanup is wrapped so an error is logged and super.onDestroy still runs; steps after
        // the failing one in the block are skipped.
        try {
            oknoAktywnosci.clearFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
            oknoAktywnosci.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            oknoAktywnosci.clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
            oknoAktywnosci.clearFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
            oknoAktywnosci.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

            // Handles the timeout and onPause finishing: the alarm is snoozed and the
            // still-running sound is stopped. The buttons release the player themselves.
            if (!CzyCosWybrano) {
                MainActivity.ustawAlarm(context, al, prefs,
                        MainActivity.PochodzenieKomunikatu.screenActivityDrzemka, true);
                if (mPlayer != null) {
                    mPlayer.stop();
                    mPlayer.release();
                    mPlayer = null;
                }
            }


            if (mWakeLock != null && mWakeLock.isHeld()) {
                mWakeLock.release();
            }

            if (podglaszanieH != null)
                podglaszanieH.removeCallbacks(podglaszanie);
            if (odliczanieH != null)
                odliczanieH.removeCallbacks(releaseWakelock);
            if (vibrate != null)
                vibrate.cancel();
        }
        catch (Exception e) {
            Log.e(TAG, "onDestroy() error: ", e);
        }

        super.onDestroy();
    }

}
