/*
 * Finds the app's launcher activity through the package manager, runs it through Robolectric's
 * lifecycle, then prints its title, buttons and picker time before rendering the window to a PNG.
 * Setup must come first, since the views and their sizes only exist after it.
 */
package telvivex.k.budzik;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.TimePicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start (README): Robolectric stands in for the phone. The launcher's activity of
 * telvivex.k.budzik is resolved and started as the phone's launcher does, then the main screen is
 * printed and drawn to target/ekran.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Uruchom
    {
    @Test
    public void uruchom() throws Exception
        {
        Intent start = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("telvivex.k.budzik");
        // If no launcher activity matches, this returns null and the next line fails with a
        // NullPointerException.
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(start, 0);
        start.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        // asSubclass throws ClassCastException when the resolved class is not an Activity; setup()
        // drives create through resume so views are laid out.
        Activity ekran = Robolectric.buildActivity(Class.forName(info.activityInfo.name).asSubclass(Activity.class), start).setup().get();

        TimePicker picker = (TimePicker) ekran.findViewById(R.id.timePicker);
        System.out.println("Ekran: " + info.activityInfo.name);
        System.out.println("  tytul: " + ((TextView) ekran.findViewById(R.id.tytul)).getText());
        System.out.println("  przyciski: " + ((Button) ekran.findViewById(R.id.buttonAlarmOn)).getText() + " | " + ((Button) ekran.findViewById(R.id.buttonAlarmOff)).getText());
        // Two-digit padding turns hour 7, minute 5 into "07:05".
        System.out.println("  godzina: " + String.format("%02d:%02d", picker.getHour(), picker.getMinute()));

        View widok = ekran.getWindow().getDecorView();
        // Sizes come from the layout done in setup(); a zero width or height makes createBitmap
        // throw.
        Bitmap obraz = Bitmap.createBitmap(widok.getWidth(), widok.getHeight(), Bitmap.Config.ARGB_8888);
        widok.draw(new Canvas(obraz));
        // The target directory must already exist, otherwise opening the stream throws
        // FileNotFoundException.
        try (FileOutputStream plik = new FileOutputStream("target/ekran.png"))
            {
            obraz.compress(Bitmap.CompressFormat.PNG, 100, plik);
            }
        System.out.println("  zapisano target/ekran.png");
        }
    }
