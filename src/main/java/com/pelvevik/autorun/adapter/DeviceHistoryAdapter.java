/*
 * Shows a list of timed tasks with name, start and end time, remaining time, device and payment
 * state, and passes taps on the pay button to a listener. getView reuses rows through a tagged
 * view holder and leaves filling them to bindView. The static helpers formatTime and
 * showRemainTime do the text formatting without touching adapter state. The task list is the
 * caller's own reference, read again on each bind.
 */
package com.pelvevik.autorun.adapter;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pelvevik.autorun.R;
import com.pelvevik.autorun.model.DeviceInfo;
import com.pelvevik.autorun.model.TimedTask;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class DeviceHistoryAdapter extends BaseAdapter {

    private final String TAG = DeviceHistoryAdapter.class.getSimpleName();

    private OnPayClickListener listener = null;

    public interface OnPayClickListener {
        void onPayClick(TimedTask task);
    }

    private Context context;
    //记录列表
    private List<TimedTask> items;

    public DeviceHistoryAdapter(Context context, List<TimedTask> items) {
        super();
        this.context = context;
        //初始化记录列表
        this.items = items;
    }

    /**
     * 将时间戳转换为时间类型字符串;
     *
     * @param isSecond 时间戳是否以秒为单位
     * @return 时间字符串.
     */
    public static String formatTime(long time, boolean isSecond) {
        // With isSecond true the value is scaled to milliseconds, so 1 becomes 1000 ms. A new
        // formatter is made on each call, using the default locale and time zone, and the pattern
        // puts two spaces between date and time.
        Date currentTime = isSecond ? new Date(time * 1000L) : new Date(time);
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd  HH:mm:ss");
        return formatter.format(currentTime);
    }

    public void setOnPayClickListener(OnPayClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getCount() {
        if (items == null)
            return 0;
        else
            return items.size();
    }

    @Override
    public Object getItem(int position) {
        // Unlike getCount, this does not check for a null list.
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        try {
            HistoryViewHolder viewHolder;
            // Reuses the row only if it carries a holder tag; otherwise it inflates against the
            // parent without attaching, so the row gets the parent's layout params.
            if (convertView != null && convertView.getTag() != null) {
                viewHolder = (HistoryViewHolder) convertView.getTag();
            } else {
                convertView = LayoutInflater.from(context).inflate(R.layout.listview_all_deivcelist_device_item, parent, false);
                viewHolder = new HistoryViewHolder(convertView);
                convertView.setTag(viewHolder);
            }
            // Any exception while inflating or binding is printed and swallowed, and the row is
            // returned as far as it got, which may be the original convertView.
            bindView(convertView, viewHolder, position);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return convertView;
    }

    static class HistoryViewHolder {
        public TextView indexView; // 序号
        public TextView startDateView; // 开始时间
        public TextView endDateView;    //结束时间
        TextView remainTimeView;
        TextView deviceNameView;  //设备昵称
        TextView deviceTypeView;  //设备类型
        TextView stateView;  //状态
        View stateImageView;    //状态
        View payView; //支付

        public HistoryViewHolder(View convertView) {
            indexView = (TextView) convertView.findViewById(R.id.idView);
            startDateView = (TextView) convertView.findViewById(R.id.cDate);
            endDateView = (TextView) convertView.findViewById(R.id.endDate);
            remainTimeView = (TextView) convertView.findViewById(R.id.remainTime);
            deviceNameView = (TextView) convertView.findViewById(R.id.deviceName);
            deviceTypeView = (TextView) convertView.findViewById(R.id.deviceType);
            stateView = (TextView) convertView.findViewById(R.id.state);
            stateImageView = convertView.findViewById(R.id.stateImageView);
            payView = convertView.findViewById(R.id.pay);
        }
    }

    private void bindView(View convertView, HistoryViewHolder viewHolder, int position) {
        try {
            //获取某一个item选项
            final TimedTask task = items.get(position);
            if (task == null) return;

            //显示索引
            String index = context.getString(R.string.history_index);
            index = String.format(index, task.taskName);
            viewHolder.indexView.setText(index);
            //显示开始时间
            String startDate = formatTime(task.startTime, true);
            viewHolder.startDateView.setText(startDate);
            //显示结束时间
            String endDate = formatTime(task.extraTime, true);
            viewHolder.endDateView.setText(endDate);
            long remainTime = task.actionTime;
            showRemainTime(context, viewHolder.remainTimeView, remainTime);
            //显示设备名称
            String deviceName = task.deviceName;
            viewHolder.deviceNameView.setText(deviceName);
            //显示设备类型
            String deviceType = task.devTypeName;
            viewHolder.deviceTypeView.setText(deviceType);
            // State 1 shows the state2 text with the pay button. State 2 shows the state3 text and
            // the state image without the pay button. Every other state shows the state1 text with
            // the pay button.
            if (task.isTimeState1()) {
                viewHolder.stateView.setText(R.string.device_time_state2);
                viewHolder.stateImageView.setVisibility(View.INVISIBLE);
                viewHolder.payView.setVisibility(View.VISIBLE);
            } else if (task.isTimeState2()) {
                viewHolder.stateView.setText(R.string.device_time_state3);
                viewHolder.stateImageView.setVisibility(View.VISIBLE);
                viewHolder.payView.setVisibility(View.INVISIBLE);
            } else {
                viewHolder.stateView.setText(R.string.device_time_state1);
                viewHolder.stateImageView.setVisibility(View.INVISIBLE);
                viewHolder.payView.setVisibility(View.VISIBLE);
            }

            // The listener is replaced on each bind so it fires for the row's current task. It
            // checks isTimeState2 again rather than relying only on the button being hidden.
            viewHolder.payView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null && !task.isTimeState2()) {
                        listener.onPayClick(task);
                    }
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 显示剩余时间
     *
     * @param textView   显示组件
     * @param remainTime 剩余时间
     */
    public static void showRemainTime(Context context, TextView textView, long remainTime) {
        // Non-positive times show a plain "0". Otherwise formatRemainTime wraps the formatted
        // values in bold orange font tags. The result goes into the html_text_prefix format and is
        // parsed with Html.fromHtml, so the styling appears in the TextView.
        if (textView == null) return;
        CharSequence sText = "0";
        if (remainTime > 0) {
            String tempText = DeviceInfo.formatRemainTime(context, "<font color=\"#ff6000\"><b>", "</b></font>", remainTime);
            String textFormat = context.getString(R.string.html_text_prefix);
            tempText = String.format(textFormat, tempText);
            sText = Html.fromHtml(tempText);
        }
        textView.setText(sText);
    }
}
