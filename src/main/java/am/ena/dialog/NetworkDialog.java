/*
 * Shows non-cancelable, bottom-anchored dialogs about network problems and a cancel-proof "please
 * wait" spinner, chosen by an integer passed to `show`. A constructor call stores the context,
 * inflater and `NetDialogListener` in static fields and builds the spinner; `reset` clears that
 * state. Each error dialog is kept in its own static field so that `dismissAll` and
 * `isAnyDialogShowing` can reach it. Before building a new error dialog, the code closes every
 * other one, so at most one is visible at a time. Buttons either open a system settings screen or
 * call `onRetry` or `onCancel` on the listener.
 */
package am.ena.dialog;

import am.ena.smartmeter.R;
import am.ena.utils.AppLog;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

public class NetworkDialog {

    private static final String LOG_TAG = "ShowNetDialog";
    /**
     * Shared by every instance: a new constructor call replaces context, inflater and listener for
     * all later static calls.
     */
    private static Context context;
    private static LayoutInflater inflater;

    /**
     * Each field holds the last dialog built for its kind. It is checked with `isShowing` to avoid
     * stacking a second copy of that dialog.
     */
    private static AlertDialog settingsDialog;
    private static AlertDialog sqlDialog;
    private static AlertDialog noInetDialog;
    private static AlertDialog noVpnDialog;
    private static AlertDialog allDialog;
    private static ProgressDialog waitDialog;

    private static NetDialogListener listener;

    /**
     * The context must implement `NetDialogListener`, or the cast below throws
     * `ClassCastException`.
     */
    public NetworkDialog(Context ctx, LayoutInflater layoutInflater) {
        inflater = layoutInflater;
        context = ctx;
        listener = (NetDialogListener) ctx;

        // The earlier instance's spinner cannot be cancelled, so it is closed before it is replaced.
        if (waitDialog != null && waitDialog.isShowing())
            waitDialog.dismiss();
        // The spinner is built once per instance and reused by `showPleaseWait`. Only its window
        // attributes are adjusted here.
        waitDialog = new ProgressDialog(context);
        waitDialog.setTitle("Կապի ստուգում");
        waitDialog.setMessage("Խնդրում ենք սպասել...");
        waitDialog.setCancelable(false);
        Window window = waitDialog.getWindow();
        if (window != null) {
            WindowManager.LayoutParams wlp = window.getAttributes();
            wlp.gravity = Gravity.BOTTOM;
            wlp.windowAnimations = R.style.StartDialogAnimationT;
        }
    }

    /**
     * After this, show does nothing until a new instance is constructed, because context and
     * waitDialog are null. inflater is left as it is.
     */
    public static void reset() {
        dismissAll();
        settingsDialog = null;
        sqlDialog = null;
        noInetDialog = null;
        noVpnDialog = null;
        waitDialog = null;
        listener = null;
        context = null;
    }

    /**
     * 1 shows the Wi-Fi/mobile choice, 2 no internet, 3 no VPN, 4 the SQL/VPN prompt, 5 closes
     * everything, 6 the spinner and 7 the combined connection dialog. Any other value does
     * nothing.
     */
    public static void show(int i) {

        switch (i) {
            case 1:
                showSettingsAlertNet();
                break;
            case 2:
                showSettingsAlertNoInet();
                break;
            case 3:
                showSettingsAlertNoVpn();
                break;
            case 4:
                showSettingsAlertNoSql();
                break;
            case 5:
                dismissAll();
                break;
            case 6:
                showPleaseWait();
                break;
            case 7:
                showNetAll();
                break;
            default:
                break;
        }
    }

    /**
     * Null checks allow calling this before any dialog exists or after `reset`. The spinner is
     * included, unlike in `isAnyDialogShowing`.
     */
    public static void dismissAll() {

        if (settingsDialog != null && settingsDialog.isShowing()) {
            settingsDialog.dismiss();
        }

        if (sqlDialog != null && sqlDialog.isShowing()) {
            sqlDialog.dismiss();
        }

        if (noInetDialog != null && noInetDialog.isShowing()) {
            noInetDialog.dismiss();
        }

        if (noVpnDialog != null && noVpnDialog.isShowing()) {
            noVpnDialog.dismiss();
        }

        if (waitDialog != null && waitDialog.isShowing()) {
            waitDialog.dismiss();
        }

        if (allDialog != null && allDialog.isShowing()) {
            allDialog.dismiss();
        }

    }

    /**
     * Combined dialog with tappable Wi-Fi, mobile and VPN rows taken from an inflated layout, plus
     * exit and retry buttons.
     */
    private static void showNetAll() {

        AppLog.debug(LOG_TAG, "showNetAll");

        final AlertDialog.Builder alertDialogBuilder;

        // Skips the call if this dialog is already up or no context is set, so repeated calls
        // don't stack copies.
        if ((allDialog == null || !allDialog.isShowing()) && context != null) {
            // Closes every other dialog, including the spinner, before this one appears.
            dismissAll();

            alertDialogBuilder = new AlertDialog.Builder(context);
            alertDialogBuilder.setTitle(context.getResources().getString(R.string.netall_title));
            alertDialogBuilder.setCancelable(false);
            alertDialogBuilder.setMessage(context.getResources().getString(R.string.netall_text));
            View layout = inflater.inflate(R.layout.network_dilog, null);
            alertDialogBuilder.setView(layout);

            TextView textWifi = (TextView) layout.findViewById(R.id.connTextWifi);
            TextView textMobile = (TextView) layout.findViewById(R.id.connTextMobile);
            TextView textVpn = (TextView) layout.findViewById(R.id.connTextVpn);
            ImageView imgWifi = (ImageView) layout.findViewById(R.id.connWifi);
            ImageView imgMobile = (ImageView) layout.findViewById(R.id.connMobile);
            ImageView imgVpn = (ImageView) layout.findViewById(R.id.connVpn);

            // Each icon is tinted with the app's primary colour taken from the current context.
            imgWifi.setColorFilter(ContextCompat.getColor(context, R.color.colorPrimary));
            imgMobile.setColorFilter(ContextCompat.getColor(context, R.color.colorPrimary));
            imgVpn.setColorFilter(ContextCompat.getColor(context, R.color.colorPrimary));


            // Each text and its icon open the same screen. The handler reads `allDialog` at click
            // time, after the assignment below has run, and closes the dialog before leaving the
            // app.
            textWifi.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    allDialog.dismiss();
                    Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                    context.startActivity(intent);
                }
            });
            textMobile.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    allDialog.dismiss();
                    Intent intent = new Intent(Settings.ACTION_DATA_ROAMING_SETTINGS);
                    context.startActivity(intent);
                }
            });
            textVpn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    allDialog.dismiss();
                    // The VPN screen is opened through a plain action string with
                    // `FLAG_ACTIVITY_NEW_TASK`, unlike the Wi-Fi and mobile intents.
                    Intent intent = new Intent("android.net.vpn.SETTINGS");
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }
            });
            imgWifi.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    allDialog.dismiss();
                    Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                    context.startActivity(intent);
                }
            });
            imgMobile.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    allDialog.dismiss();
                    Intent intent = new Intent(Settings.ACTION_DATA_ROAMING_SETTINGS);
                    context.startActivity(intent);
                }
            });
            imgVpn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    allDialog.dismiss();
                    Intent intent = new Intent("android.net.vpn.SETTINGS");
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }
            });


            // Exit leaves the decision to the listener through `onCancel`. Retry goes to
            // `onRetry`.
            alertDialogBuilder.setNegativeButton("Դուրս գալ", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    listener.onCancel();
                }
            });

            alertDialogBuilder.setPositiveButton("SQL ՍԵՐՎԵՐԻ ԿԱՐԳԱՎՈՐՈՒՄՆԵՐ",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            listener.onRetry();
                        }

                    });
            allDialog = alertDialogBuilder.create();
            // The dialog's buttons can only be fetched once it is shown, so their text colour is
            // set in this show listener.
            allDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    Button bNegative = allDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                    bNegative.setTextColor(ContextCompat.getColor(context, R.color.colorPrimary));//set button text color
                    Button bPositive = allDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                    bPositive.setTextColor(ContextCompat.getColor(context, R.color.colorPrimary));//set button text color
                }
            });

            // Bottom gravity and an animation style are set on the window's attribute object
            // before `show`.
            Window window = allDialog.getWindow();
            if (window != null) {
                WindowManager.LayoutParams wlp = window.getAttributes();
                wlp.gravity = Gravity.BOTTOM;
                wlp.windowAnimations = R.style.StartDialogAnimationT;
            }

            allDialog.show();
        }
    }

    /**
     * Lets the user pick Wi-Fi settings (positive) or mobile data settings (negative), or exit
     * through the neutral button, which calls `onCancel`.
     */
    private static void showSettingsAlertNet() {

        AppLog.debug(LOG_TAG, "showSettingsAlertNET");

        final AlertDialog.Builder alertDialogBuilder;
        // Same guard as the other dialogs: nothing happens if it is already showing or there is no
        // context.
        if ((settingsDialog == null || !settingsDialog.isShowing()) && context != null) {
            dismissAll();
            alertDialogBuilder = new AlertDialog.Builder(context);
            alertDialogBuilder.setTitle(context.getResources().getString(R.string.inet_title));
            alertDialogBuilder.setCancelable(false);
            alertDialogBuilder.setMessage(context.getResources().getString(R.string.inet_text));

            alertDialogBuilder.setPositiveButton(context.getResources().getString(R.string.inet_wifi), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The settings screen is started before `cancel`, so the dialog closes as the
                    // user leaves for the system screen.
                    Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                    context.startActivity(intent);
                    dialog.cancel();
                }
            });

            alertDialogBuilder.setNegativeButton(context.getResources().getString(R.string.inet_mobile), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(Settings.ACTION_DATA_ROAMING_SETTINGS);
                    context.startActivity(intent);
                    dialog.cancel();
                }
            });

            alertDialogBuilder.setNeutralButton("Դուրս գալ", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    listener.onCancel();
                }
            });
            settingsDialog = alertDialogBuilder.create();
            // Right-aligns the text inside all three buttons, which can only be reached after
            // showing.
            settingsDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    Button bPositive = settingsDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                    Button bNegative = settingsDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                    Button bNetral = settingsDialog.getButton(DialogInterface.BUTTON_NEUTRAL);

                    bPositive.setGravity(Gravity.END);
                    bNegative.setGravity(Gravity.END);
                    bNetral.setGravity(Gravity.END);
                }
            });

            Window window = settingsDialog.getWindow();
            if (window != null) {
                WindowManager.LayoutParams wlp = window.getAttributes();

                wlp.gravity = Gravity.BOTTOM;
                // This dialog and the three below use `StartDialogAnimation`, while the combined
                // dialog and the spinner use `StartDialogAnimationT`.
                wlp.windowAnimations = R.style.StartDialogAnimation;
            }

            settingsDialog.show();
        }
    }

    /**
     * Single-button notice for when a connection exists but has no internet. Acknowledging it ends
     * in `onCancel`.
     */
    private static void showSettingsAlertNoInet() {

        AppLog.debug(LOG_TAG, "showSettingsAlertNoInet");

        final AlertDialog.Builder alertDialogBuilder;
        if ((noInetDialog == null || !noInetDialog.isShowing()) && context != null) {
            dismissAll();
            alertDialogBuilder = new AlertDialog.Builder(context);
            alertDialogBuilder.setTitle("Կապի սխալ");
            alertDialogBuilder.setCancelable(false);
            alertDialogBuilder.setMessage("Կապի միջոցները միացված են բայց ինտերնետ կապը բացակայում է։ Մի փոքր սպասեք և փորձեք նորից։ Շարունակվելու դեպքում դիմել ադմինիստրատորին։");

            alertDialogBuilder.setPositiveButton("Լավ", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The stored dialog is closed explicitly before the listener is told, so the
                    // listener's reaction runs with no dialog on screen.
                    noInetDialog.dismiss();
                    listener.onCancel();
                }
            });

            noInetDialog = alertDialogBuilder.create();

            Window window = noInetDialog.getWindow();
            if (window != null) {
                WindowManager.LayoutParams wlp = window.getAttributes();
                wlp.gravity = Gravity.BOTTOM;
                wlp.windowAnimations = R.style.StartDialogAnimation;
            }

            noInetDialog.show();
        }
    }

    /**
     * Single-button notice for a failed VPN connection. Like the no-internet notice, it dismisses
     * and then calls `onCancel`.
     */
    private static void showSettingsAlertNoVpn() {

        AppLog.debug(LOG_TAG, "showSettingsAlertNoVPN");

        final AlertDialog.Builder alertDialogBuilder;
        if ((noVpnDialog == null || !noVpnDialog.isShowing()) && context != null) {
            dismissAll();
            alertDialogBuilder = new AlertDialog.Builder(context);
            alertDialogBuilder.setTitle("Կապի սխալ");
            alertDialogBuilder.setCancelable(false);
            alertDialogBuilder.setMessage("Կապը VPN սերվերի հետ չի հաստատվել, դիմել ադմինիստրատորին։");

            alertDialogBuilder.setPositiveButton("Լավ", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    noVpnDialog.dismiss();
                    listener.onCancel();
                }
            });

            noVpnDialog = alertDialogBuilder.create();

            Window window = noVpnDialog.getWindow();
            if (window != null) {
                WindowManager.LayoutParams wlp = window.getAttributes();
                wlp.gravity = Gravity.BOTTOM;
                wlp.windowAnimations = R.style.StartDialogAnimation;
            }

            noVpnDialog.show();
        }
    }

    /**
     * Asks whether to open the VPN settings. Positive opens that screen and does not notify the
     * listener; negative calls `onCancel`.
     */
    private static void showSettingsAlertNoSql() {

        AppLog.debug(LOG_TAG, "showSettingsAlertNoSQL");

        final AlertDialog.Builder alertDialogBuilder;
        if ((sqlDialog == null || !sqlDialog.isShowing()) && context != null) {
            dismissAll();
            alertDialogBuilder = new AlertDialog.Builder(context);
            alertDialogBuilder.setTitle(context.getResources().getString(R.string.inet_sql_title));
            alertDialogBuilder.setCancelable(false);
            alertDialogBuilder.setMessage(context.getResources().getString(R.string.inet_sql_text));

            alertDialogBuilder.setPositiveButton(context.getResources().getString(R.string.inet_sql_button), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The same VPN intent as the combined dialog, started with
                    // `FLAG_ACTIVITY_NEW_TASK`.
                    Intent intent = new Intent("android.net.vpn.SETTINGS");
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }
            });

            alertDialogBuilder.setNegativeButton("Ոչ", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    listener.onCancel();
                }
            });

            sqlDialog = alertDialogBuilder.create();

            Window window = sqlDialog.getWindow();
            if (window != null) {
                WindowManager.LayoutParams wlp = window.getAttributes();
                wlp.gravity = Gravity.BOTTOM;
                wlp.windowAnimations = R.style.StartDialogAnimation;
            }

            sqlDialog.show();
        }
    }

    /**
     * The spinner never covers an error dialog: it is shown only when none of the five error
     * dialogs is visible and an instance is set.
     */
    private static void showPleaseWait() {

        AppLog.debug(LOG_TAG, "show PleaseWait");

        // After `reset`, `waitDialog` and `context` are null, so this branch is skipped until a
        // new instance is constructed.
        if (!isAnyDialogShowing() && context != null && waitDialog != null) {
            waitDialog.show();
        } else {
            AppLog.debug(LOG_TAG, "checkShowingDialog is true");
        }
    }

    /**
     * Checks the five error dialogs but not the spinner, so showing the spinner twice is not
     * blocked here.
     */
    private static boolean isAnyDialogShowing() {
        return (settingsDialog != null && settingsDialog.isShowing()) ||
                (sqlDialog != null && sqlDialog.isShowing()) ||
                (noInetDialog != null && noInetDialog.isShowing()) ||
                (allDialog != null && allDialog.isShowing()) ||
                (noVpnDialog != null && noVpnDialog.isShowing());
    }


    public interface NetDialogListener {
        void onRetry();

        void onCancel();
    }

}
