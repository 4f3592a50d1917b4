/*
 * Builds an alert with a title, a message and an OK button from the fragment's argument Bundle, so
 * newInstance is the way to create it.
 */
package telvivex.k.budzik;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

/**
 * A message with a title and an OK button. Both texts are kept in the arguments, so the dialog
 * survives screen recreation.
 */
@SuppressWarnings("deprecation")
public class InfoDialog extends DialogFragment
    {

    /**
     * The keys written here must match the ones onCreateDialog reads back. A missing key gives
     * null text rather than an error.
     */
    public static InfoDialog newInstance(String tytul, String wiadomosc)
        {
        InfoDialog dialog = new InfoDialog();
        Bundle args = new Bundle();
        args.putString("tytul", tytul);
        args.putString("wiadomosc", wiadomosc);
        dialog.setArguments(args);
        return dialog;
        }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
        {
        return new AlertDialog.Builder(getActivity())
                .setTitle(getArguments().getString("tytul"))
                .setMessage(getArguments().getString("wiadomosc"))
                .setPositiveButton(android.R.string.ok, null)
                .create();
        }
    }
