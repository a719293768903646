/*
 * Shows the app's confirmation and choice dialogs over an Activity and hands each choice back
 * through DialogCallback, which that same Activity implements. The constructor fills static fields
 * that every static method reads, so an instance must be built before showDialog is called, and a
 * later construction sends all dialogs to the newer Activity. showDialog picks a dialog by numeric
 * id, and the negative button of the missing-record dialog chains into the meter-type dialog. Each
 * dialog centres its window and is shown only while the Activity is not finishing. Choices made
 * inside the custom views dismiss the dialog before calling back.
 */
package am.ena.dialog;

import am.ena.smartmeter.R;
import am.ena.utils.AppLog;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class DialogHelper {

    private static final String TAG = "ShowDialog";
    /**
     * These three fields are static and shared by every dialog method; each constructor call
     * overwrites them, so dialogs always use the most recently built helper's Activity and
     * inflater.
     */
    private static LayoutInflater inflater;
    private static DialogHelper.DialogCallback callback;
    private static Context context;

    /**
     * The context is cast to DialogCallback here, so a context that does not implement it throws
     * ClassCastException at construction; the show methods also cast it to Activity, so it must be
     * an Activity as well.
     */
    public DialogHelper(Context context, LayoutInflater inflater) {
        DialogHelper.context = context;
        DialogHelper.inflater = inflater;
        callback = (DialogHelper.DialogCallback) context;
    }

    /**
     * Builds a spinner whose list starts with a blank entry followed by one numbered entry per
     * report, so spinner position N stands for report N. For example, count 3 gives four entries
     * at positions 0 to 3, and picking the second report calls back with 2. With count 0 only the
     * blank entry exists.
     */
    private static void showReportCountDialog(int count) {
        AppLog.error(TAG, "Ընտրել առկա հաշվետվությունների ցանկից դիտելու համար");
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setIcon(R.mipmap.ic_launcher);
        builder.setTitle("Ընտ․ հաշվետվությունը");
        View view = inflater.inflate(R.layout.report_type_select, null);
        builder.setView(view);
        Spinner spinner = view.findViewById(R.id.spinner);
        List<String> list = new ArrayList<>();
        // The blank entry takes position 0, which is where the spinner's automatic first selection
        // lands.
        list.add("");
        for (int i = 0; i != count; i++) {
            list.add("Հաշվետ․ - " + (i + 1));
        }

        ArrayAdapter spinnerAdapter = new ArrayAdapter(context,
                android.R.layout.simple_spinner_dropdown_item, list) {
            // Styles only the closed spinner face: white, bold, single-line text cut with an
            // ellipsis at the end, at size 25 in scaled pixels; the open list uses the layout set
            // below instead.
            public View getView(int position, View convertView,
                                ViewGroup parent) {
                View v = super.getView(position, convertView, parent);
                // The cast relies on the platform dropdown item layout having a text view as its
                // root.
                TextView tv = (TextView) v;
                tv.setTextColor(ContextCompat.getColor(context, R.color.white));
                tv.setTypeface(tv.getTypeface(), Typeface.BOLD);
                tv.setSingleLine();
                tv.setEllipsize(TextUtils.TruncateAt.END);
                tv.setTextSize(25);
                return v;
            }
        };

        spinnerAdapter.setDropDownViewResource(R.layout.spinner_item);
        spinner.setAdapter(spinnerAdapter);
        builder.setPositiveButton("Չեղարկել", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }

        });
        // The dialog is created before the selection listener is attached so that the listener can
        // close it.
        AlertDialog dialog = builder.create();

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            // the first call is the automatic selection made when the adapter is set
            int selectionCount = 0;

            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                if (selectionCount >= 1) {
                    // Dismisses before calling back and passes the raw spinner position, so the
                    // callback receives 1 for the first numbered report.
                    dialog.dismiss();
                    callback.onReportCountSelected(position);
                }
                selectionCount++;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface arg0) {

            }
        });

        // getWindow can return null, hence the guard before centring.
        Window wd = dialog.getWindow();
        if (wd != null) {
            wd.setGravity(Gravity.CENTER);
        }
        // Showing a dialog over a finishing Activity can fail for lack of a valid window, so the
        // dialog is skipped in that case.
        if (!((Activity) context).isFinishing()) {
            dialog.show();
        }
    }

    /**
     * Dispatches by id: 1 asks about a missing record named by text, 2 offers the task choice for
     * code text and task id, 3 parses text as the report count, 4 asks whether to clear the work.
     * The id argument is used only by case 2, and any other dialogId shows nothing.
     */
    public static void showDialog(int dialogId, String text, int id) {
        switch (dialogId) {
            case 1:
                showFileConfirmDialog(text);
                break;
            case 2:
                showTaskTypeDialog(text, id);
                break;
            case 3:
                // Integer.valueOf throws NumberFormatException when text is null or not a decimal
                // integer.
                showReportCountDialog(Integer.valueOf(text));
                break;
            case 4:
                showClearConfirmDialog();
                break;
        }
    }

    /**
     * Asks whether to create a record for the given number; the positive button only dismisses,
     * while the negative button opens the meter-type dialog after the standard AlertDialog button
     * handling has closed this one.
     */
    private static void showFileConfirmDialog(String text) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setIcon(R.mipmap.ic_launcher);
        builder.setTitle("Ուշադրություն");
        builder.setMessage(String.format("Այս \"%s\" համարով գրառում բացակայում է։ Ցանկանու՞մ եք ստեղծել նոր բաժանորդի գրառում։", text));
        builder.setPositiveButton("Ոչ", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }

        });
        builder.setNegativeButton("Այո", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                showMeterTypeDialog();
            }

        });

        AlertDialog dialog = builder.create();

        Window wd = dialog.getWindow();
        if (wd != null) {
            wd.setGravity(Gravity.CENTER);
        }
        if (!((Activity) context).isFinishing()) {
            dialog.show();
        }
    }

    /**
     * Offers two actions in a custom layout; the positive button only closes the dialog and
     * reports nothing.
     */
    private static void showTaskTypeDialog(final String code, final int taskId) {
        AppLog.error(TAG, "Առկա հաշվետվությունը դիտել կամ ավելացնել նորը");
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setIcon(R.mipmap.ic_launcher);
        builder.setTitle("Ընտ․ Գործողությունը");
        View view = inflater.inflate(R.layout.task_type_select, null);
        builder.setView(view);
        LinearLayout type1 = view.findViewById(R.id.meterlayout1);
        LinearLayout type2 = view.findViewById(R.id.meterlayout2);

        builder.setPositiveButton("Չեղարկել", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog dialog = builder.create();

        // Each choice dismisses first, then passes 1 or 2 together with the code and task id given
        // to this method, unchanged.
        type1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                callback.onTaskSelected(1, code, taskId);
            }

        });

        type2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                callback.onTaskSelected(2, code, taskId);
            }

        });
        Window wd = dialog.getWindow();
        if (wd != null) {
            wd.setGravity(Gravity.CENTER);
        }

        AppLog.error(TAG, "showDialogTask");
        if (!((Activity) context).isFinishing()) {
            dialog.show();
        }
    }

    /**
     * Only the negative button reaches onClearConfirmed; the positive one just dismisses.
     */
    private static void showClearConfirmDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setIcon(R.mipmap.ic_launcher);
        builder.setTitle("Ուշադրություն");
        builder.setMessage("Դուք ցանկանում ե՞ք հեռացնել կատարված աշխատանքը։");
        builder.setPositiveButton("Ոչ", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }

        });
        builder.setNegativeButton("Այո", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                callback.onClearConfirmed();
            }

        });
        AlertDialog dialog = builder.create();
        Window wd = dialog.getWindow();
        if (wd != null) {
            wd.setGravity(Gravity.CENTER);
        }
        if (!((Activity) context).isFinishing()) {
            dialog.show();
        }
    }

    /**
     * Lets the user pick one of three meter layouts and set a switch; the first, second and third
     * layouts report 1, 4 and 8 respectively, each paired with the switch state.
     */
    private static void showMeterTypeDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setIcon(R.mipmap.ic_launcher);
        builder.setTitle("Ընտ․ Հաշվիչի տեսակը");
        View view = inflater.inflate(R.layout.meter_type_select, null);
        builder.setView(view);
        LinearLayout meterlayout1 = view.findViewById(R.id.meterlayout1);
        LinearLayout meterlayout2 = view.findViewById(R.id.meterlayout2);
        LinearLayout meterlayout3 = view.findViewById(R.id.meterlayout3);
        // The switch is read when a layout is tapped, so toggling it before choosing is what
        // counts.
        final SwitchCompat relay = view.findViewById(R.id.switch1);
        builder.setPositiveButton("Չեղարկել", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }

        });
        AlertDialog dialog = builder.create();

        meterlayout1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                callback.onMeterSelected(1, relay.isChecked());
            }

        });

        meterlayout2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                callback.onMeterSelected(4, relay.isChecked());
            }

        });

        meterlayout3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                callback.onMeterSelected(8, relay.isChecked());
            }

        });

        Window wd = dialog.getWindow();
        if (wd != null) {
            wd.setGravity(Gravity.CENTER);
        }
        if (!((Activity) context).isFinishing()) {
            dialog.show();
        }
    }

    /**
     * Implemented by the Activity passed to the constructor. onTaskSelected receives the task type
     * 1 or 2, the code text and, as its last argument, the task id. onMeterSelected
     * receives 1, 4 or 8.
     */
    public interface DialogCallback {

        void onMeterSelected(int type, boolean checked);

        void onTaskSelected(int choice, String code, int taskId);

        /**
         * Receives the spinner position, where 1 is the first numbered report.
         */
        void onReportCountSelected(int report);

        void onClearConfirmed();
    }

}
