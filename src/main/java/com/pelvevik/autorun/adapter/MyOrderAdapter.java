/*
 * Fills a ListView with one row per OrderDetail, showing index, ids, prices, voucher discount and
 * a payment state that controls the pay and cancel buttons. A row whose order is waiting for
 * payment with time left gets a one-second CountDownTimer, stored in countDownTimers under its
 * countdown TextView, so rebinding a recycled row first cancels that row's old timer. When a timer
 * finishes, it redraws the state and notifies the OnOrderActionListener. Pay and cancel clicks
 * reach the listener only while the order is waiting and not expired. cancelAllTimers stops and
 * drops every stored timer.
 */
package com.pelvevik.autorun.adapter;

import android.content.Context;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pelvevik.autorun.R;
import com.pelvevik.autorun.model.OrderDetail;
import com.pelvevik.autorun.util.Logger;

import java.util.List;

/**
 * 个人中心订单列表
 */
public class MyOrderAdapter extends BaseAdapter {
    private static final String TAG = MyOrderAdapter.class.getSimpleName();
    private Context context;
    private List<OrderDetail> orders;
    /**
     * Maps the hashCode of a row's countdown TextView to the timer driving it; because the key is
     * the view, a recycled row finds its own earlier timer whatever position it now shows.
     */
    private SparseArray<CountDownTimer> countDownTimers;
    private OnOrderActionListener orderListener = null;

    public MyOrderAdapter(Context context, List<OrderDetail> orders) {
        this.context = context;
        this.orders = orders;
        countDownTimers = new SparseArray<CountDownTimer>();
    }

    /**
      * 是否需要倒计时
     */
    private void startCountDown(final OrderViewHolder holder, final OrderDetail order) {
        int key = holder.countDownText.hashCode();

        final CountDownTimer oldCountDownTimer = countDownTimers.get(key);
        if(oldCountDownTimer != null) {
            oldCountDownTimer.cancel();
            countDownTimers.remove(key);
        }

        // CountDownTimer takes this value as milliseconds; zero, a negative value or an order that
        // is not waiting hides the countdown text and starts no timer.
        long countDown = order.getRemainTime();
        if(countDown > 0 && order.isWaitingPay()) {
            holder.countDownText.setVisibility(View.VISIBLE);
            CountDownTimer newCountDownTimer = new CountDownTimer(countDown, 1000) {

                @Override
                public void onFinish() {
                    // onFinish redraws using the same order object, so the state shown then
                    // depends on what isWaitingPay and isNotExpired return at that moment.
                    holder.countDownText.setVisibility(View.INVISIBLE);
                    updateStateView(holder, order);
                    if(orderListener != null) {
                        orderListener.onCountdownFinish(order);
                    }
                }

                @Override
                public void onTick(long millisUntilFinished) {
                    holder.countDownText.setText(formatCountDown(millisUntilFinished));
                }
            };
            newCountDownTimer.start();
            countDownTimers.put(key, newCountDownTimer);
        } else {
            holder.countDownText.setVisibility(View.INVISIBLE);
        }
    }



    /**
     * Formats milliseconds as minutes:seconds, each part padded to two digits, and drops any part
     * of a second. Minutes never wrap into hours: 754000 ms is 754 s and gives 12:34, while
     * 3725000 ms gives 62:05.
     */
    public static String formatCountDown(long millis) {
        StringBuffer buffer = new StringBuffer();

        int second = (int)(millis/1000);
        int minutes = second/60;
        if(minutes < 10) {
            buffer.append("0");
        }
        buffer.append(minutes);
        buffer.append(":");
        second = second%60;
        if(second < 10) {
            buffer.append(0);
        }
        buffer.append(second);
        return buffer.toString();
    }

    private void bindView(final View itemView, OrderViewHolder holder, int position) {
        try {
            final OrderDetail order = orders.get(position);
            if(order != null){

                // 编号
                String id = position + 1 < 10 ? "0" + (position + 1) : String.valueOf(position + 1);
                // The index is position + 1, padded below 10: position 4 gives 05, position 11
                // gives 12.
                String content = String.format(context.getString(R.string.order_index), id);
                holder.idText.setText(content);

                // 订单号
                holder.orderIdText.setText(order.orderId);
                // 订单日期
                holder.dateText.setText(order.orderDate);
                // 套餐
                holder.packageText.setText(order.packageName);
                // 手机数量
                holder.deviceNumText.setText("x" + order.deviceNum);
                // 总价
                holder.totalPriceText.setText("￥" + order.totalPrice);
                // 实际支付
                holder.realPriceText.setText("￥" + order.realPrice);
                // 优惠券
                if(!"0".equals(order.voucherMoney) && !TextUtils.isEmpty(order.voucherMoney)) {
                    // Shown only when voucherMoney is neither empty nor the string 0; otherwise
                    // the text is cleared so a recycled row does not keep another order's
                    // discount.
                    String minusStr = String.format(context.getString(R.string.voucher_minus_des), order.voucherMoney);
                    holder.minusText.setText(minusStr);
                } else {
                    holder.minusText.setText("" );
                }

                // 是否需要倒计时
                startCountDown(holder, order);

                // 订单状态
                updateStateView(holder, order);

                // Both handlers check the order's state again at click time, so a click is ignored
                // once the order is no longer waiting or has expired, even if the row has not been
                // redrawn.
                holder.cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(null != orderListener && order.isWaitingPay() && order.isNotExpired()) {
                            orderListener.onCancel(order);
                        }
                    }
                });

                holder.payButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(null != orderListener && order.isWaitingPay() && order.isNotExpired()) {
                            orderListener.onPay(order);
                        }
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Checks three cases in order: paid disables pay and shows the state image; waiting and not
     * expired enables pay and shows cancel; every other case, including waiting but expired, shows
     * the failed state with pay disabled and cancel hidden.
     */
    private void updateStateView(OrderViewHolder holder, OrderDetail orderInfo) {
        if(orderInfo == null || holder == null) {
            return ;
        }
        try {
            if(orderInfo.isPaid()) {
                // 已支付
                holder.stateText.setText(R.string.order_state_succ);
                holder.payButton.setText(R.string.order_pay_succ);
                holder.payButton.setBackgroundResource(R.drawable.listview_all_devicelist_pay_button_bg_unable);
                holder.payButton.setEnabled(false);
                holder.stateImage.setVisibility(View.VISIBLE);
                holder.cancelButton.setVisibility(View.GONE);
            } else if(orderInfo.isWaitingPay() && orderInfo.isNotExpired()) {
                // 未支付,订单未过期(可以发起支付)
                holder.stateText.setText(R.string.order_state_paying);
                holder.payButton.setText(R.string.order_continue_pay);
                holder.payButton.setBackgroundResource(R.drawable.listview_all_devicelist_pay_button_bg_enable);
                holder.payButton.setEnabled(true);
                holder.stateImage.setVisibility(View.INVISIBLE);
                holder.cancelButton.setVisibility(View.VISIBLE);
            } else {
                // 订单已过期 支付失败
                holder.stateText.setText(R.string.order_state_fail);
                holder.payButton.setText(R.string.order_pay_time_out);
                holder.payButton.setBackgroundResource(R.drawable.listview_all_devicelist_pay_button_bg_unable);
                holder.payButton.setEnabled(false);
                holder.stateImage.setVisibility(View.INVISIBLE);
                holder.cancelButton.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * CountDownTimer.cancel means no later onTick or onFinish runs, so after this no timer touches
     * row views or calls the listener.
     */
    public void cancelAllTimers() {
        if(countDownTimers == null) {
            return;
        }
        Logger.e(TAG, "cancelAllTimers size=" + countDownTimers.size());
        for(int i = 0, size = countDownTimers.size(); i < size; i++) {
            CountDownTimer timer = countDownTimers.get(countDownTimers.keyAt(i));
            if(timer != null) {
                timer.cancel();
            }
        }
        countDownTimers.clear();
    }

    public void setOrderListener(OnOrderActionListener orderListener) {
        this.orderListener = orderListener;
    }

    /**
     * getView keeps one holder in each row view's tag, so the id lookups run once per inflated
     * row.
     */
    static class OrderViewHolder {

        TextView idText;
        TextView orderIdText;
        TextView countDownText;
        TextView dateText;
        TextView packageText;
        TextView deviceNumText;
        TextView totalPriceText;
        TextView realPriceText;
        TextView minusText;
        TextView stateText;
        View stateImage;
        View cancelButton;
        TextView payButton;

        public OrderViewHolder(View itemView){
            idText = (TextView)itemView.findViewById(R.id.idView);
            orderIdText = (TextView)itemView.findViewById(R.id.orderId);
            countDownText = (TextView)itemView.findViewById(R.id.countDownView);
            dateText = (TextView)itemView.findViewById(R.id.orderDate);
            packageText = (TextView)itemView.findViewById(R.id.orderPackage);
            deviceNumText = (TextView)itemView.findViewById(R.id.orderDeviceNum);
            totalPriceText = (TextView)itemView.findViewById(R.id.totalPrice);
            realPriceText = (TextView)itemView.findViewById(R.id.realPrice);
            minusText = (TextView)itemView.findViewById(R.id.minusView);
            stateText = (TextView)itemView.findViewById(R.id.state);
            stateImage = itemView.findViewById(R.id.stateImageView);
            cancelButton = itemView.findViewById(R.id.cancelPay);
            payButton = (TextView)itemView.findViewById(R.id.pay);
        }
    }

    public interface OnOrderActionListener{
        // 点击支付按钮
        void onPay(OrderDetail orderInfo);
        // 取消支付按钮
        void onCancel(OrderDetail orderInfo);
        // 订单倒计时结束
        void onCountdownFinish(OrderDetail orderInfo);
    }

    @Override
    public int getCount() {
        // A null order list counts as empty.
        return orders == null? 0 : orders.size();
    }

    @Override
    public Object getItem(int position) {
        return orders.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * A convertView with no tag is replaced by a freshly inflated row; otherwise its tag is used
     * as an OrderViewHolder.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View itemView = convertView;
        try {
            OrderViewHolder holder;
            if(convertView == null || convertView.getTag() == null) {
                itemView = LayoutInflater.from(context).inflate(R.layout.listview_my_order_item, parent, false);
                holder = new OrderViewHolder(itemView);
                itemView.setTag(holder);
            } else {
                itemView = convertView;
                holder = (OrderViewHolder)convertView.getTag();
            }
            bindView(itemView, holder, position);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // If inflation throws, the returned view is still convertView as given.
        return itemView;
    }
}
