/*
 * Chooses one of two drawable resources by screen orientation, reads only its size in a first
 * decode, and then decodes it for real with a sample size. The sample size keeps the bitmap at
 * least as large as the screen in both directions while skipping pixels the screen could not show.
 */
package telvivex.k.budzik;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

/**
 * Loads a screen background scaled down to the display, so a large picture does not fill the
 * memory.
 */
public class BitmapLoader
    {

    /**
     * Portrait picture ("pion") when the screen is taller than wide, otherwise the landscape one
     * ("poziom"), decoded with the largest power-of-two sample size that still covers the screen.
     */
    public static Drawable obrazResizeXP(Context context, int pion, int poziom, int wysokosc, int szerokosc)
        {
        int obraz = wysokosc > szerokosc ? pion : poziom;

        BitmapFactory.Options opcje = new BitmapFactory.Options();
        // The first pass fills only outWidth and outHeight and allocates no pixels, so it can be
        // used to measure the resource.
        opcje.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(context.getResources(), obraz, opcje);

        int skala = 1;
        // Doubling stops before either side would drop below the screen. For example, a 3000x4000
        // picture on an 800x1000 screen gives 2000 >= 1000 and 1500 >= 800, so skala becomes 2.
        // The next step gives 750 < 800, so skala stays 2.
        while (opcje.outHeight / (skala * 2) >= wysokosc && opcje.outWidth / (skala * 2) >= szerokosc)
            skala *= 2;

        // The same Options object is reused, so this flag must be cleared or the second decode
        // would again return no bitmap.
        opcje.inJustDecodeBounds = false;
        opcje.inSampleSize = skala;
        return new BitmapDrawable(context.getResources(), BitmapFactory.decodeResource(context.getResources(), obraz, opcje));
        }
    }
