/*
 * Shows history entries, one row per DeviceHistory, with a formatted index line, a create date and
 * an end date. getView reuses a row whose tag holds a HistoryViewHolder and otherwise inflates a
 * new row; bindView then fills it. Exceptions in either step are caught and printed.
 */
package com.pelvevik.autorun.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pelvevik.autorun.R;
import com.pelvevik.autorun.model.DeviceHistory;

import java.util.List;

public class HistoryAdapter extends BaseAdapter {

    private Context context;
    private List<DeviceHistory> histories;
    private static final String TAG = HistoryAdapter.class.getSimpleName();

    public HistoryAdapter(Context context, List<DeviceHistory> histories) {
        this.context = context;
        this.histories = histories;
    }

    private void bindView(View convertView, HistoryViewHolder holder, int position) {
        try {
            // An out-of-range position throws here and is caught below, leaving the row's texts
            // unchanged.
            DeviceHistory history = histories.get(position);
            if (null != history) {
                // history_index is a format pattern filled with history.deviceId. If its placeholder
                // does not fit the value's type, String.format throws and the catch leaves the
                // row's texts unchanged.
                String idText = String.format(context.getString(R.string.history_index), history.deviceId);
                holder.indexView.setText(idText);
                // Dates are shown as stored in the model, with no formatting.
                holder.dateView.setText(history.createDate);
                holder.endDateView.setText(history.endDate);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public int getCount() {
        return histories == null ? 0 : histories.size();
    }

    @Override
    public Object getItem(int position) {
        // No bounds check, unlike getCount, which guards null.
        return histories.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        try {
            HistoryViewHolder holder = null;
            // Only a view tagged with a holder is reused; any other view gets a fresh row.
            if (convertView != null && convertView.getTag() != null) {
                holder = (HistoryViewHolder) convertView.getTag();
            } else {
                convertView = LayoutInflater.from(context).inflate(R.layout.listview_my_history_device_item, parent, false);
                holder = new HistoryViewHolder();

                holder.indexView = (TextView) convertView.findViewById(R.id.idView);
                holder.dateView = (TextView) convertView.findViewById(R.id.cDate);
                holder.endDateView = (TextView) convertView.findViewById(R.id.endDate);

                holder.stateView = (TextView) convertView.findViewById(R.id.State);

                convertView.setTag(holder);
            }

            bindView(convertView, holder, position);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return convertView;
    }

    /**
     * Child views of one history row, found once when the row is inflated.
     */
    static class HistoryViewHolder {
        TextView indexView;
        TextView dateView;
        TextView endDateView;
        TextView stateView;
    }
}
