/*
 * Shows one of five modal error dialogs chosen by an integer code, with a tinted error icon and a
 * single button. Constructing an instance fills the static context, listener and icon that the
 * static methods read, so `showError` works only after a constructor call. `showError` picks a
 * private method that tints the shared icon and passes the code to `showDialog`. The button only
 * dismisses for a wrong password and calls back `RetryListener.onErrorRetry` for the other four
 * codes.
 */
package am.ena.dialog;

import am.ena.smartmeter.R;
import am.ena.utils.AppLog;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

public class ErrorDialog {

    /**
     * Codes accepted by `showError`; the same value is passed on to `showDialog` to decide what
     * its button does.
     */
    public static final int WRONG_PASSWORD = 1;
    public static final int MISSING_DEVICE = 2;
    public static final int BLOCKED_USER = 3;
    public static final int BLOCKED_DEVICE = 4;
    public static final int CONNECTION_FAIL = 5;

    private static final String LOG_TAG = "ShowErrors";
    /**
     * Static state, overwritten by every new instance, so all calls use the context and listener
     * of the latest constructor call.
     */
    private static Context context;
    private static Drawable icon;
    private static RetryListener listener;

    public ErrorDialog(Context ctx) {
        context = ctx;
        // The context must also implement `RetryListener`, or this cast throws
        // `ClassCastException`.
        listener = (RetryListener) ctx;
        icon = ContextCompat.getDrawable(ctx, R.drawable.ic_error_outline);
        icon.setColorFilter(Color.RED, PorterDuff.Mode.MULTIPLY);
    }

    /**
     * Needs a prior constructor call: until then context and icon are null, and building or
     * tinting the dialog fails.
     */
    public static void showError(int errorCode) {
        // Any other code shows nothing.
        switch (errorCode) {
            case WRONG_PASSWORD:
                showWrongPassword();
                break;
            case MISSING_DEVICE:
                showMissingDevice();
                break;
            case BLOCKED_USER:
                showBlockedUser();
                break;
            case BLOCKED_DEVICE:
                showBlockedDevice();
                break;
            case CONNECTION_FAIL:
                showConnectionFail();
                break;
        }
    }

    /**
     * Builds a dialog with one positive button. `type` is captured by the click handler, which
     * uses it to decide between dismissing and retrying.
     */
    private static void showDialog(final int type, String title, String message, Drawable icon) {

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);

        alertDialogBuilder.setTitle(title);

        alertDialogBuilder
                .setMessage(message)
                .setPositiveButton("Լավ",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Only a wrong password is a local mistake the user can fix by
                                // typing again; every other code hands control to the listener to
                                // retry.
                                if (type == WRONG_PASSWORD) {
                                    dialog.dismiss();
                                } else if (type == BLOCKED_DEVICE || type == BLOCKED_USER || type == MISSING_DEVICE ||
                                        type == CONNECTION_FAIL) {
                                    listener.onErrorRetry();
                                }
                            }
                        });
        AlertDialog alertDialog = alertDialogBuilder.create();
        Window window = alertDialog.getWindow();
        if (window != null) {
            WindowManager.LayoutParams wlp = window.getAttributes();
            // The height is a raw pixel count written into the window's attribute object, together
            // with bottom gravity and the enter/exit animation style.
            wlp.height = 800;
            wlp.gravity = Gravity.BOTTOM;
            wlp.windowAnimations = R.style.StartDialogAnimationT;
        }
        alertDialog.setIcon(icon);
        alertDialog.show();
    }

    private static void showWrongPassword() {

        AppLog.debug(LOG_TAG, "wrongPassword");
        // The one shared Drawable is retinted before each dialog, red for wrong password and
        // connection failure and yellow for the rest, so every call sets its own colour.
        icon.setColorFilter(Color.RED, PorterDuff.Mode.MULTIPLY);

        showDialog(WRONG_PASSWORD, "Սխալ",
                "Գախտնաբառը սխալ է։",
                icon);
    }

    private static void showMissingDevice() {

        AppLog.debug(LOG_TAG, "missingDevice");
        icon.setColorFilter(Color.YELLOW, PorterDuff.Mode.MULTIPLY);

        showDialog(MISSING_DEVICE, "Զգուշացում",
                "Այս սարքը համակարգում գրանցված չէ։",
                icon);
    }

    private static void showConnectionFail() {

        AppLog.debug(LOG_TAG, "connectionFail");
        icon.setColorFilter(Color.RED, PorterDuff.Mode.MULTIPLY);

        showDialog(CONNECTION_FAIL, "Սխալ",
                "SQL սերվերի հետ կապի հաստատման սխալ։",
                icon);
    }

    private static void showBlockedUser() {

        AppLog.debug(LOG_TAG, "blockedUser");
        icon.setColorFilter(Color.YELLOW, PorterDuff.Mode.MULTIPLY);

        showDialog(BLOCKED_USER, "Զգուշացում",
                "Այս օգտատերը արգելափակված է։ \nԱնհրաժեշտության դեպքում զանգահարել ադմինիստրատորին",
                icon);
    }

    private static void showBlockedDevice() {

        AppLog.debug(LOG_TAG, "blockedDevice");
        icon.setColorFilter(Color.YELLOW, PorterDuff.Mode.MULTIPLY);

        showDialog(BLOCKED_DEVICE, "Զգուշացում",
                "Այս սարքը արգելափակված է։ \nԱնհրաժեշտության դեպքում զանգահարել ադմինիստրատորին",
                icon);
    }

    public interface RetryListener {
        void onErrorRetry();
    }

}
