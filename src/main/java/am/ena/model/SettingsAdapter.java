/*
 * Shows setting rows built from parallel arrays of titles, subtitles, switch states and switch
 * visibility, and writes switch changes straight to MyApp.settings. The row count is the length of
 * subtitles, so the other three arrays must be at least that long. Turning the background sync
 * switch on or off also starts or stops the SyncControl service.
 */
package am.ena.model;

import am.ena.smartmeter.MyApp;
import am.ena.smartmeter.R;
import am.ena.smartmeter.SyncControl;
import am.ena.utils.AppLog;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.TextView;

public class SettingsAdapter extends BaseAdapter {

    private final String tag = this.getClass().getSimpleName();
    private final Context context;
    private final String[] titles;
    private final String[] subtitles;
    private final boolean[] states;
    private final boolean[] visibility;

    public SettingsAdapter(Context context, String[] titles, String[] subtitles, boolean[] states, boolean[] visibility) {
        this.context = context;
        this.titles = titles;
        this.subtitles = subtitles;
        this.states = states;
        this.visibility = visibility;
    }

    @Override
    public int getCount() {
        return subtitles.length;
    }

    /**
     * Rows have no item objects or ids, so getItem always returns null and getItemId always
     * returns 0.
     */
    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        SettingsViewHolder v;

        if (convertView == null) {
            LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = vi.inflate(R.layout.activity_settings_child, null);

            v = new SettingsViewHolder();
            v.titleView = (TextView) convertView.findViewById(R.id.titleSettings);
            v.subtitleView = (TextView) convertView.findViewById(R.id.textSettings);
            v.switchView = (SwitchCompat) convertView.findViewById(R.id.switch1);
            convertView.setTag(v);
        } else {
            v = (SettingsViewHolder) convertView.getTag();
        }

        v.subtitleView.setText(subtitles[position]);
        v.titleView.setText(titles[position]);

        // A hidden switch is INVISIBLE rather than GONE, so the row keeps its layout.
        if (visibility[position]) {
            v.switchView.setVisibility(View.VISIBLE);

            // The old listener is removed first so that setting a recycled switch's state doesn't
            // fire it and change the setting of the row it last showed.
            v.switchView.setOnCheckedChangeListener(null);
            v.switchView.setChecked(states[position]);
        } else {
            v.switchView.setVisibility(View.INVISIBLE);
        }

        // A new listener that captures this position replaces the one from the row's previous use,
        // and it is attached on every bind, even when the switch is hidden.
        v.switchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppLog.error(tag, "onCheckedChanged");
                // Position 0 is error reporting and position 1 is background sending. Other
                // positions change no setting.
                switch (position) {
                    case 0:
                        MyApp.settings.setErrorReport(isChecked);
                        break;
                    case 1:
                        MyApp.settings.setBackground(isChecked); // Автосинхронизация
                        // The setting is saved before the service is started or stopped.
                        if (isChecked)
                            context.startService(new Intent(context, SyncControl.class));
                        else
                            context.stopService(new Intent(context, SyncControl.class));
                        break;
                }
            }
        });

        return convertView;
    }

    private class SettingsViewHolder {
        TextView titleView;
        TextView subtitleView;
        SwitchCompat switchView;
    }

}
