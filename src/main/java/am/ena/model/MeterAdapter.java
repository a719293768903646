/*
 * Shows Meter objects as list rows with name, ident id, address, serial, a 1-based number, a
 * status colour and a task icon. The adapter keeps its own list, filled by the constructor and
 * replaced by setItems, and getCount and getView read only that list. Rows are recycled through a
 * view holder kept in the row's tag, so each bind must reset any visual state a previous row may
 * have left, such as the layerRoot background that ListTouchListener changes on touch.
 */
package am.ena.model;

import am.ena.smartmeter.R;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class MeterAdapter extends ArrayAdapter<Meter> {

    private final String tag = this.getClass().getSimpleName();
    /**
     * Holds references to the caller's Meter objects. Later changes to the caller's list don't
     * show until setItems is called, but changes to a Meter itself do.
     */
    private final ArrayList<Meter> items = new ArrayList<>();
    private final Context context;

    public MeterAdapter(Context context, ArrayList<Meter> items) {
        // ArrayAdapter also receives the caller's list, but getCount is overridden, so the row
        // count follows items.
        super(context, 0, items);
        this.items.addAll(items);
        this.context = context;
    }

    /**
     * Throws IndexOutOfBoundsException for a position outside 0 to size - 1.
     */
    public Meter getItemAt(int position) {
        return items.get(position);
    }

    public String getTagName() {
        return tag;
    }

    /**
     * The argument must not be the list returned by getItems, because that list is cleared before
     * it is copied.
     */
    public void setItems(ArrayList<Meter> items) {
        this.items.clear();
        this.items.addAll(items);
        this.notifyDataSetChanged();
    }

    /**
     * Returns the live internal list. Changes made through it reach the screen only after
     * notifyDataSetChanged.
     */
    public ArrayList<Meter> getItems() {
        return items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MeterViewHolder v;

        if (convertView == null) {
            LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // With a null parent, the layout_ attributes on the row's root are not applied.
            convertView = vi.inflate(R.layout.activity_main_child, null);

            v = new MeterViewHolder();
            v.nameView = (TextView) convertView.findViewById(R.id.textName);
            v.identView = (TextView) convertView.findViewById(R.id.textIdentId);
            v.addressView = (TextView) convertView.findViewById(R.id.textAddress);
            v.serialView = (TextView) convertView.findViewById(R.id.textMeterSerial);
            v.numberView = (TextView) convertView.findViewById(R.id.textNN);
            v.frontLayer = (RelativeLayout) convertView.findViewById(R.id.front);
            v.rootLayer = (RelativeLayout) convertView.findViewById(R.id.layerRoot);
            v.taskIcon = (ImageView) convertView.findViewById(R.id.textTask);
            convertView.setTag(v);
        } else {
            v = (MeterViewHolder) convertView.getTag();
        }

        // The background is reset on every bind because ListTouchListener sets border_shadow on
        // press, and a recycled row would otherwise keep that look.
        v.rootLayer.setBackground(ContextCompat.getDrawable(context, R.drawable.border_shadow2));

        // When items is empty, getCount is 0, and this guard leaves the row's text and colours
        // unbound.
        if (items.size() > 0) {
            final Meter item = items.get(position);

            v.nameView.setText(item.getName());
            v.identView.setText(item.getIdentId());
            v.addressView.setText(item.getAddress());
            v.serialView.setText(item.getSerial());
            // Position 0 is shown as 1.
            v.numberView.setText(String.valueOf(position + 1));

            int color = 0;

            // Statuses 1 to 4 select child_color1 to child_color4, any other status none, and both
            // the front layer and the number use the same colour.
            switch (item.getStatus()) {
                case 1:
                    color = R.color.child_color1;
                    break;
                case 2:
                    color = R.color.child_color2;
                    break;
                case 3:
                    color = R.color.child_color3;
                    break;
                case 4:
                    color = R.color.child_color4;
                    break;
                default:
                    color = android.R.color.transparent;
                    break;
            }

            // ContextCompat.getColor turns the resource id into a colour value, the transparent
            // system colour included.
            v.frontLayer.setBackgroundColor(ContextCompat.getColor(context, color));
            v.numberView.setBackgroundColor(ContextCompat.getColor(context, color));

            // Type 1 hides the icon, and types 2 and 3 set VISIBLE again because a recycled row
            // may have been hidden by type 1. Other types leave the icon as it is.
            switch (item.getTaskType()) {
                case 1:
                    v.taskIcon.setVisibility(View.GONE);
                    break;
                case 2:
                    v.taskIcon.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_add_circle_outline));
                    v.taskIcon.setColorFilter(ContextCompat.getColor(getContext(), R.color.colorPrimaryGreen));
                    v.taskIcon.setVisibility(View.VISIBLE);
                    break;
                case 3:
                    v.taskIcon.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_remove_circle_outline));
                    v.taskIcon.setColorFilter(ContextCompat.getColor(getContext(), R.color.colorPrimaryRed));
                    v.taskIcon.setVisibility(View.VISIBLE);
                    break;
                default:
            }
        }

        return convertView;
    }

    /**
     * Keeps the row's looked-up views so findViewById runs only when a row is inflated.
     */
    private class MeterViewHolder {
        TextView identView, addressView, nameView, serialView, numberView;
        RelativeLayout frontLayer;
        RelativeLayout rootLayer;
        ImageView taskIcon;
    }
}
