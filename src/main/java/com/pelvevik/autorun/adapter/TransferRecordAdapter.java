/*
 * Lists device transfer records, one row per UploadRecord, showing ids, a time and an account. The
 * transferIn flag, fixed at construction, chooses whether the captions read as transfer in or
 * transfer out; the values come straight from the record. Rows are recycled through a
 * TransferRecordViewHolder kept as the view's tag, and errors while binding are caught and
 * printed. formatDate is a separate static helper that turns a timestamp into text.
 */
package com.pelvevik.autorun.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pelvevik.autorun.R;
import com.pelvevik.autorun.model.UploadRecord;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class TransferRecordAdapter extends BaseAdapter {
    private final String tag = TransferRecordAdapter.class.getSimpleName();
    private Context context;
    private boolean transferIn;
    private List<UploadRecord> records;

    public TransferRecordAdapter(Context context, List<UploadRecord> list, boolean isTransferIn) {
        this.context = context;
        this.records = list;
        this.transferIn = isTransferIn;
    }

    /**
     * With isSecond, the value is taken as seconds and multiplied by 1000, so 90 becomes 90000 ms;
     * otherwise it is already in milliseconds. A new formatter is made on each call, using the
     * default locale and time zone, with two spaces between date and time.
     */
    public static String formatDate(long date, boolean isSecond) {
        Date rankDate = null;

        if (isSecond) {
            // date * 1000 is long arithmetic, because date is a long.
            rankDate = new Date(date * 1000);
        } else {
            rankDate = new Date(date);
        }

        return new SimpleDateFormat("yyyy-MM-dd  HH:mm:ss").format(rankDate);
    }

    private void bindView(View view, TransferRecordViewHolder holder, int position) {
        try {
            UploadRecord record = records.get(position);
            if (null != record) {
                // tids is shown as stored.
                holder.idView.setText(record.tids);
                // Only the captions depend on direction; the same record fields fill the values in
                // both cases.
                if (transferIn) {
                    holder.dateDesc.setText(R.string.device_transfer_in_time);
                    holder.accountDesc.setText(R.string.device_transfer_in_account);
                } else {
                    holder.dateDesc.setText(R.string.device_transfer_out_time);
                    holder.accountDesc.setText(R.string.device_transfer_out_account);
                }
                // ctime is shown as stored, without formatDate.
                holder.date.setText(record.ctime);
                holder.account.setText(record.account);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public int getCount() {
        return records == null ? 0 : records.size();
    }

    @Override
    public Object getItem(int position) {
        // No bounds check, unlike getCount, which guards null.
        return records.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int i, View view, ViewGroup parent) {
        try {
            TransferRecordViewHolder holder = null;
            // Only a view tagged with a holder is reused; any other view is inflated anew.
            if (view != null && view.getTag() != null) {
                holder = (TransferRecordViewHolder) view.getTag();
            } else {
                view = LayoutInflater.from(context).inflate(
                        R.layout.listview_device_transfer_record_item, parent, false);
                holder = new TransferRecordViewHolder(view);
                view.setTag(holder);
            }
            bindView(view, holder, i);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return view;
    }


    /**
     * Child views of one record row, found once at inflation.
     */
    static class TransferRecordViewHolder {
        TextView idView;
        TextView dateDesc;
        TextView date;
        TextView accountDesc;
        TextView account;

        public TransferRecordViewHolder(View view) {
            idView = (TextView) view.findViewById(R.id.idView);
            dateDesc = (TextView) view.findViewById(R.id.cDateDes);
            date = (TextView) view.findViewById(R.id.cDate);

            accountDesc = (TextView) view.findViewById(R.id.accountDes);
            account = (TextView) view.findViewById(R.id.account);
        }
    }
}
