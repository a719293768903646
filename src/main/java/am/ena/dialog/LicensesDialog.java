package am.ena.dialog;

import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;

/**
 * Lists the libraries shipped with the app and their licences. The constructor builds the dialog,
 * show() shows the one built by the last constructor call. The inflater is not needed by the plain
 * list.
 */
public class LicensesDialog {

    private static AlertDialog dialog;

    public LicensesDialog(Context context, LayoutInflater inflater) {
        dialog = new AlertDialog.Builder(context)
                .setTitle("Լիցենզիաներ")
                .setMessage("Android Support Library - Apache License 2.0\n\n"
                        + "ZXing Android Embedded - Apache License 2.0\n\n"
                        + "ZXing - Apache License 2.0\n\n"
                        + "SystemBarTint - Apache License 2.0\n\n"
                        + "ACRA - Apache License 2.0\n\n"
                        + "jTDS - GNU LGPL 2.1\n\n"
                        + "Apache Commons Codec - Apache License 2.0")
                .setPositiveButton("Լավ", null)
                .create();
    }

    public static void show() {
        if (dialog != null) {
            dialog.show();
        }
    }
}
