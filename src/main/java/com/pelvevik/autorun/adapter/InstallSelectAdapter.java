/*
 * A single-choice device picker: each row shows a device name, a state icon and a select mark, and
 * tapping a row makes it the selected one. The choice is kept in three fields: the selected
 * position, the device, and the ImageView currently marked. getSelectedDevice returns the last
 * tapped device, or null before any tap. Because row views are recycled, bindView rebuilds the
 * mark from selectedPosition on every bind and moves or drops selectedView when the row holding it
 * is rebound.
 */
package com.pelvevik.autorun.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvevik.autorun.R;
import com.pelvevik.autorun.model.DeviceInfo;

import java.util.List;

public class InstallSelectAdapter extends BaseAdapter {

    private Context context;
    private List<DeviceInfo> devices;
    private static final String TAG = InstallSelectAdapter.class.getName();
    private ImageView selectedView;
    /**
     * -1 means nothing is selected, and no row position matches it.
     */
    private int selectedPosition = -1;
    private DeviceInfo selectedDevice;

    public InstallSelectAdapter(Context context, List<DeviceInfo> devices) {
        this.context = context;
        this.devices = devices;
        selectedView = null;
        selectedDevice = null;
        selectedPosition = -1;
    }

    private void bindView(View convertView, final SelectDeviceViewHolder holder, final int position) {
        try {
            final DeviceInfo device = devices.get(position);
            if (null != device) {
                holder.nameView.setText(device.name);
                DeviceInfo.loadIcon(device, holder.stateView);
                // The mark is rebuilt from the position on every bind, so a recycled view never
                // shows another row's choice.
                holder.selectView.setSelected(position == selectedPosition);
                if (position == selectedPosition) {
                    selectedView = holder.selectView;
                } else if (selectedView == holder.selectView) {
                    selectedView = null;
                }

                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The previous mark is cleared only when it exists and belongs to another
                        // position. For example, with position 2 selected, tapping 5 unmarks 2's
                        // view, marks 5 and sets selectedPosition to 5; tapping 2 again leaves it
                        // marked.
                        if (selectedView == null || selectedPosition == position) {
                        } else {
                            selectedView.setSelected(false);
                        }
                        holder.selectView.setSelected(true);
                        selectedView = holder.selectView;
                        selectedPosition = position;
                        // The device captured when this row was bound becomes the selection.
                        selectedDevice = device;
                    }
                });
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public DeviceInfo getSelectedDevice() {
        return selectedDevice;
    }

    @Override
    public int getCount() {
        return devices == null ? 0 : devices.size();
    }

    @Override
    public Object getItem(int position) {
        // Positions past the end return null; a negative position still throws.
        if (position < devices.size()) {
            return devices.get(position);
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        try {
            SelectDeviceViewHolder holder = null;
            // The holder is stored under a keyed tag using a resource id as key, so only views
            // tagged that way are reused.
            if (convertView != null && convertView.getTag(R.drawable.ic_loading_white) != null) {
                holder = (SelectDeviceViewHolder) convertView.getTag(R.drawable.ic_loading_white);
            } else {
                convertView = LayoutInflater.from(context).inflate(R.layout.listview_install_select_device_item, parent, false);
                holder = new SelectDeviceViewHolder();

                holder.nameView = (TextView) convertView.findViewById(R.id.device_name);
                holder.stateView = (ImageView) convertView.findViewById(R.id.deviceState);

                holder.selectView = (ImageView) convertView.findViewById(R.id.select);

                convertView.setTag(R.drawable.ic_loading_white, holder);
            }

            bindView(convertView, holder, position);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return convertView;
    }

    static class SelectDeviceViewHolder {
        TextView nameView;
        ImageView stateView;
        ImageView selectView;
    }
}
