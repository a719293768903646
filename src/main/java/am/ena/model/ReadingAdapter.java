/*
 * Binds Reading objects to rows of label, EditText and photo, and routes taps and edits back to
 * the hosting activity. The context passed in must implement OnSubmitListener, and for scans and
 * shared-element previews it must be a MeterActivity, since it is cast to both. Each row's
 * position goes into the tags of its field and photo at bind time, and the listeners created once
 * per inflated row read that tag, so they act on whichever Reading the recycled row now shows.
 * Edit type 10002 gets a decimal or length filter plus a watcher that adds and removes the decimal
 * point, and other types get a seven-character limit.
 */
package am.ena.model;

import am.ena.smartmeter.MainCamera;
import am.ena.smartmeter.MeterActivity;
import am.ena.smartmeter.PreviewActivity;
import am.ena.smartmeter.R;
import am.ena.utils.AppLog;
import am.ena.utils.ContinuousCaptureActivity;

import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.integration.android.IntentIntegrator;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.regex.Pattern;

public class ReadingAdapter extends ArrayAdapter<Reading> {

    private final String tag = this.getClass().getSimpleName();
    private final ArrayList<Reading> readings = new ArrayList<>();
    private final Context context;
    private final OnSubmitListener listener;
    private final int actionType;
    /**
     * viewOnly and onlyPics apply to every row and never change, so disabling a field never has to
     * be undone on a recycled row.
     */
    private final boolean viewOnly;
    private final boolean onlyPics;
    /**
     * The row whose photo last started a scan, kept so that row can be found again after the scan.
     */
    private int selectedPosition;

    public ReadingAdapter(Context context, ArrayList<Reading> readings, int actionType, boolean viewOnly, boolean onlyPics) {
        super(context, 0, readings);
        this.readings.addAll(readings);
        this.context = context;
        // A context that doesn't implement OnSubmitListener makes this cast throw
        // ClassCastException.
        this.listener = (OnSubmitListener) context;
        this.actionType = actionType;
        this.viewOnly = viewOnly;
        this.onlyPics = onlyPics;
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    /**
     * Replaces the contents but neither notifies the list nor changes ArrayAdapter's count, which
     * comes from the list given to the constructor. Callers must keep the sizes in step and call
     * notifyDataSetChanged.
     */
    public void setReadings(ArrayList<Reading> readings) {
        this.readings.clear();
        this.readings.addAll(readings);
    }

    /**
     * Returns the live list, whose Reading objects receive typed values when a field loses focus.
     */
    public ArrayList<Reading> getReadings() {
        return readings;
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        ViewHolder v;
        AppLog.verbose(tag, String.valueOf(position));
        // Read before the row is set up so the bind below can use its limits. A position beyond
        // readings throws here.
        final Reading reading = readings.get(position);

        if (convertView == null) {
            LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = vi.inflate(R.layout.activity_meter_child, null);

            v = new ViewHolder();
            v.nameLabel = (TextView) convertView.findViewById(R.id.textView);
            convertView.setTag(v);

            v.valueField = (EditText) convertView.findViewById(R.id.editText);
            v.photo = (ImageView) convertView.findViewById(R.id.imageView);
            final ViewHolder created = v;
            // Attached once per inflated row. The row is found from the photo's tag at click time,
            // not from anything captured here.
            v.photo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // In view mode, the photo opens a preview. Otherwise action type 1 starts a QR
                    // scan and 2 opens the camera for this row. Any other type does nothing.
                    if (viewOnly) {
                        // The row's image must be non-null here. It is sent as a JPEG at quality
                        // 50 in the byteArray extra.
                        Bitmap bm = readings.get((Integer) v.getTag()).getImage();
                        ByteArrayOutputStream bos = new ByteArrayOutputStream();
                        bm.compress(Bitmap.CompressFormat.JPEG, 50, bos);

                        Intent intent = new Intent(context, PreviewActivity.class);
                        byte[] byteArray = bos.toByteArray();
                        intent.putExtra("byteArray", byteArray);

                        // On Lollipop and later, the photo is shared with the preview under the
                        // transition name preview. Older versions start the preview without the
                        // animation.
                        Pair<View, String> pair1 = new Pair<View, String>(created.photo, "preview");
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                            context.startActivity(intent);
                        } else {
                            ActivityOptions options = ActivityOptions
                                    .makeSceneTransitionAnimation((MeterActivity) context, pair1);
                            context.startActivity(intent, options.toBundle());
                        }

                    } else {
                        Integer pos = (Integer) v.getTag();
                        if (actionType == 1) {
                            startScan(pos);
                        } else if (actionType == 2) {
                            Intent intent = new Intent(getContext(), MainCamera.class);
                            // The camera screen receives the row position in the position extra.
                            intent.putExtra("position", pos);
                            context.startActivity(intent);
                        }
                    }
                }
            });

            v.valueField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean hasFocus) {
                    Integer position = (Integer) view.getTag();
                    // Saving on focus loss is what keeps typed text in the Reading. Otherwise the
                    // next bind's setText would show the old value again on a recycled row.
                    if (!hasFocus) {
                        // Если не в фокусе...
                        Reading reading = readings.get(position);
                        reading.setValue(((EditText) view).getText().toString());
                    }
                }
            });

            convertView.setTag(v);
        } else {
            v = (ViewHolder) convertView.getTag();
        }

        final int maxLength = reading.getMaxLength();
        final int decimals = reading.getDecimals();
        final int editType = reading.getEditType();
        AppLog.error(tag, "EditType = "+editType);

        // Filters and the watcher are reset first because a recycled row may still carry the
        // previous row's.
        v.valueField.setFilters(new InputFilter[]{});
        // The watcher is removed before setText below, so loading a stored value never adds or
        // removes a point.
        v.valueField.removeTextChangedListener(v.watcher);
        v.watcher = null;

        // With decimals, the filter allows maxLength integer digits plus decimals fraction digits.
        // For example, maxLength 5 and decimals 2 give DecimalInputFilter(7, 2), which accepts up
        // to 12345.67. Without decimals, only the length is limited.
        if (editType == 10002) {
            AppLog.error(tag, "Filter found");
            if (decimals > 0) {
                v.valueField.setFilters(new InputFilter[]{new DecimalInputFilter(maxLength + decimals, decimals)});
            } else {
                v.valueField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
            }
        } else {
            // Every other edit type is limited to seven characters.
            v.valueField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(7)});
        }


        v.nameLabel.setText(reading.getLabel());
        // The filters set above also apply to this stored value.
        v.valueField.setText(reading.getValue());
        v.photo.setImageBitmap(reading.getImage());

        // The listeners read these tags to find their row, so the tags must be refreshed on every
        // bind.
        v.photo.setTag(position);
        v.valueField.setTag(position);

        final ViewHolder rowHolder = v;
        // Returning false keeps the keyboard's default handling of the action after onSubmit is
        // called with this row's position.
        v.valueField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    AppLog.error(tag, "  =" + v.getText());
                    listener.onSubmit((Integer) rowHolder.valueField.getTag());
                }
                return false;
            }
        });

        if (editType == 10002) {
            v.watcher = new TextWatcher() {
                // Set just before the watcher changes the text itself, so the nested onTextChanged
                // caused by that setText returns without acting.
                boolean ignoreChange = false;

                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    // When the text is maxLength digits plus a trailing point and the change
                    // inserts nothing, the point and the digit before it are both removed. For
                    // example, with maxLength 5, a backspace on "12345." gives "1234".
                    if (rowHolder.valueField.getText().length() == maxLength + 1 && i2 == 0 && rowHolder.valueField.getText().toString().substring(
                            rowHolder.valueField.getText().length() - 1, rowHolder.valueField.getText().length()).
                            equals(".")) {
                        AppLog.error(tag, "beforeTextChanged");
                        ignoreChange = true;
                        rowHolder.valueField.setText(rowHolder.valueField.getText().toString().substring(0, rowHolder.valueField.getText().length() - 2));
                        rowHolder.valueField.setSelection(rowHolder.valueField.getText().length());
                    }
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    if (ignoreChange) {
                        ignoreChange = false;
                        return;
                    }

                    // When typing brings the text to exactly maxLength characters with no point
                    // yet, a point is appended and the cursor moves to the end. For example, with
                    // maxLength 5, typing 5 after "1234" gives "12345.".
                    if (rowHolder.valueField.getText().length() == maxLength && i1 == 0 && !rowHolder.valueField.getText().toString().contains(".")) {
                        AppLog.error(tag, "onTextChanged");
                        ignoreChange = true;

                        rowHolder.valueField.setText(rowHolder.valueField.getText().toString() + '.');
                        rowHolder.valueField.setSelection(rowHolder.valueField.getText().length());
                    }
                }

                @Override
                public void afterTextChanged(Editable editable) {

                }
            };
            // Kept in the holder so the next bind can remove it before adding its own.
            v.valueField.addTextChangedListener(v.watcher);
        }

        // Either flag makes the field display-only. In view mode, the photo tap still opens the
        // preview.
        if (viewOnly || onlyPics) disableEditing(v.valueField);

        return convertView;
    }

    /**
     * Starts a code scan from MeterActivity through IntentIntegrator, with every barcode format,
     * camera 0, the ContinuousCaptureActivity screen, locked orientation, a beep and a saved
     * barcode image. The result comes back to that activity.
     */
    private void startScan(int pos) {
        selectedPosition = pos;
        IntentIntegrator integrator = new IntentIntegrator(((MeterActivity) context));
        integrator.setDesiredBarcodeFormats(IntentIntegrator.ALL_CODE_TYPES);
        integrator.setPrompt("Scan a QR code");
        integrator.setCameraId(0);
        integrator.setCaptureActivity(ContinuousCaptureActivity.class);
        integrator.setOrientationLocked(true);
        integrator.setBeepEnabled(true);
        integrator.setBarcodeImageEnabled(true);
        integrator.initiateScan();
    }

    /**
     * Without focus, the focus listener never saves a value for this row. With no key listener and
     * a transparent background, the field reads as plain text.
     */
    private void disableEditing(EditText editText) {
        editText.setFocusable(false);
        editText.setEnabled(false);
        editText.setCursorVisible(false);
        editText.setKeyListener(null);
        editText.setBackgroundColor(Color.TRANSPARENT);
    }

    /**
     * Accepts an optional leading minus, up to digits - decimals integer digits, and optionally a
     * point followed by up to decimals digits. With digits 7 and decimals 2, "-123.45" and
     * "12345." pass, while "123456" and "1.234" fail.
     */
    private class DecimalInputFilter implements InputFilter {

        private final Pattern pattern;

        DecimalInputFilter(int digits, int decimals) {
            pattern = Pattern.compile("^\\-?(\\d{0," + (digits - decimals) + "}|\\d{0," + (digits - decimals)
                    + "}\\.\\d{0," + decimals + "})$");
        }

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

            // Deletions have an empty source and are always allowed. Any other edit is checked
            // against the whole text it would produce: returning an empty string drops the
            // inserted text, and returning null keeps it.
            if (end > start) {
                String destTxt = dest.toString();
                String resultingTxt = destTxt.substring(0, dstart) + source.subSequence(start, end) + destTxt.substring(dend);
                if (!resultingTxt.matches(pattern.toString())) {
                    return "";
                }
            }
            return null;
        }
    }

    private class ViewHolder {
        TextView nameLabel;
        EditText valueField;
        ImageView photo;
        TextWatcher watcher;
    }

    /**
     * Implemented by the hosting activity, and called with the row position when the keyboard's
     * next action fires in that row.
     */
    public interface OnSubmitListener {
        void onSubmit(int position);
    }

}
