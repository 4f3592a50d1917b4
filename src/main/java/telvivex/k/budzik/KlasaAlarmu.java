/*
 * Holds one alarm's settings and moves them in two ways. zapisz and czytaj store them as one
 * semicolon-separated line in the private file "KKBudzik.txt". writeToParcel and CREATOR carry
 * them in a Parcel. toString builds the file line and the private ZapiszKlasaAlarmu parses it
 * back, so both must keep the same field order.
 */
package telvivex.k.budzik;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Scanner;

public class KlasaAlarmu implements Parcelable {
    private static final String LOG_TAG = "KlasaAlarmu";

    private static final String LINE_SEP = System.getProperty("line.separator");

    public byte godzinaAlarmu;
    public byte minutaAlarmu;
    public byte czasDrzemkiMinuty;
    public boolean czyPowtarzac;
    public boolean czyWibracje;
    public boolean czyLagodny;
    public String dzwiekAlarmuSciezka;
    public boolean czyWlaczony;

    /**
     * -1 for hour and minute marks an unset time; snooze defaults to 1.
     */
    public KlasaAlarmu() {
        this.godzinaAlarmu = -1;
        this.minutaAlarmu = -1;
        this.czasDrzemkiMinuty = 1;
        this.czyPowtarzac = false;
        this.czyWibracje = false;
        this.czyLagodny = false;
        this.dzwiekAlarmuSciezka = "";
        this.czyWlaczony = false;
    }

    public void ZapiszKlasaAlarmu (boolean CzyWlaczony, byte HAlarmu, byte MAlarmu, byte CzasDrzemki, boolean CzyPowtarzac, boolean CzyWibracje, boolean CzyLagodny, String DzwiekAlarmuSciezka) {
        this.czyWlaczony = CzyWlaczony;
        this.godzinaAlarmu = HAlarmu;
        this.minutaAlarmu = MAlarmu;
        this.czasDrzemkiMinuty = CzasDrzemki;
        this.czyPowtarzac = CzyPowtarzac;
        this.czyWibracje = CzyWibracje;
        this.czyLagodny = CzyLagodny;
        // A null path throws NullPointerException here.
        this.dzwiekAlarmuSciezka = DzwiekAlarmuSciezka.toString();
    }

    private void ZapiszKlasaAlarmu (String calyWierszUstawienzPliku) {
        try
        {
            // Field order: czyWlaczony, minutes of the day, czasDrzemkiMinuty, czyPowtarzac,
            // czyWibracje, czyLagodny, then dzwiekAlarmuSciezka.
            String [] parametry = calyWierszUstawienzPliku.split(";");

            // At least seven parts are needed; a shorter line is logged and every field keeps its
            // value.
            if ((parametry.length > 0) & (parametry.length >= 7)) {
                this.czyWlaczony =
                        parametry[0].equals("1");
                // Time is stored as minutes of the day: "450" gives hour 450 / 60 = 7 and minute
                // 450 - 420 = 30. An empty field sets both to -1.
                this.godzinaAlarmu =
                        parametry[1].equals("") ? (byte) -1 : (byte) (Integer.parseInt(parametry[1]) / 60);
                this.minutaAlarmu =
                    this.godzinaAlarmu > -1 ? (byte) (Integer.parseInt(parametry[1]) - this.godzinaAlarmu * 60) :(byte) -1;
                // An empty or non-positive snooze becomes 1. A value above 127 makes parseByte
                // throw; the catch below logs it, so later fields keep their old values.
                this.czasDrzemkiMinuty =
                        (parametry[2].equals("") || !(Byte.parseByte(parametry[2]) > 0)) ? (byte) 1 : Byte.parseByte(parametry[2]);
                this.czyPowtarzac =
                        parametry[3].equals("1");
                this.czyWibracje =
                        parametry[4].equals("1");
                this.czyLagodny =
                        parametry[5].equals("1");
                if (parametry.length == 6)
                    this.dzwiekAlarmuSciezka = "";
                else
                    this.dzwiekAlarmuSciezka = parametry[6];
            }

            else {
                Log.e(LOG_TAG, "ZapiszKlasaAlarmu zły format danych. ParametryLength: " + parametry.length );
            }
        }
        catch (Exception exc) {
            Log.e(LOG_TAG, exc.getMessage());
        }
    }

    @Override
    public String toString() {
            return (czyWlaczony ? "1" : "0") + ";" +
                    ((godzinaAlarmu > -1 & minutaAlarmu > -1) ? (godzinaAlarmu * 60 + minutaAlarmu) : "") + ";" +
                    (czasDrzemkiMinuty > 0 ? czasDrzemkiMinuty : "1") + ";" +
                    (czyPowtarzac ? "1" : "0") + ";" +
                    (czyWibracje ? "1" : "0") + ";" +
                    (czyLagodny ? "1" : "0") + ";" +
                    dzwiekAlarmuSciezka + ";";
    }

    public void zapisz (Context context) {

        String tekst = toString();
        FileOutputStream fos = null;

        try {
                // MODE_PRIVATE replaces earlier content, so the file holds only the latest line,
                // encoded with the platform default charset.
                fos = context.openFileOutput("KKBudzik.txt", Context.MODE_PRIVATE);
                fos.write(tekst.getBytes());
        }
        catch (FileNotFoundException e) {}
        catch (IOException e) {
            Log.e(LOG_TAG, "Problem wejścia-wyjścia", e);
        }
        finally {
            try {
                fos.close();
            }
            catch (IOException e) {
                Log.e(LOG_TAG, "Problem podczas zamykania dostepu do pliku", e);
            }
        }
    }

    public void czytaj (Context context) {
        FileInputStream fis = null;
        Scanner skaner = null;
        StringBuilder tekst = new StringBuilder();

        try {
            // A missing file is ignored: the object keeps its current values, which for a new
            // object are the constructor defaults.
            fis = context.openFileInput("KKBudzik.txt");
            skaner = new Scanner(fis);
            while (skaner.hasNextLine()) {
                // Adding the separator after the last line makes the text after the final ';'
                // non-empty, so split keeps the path field. "1;450;5;1;0;1;;" plus a newline gives
                // eight parts, with an empty path at index 6.
                tekst.append(skaner.nextLine()).append(LINE_SEP);
            }
            this.ZapiszKlasaAlarmu(tekst.toString());
        }
        catch (FileNotFoundException e) {}
        finally {
            try {
                if (fis != null) fis.close();
            }
            catch (IOException e) {
                Log.e(LOG_TAG, "Problem podczas zamykania dostepu do pliku", e);
            }
            if (skaner != null)
                skaner.close();
        }
    }


    //PARCELABLE PART

    private KlasaAlarmu(Parcel in) { this.readFromParcel(in);  }

    public int describeContents() { return 0; }

    /**
     * The order must match readFromParcel exactly: three bytes, a four-element boolean array, then
     * the path.
     */
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeByte(this.godzinaAlarmu);
        parcel.writeByte(this.minutaAlarmu);
        parcel.writeByte(this.czasDrzemkiMinuty);
        boolean[] tablica = {this.czyWlaczony, this.czyPowtarzac, this.czyWibracje, this.czyLagodny};
        parcel.writeBooleanArray(tablica);
        parcel.writeString(this.dzwiekAlarmuSciezka);
    }


    public void readFromParcel(Parcel parcel) {
        this.godzinaAlarmu = parcel.readByte();
        this.minutaAlarmu = parcel.readByte();
        this.czasDrzemkiMinuty = parcel.readByte();
        // Sized to the four booleans written; readBooleanArray throws if the stored length
        // differs.
        boolean[] tablica = new boolean[4];
        parcel.readBooleanArray(tablica);
        this.czyWlaczony = tablica[0];
        this.czyPowtarzac = tablica[1];
        this.czyWibracje = tablica[2];
        this.czyLagodny = tablica[3];
        this.dzwiekAlarmuSciezka = parcel.readString();
    }

    public static final Parcelable.Creator<KlasaAlarmu> CREATOR =
            new Parcelable.Creator<KlasaAlarmu>() {
                public KlasaAlarmu createFromParcel(Parcel in) {
                    return new KlasaAlarmu(in);
                }

                public KlasaAlarmu[] newArray(int size) {
                    return new KlasaAlarmu[size];
                }
            };
}
