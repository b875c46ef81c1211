package com.pelvevik.autorun.model;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 订单信息
 */
public class OrderDetail implements Serializable {
    private static final long serialVersionUID = 1L;

    // 订单状态(state)：0 待支付，1 已支付，其它为失败/已取消
    private static final String STATE_WAITING_PAY = "0";
    private static final String STATE_PAID = "1";

    public String orderId;
    public String orderDate;
    public String packageName;
    public String deviceNum;
    public String totalPrice;
    public String realPrice;
    public String voucherMoney; // 代金券抵扣金额
    public List<OrderTerm> terms;
    private String state;
    private long payEndTime; // 支付截止时间(秒)
    private boolean vipOrder;

    /**
     * 订单中的一台设备
     */
    public static class OrderTerm implements Serializable {
        private static final long serialVersionUID = 1L;
        public String deviceId;
        private String state;

        public boolean isPaid() {
            return STATE_PAID.equals(state);
        }
    }

    /**
     * withTerms 为 true 时同时解析订单中的设备列表；json 为空或解析失败时返回 null
     */
    public static OrderDetail parse(String tag, JSONObject json, boolean withTerms) {
        if (json == null) {
            return null;
        }
        try {
            OrderDetail order = new OrderDetail();
            order.orderId = json.getString("id");
            order.orderDate = json.optString("ctime");
            order.packageName = json.optString("package_name");
            order.deviceNum = json.optString("num", "0");
            order.totalPrice = json.optString("total_price", "0");
            order.realPrice = json.optString("real_price", "0");
            order.voucherMoney = json.optString("gmoney", "0");
            order.state = json.optString("state");
            order.payEndTime = json.optLong("etime");
            order.vipOrder = json.optInt("is_vip") == 1;
            JSONArray array = json.optJSONArray("terms");
            if (withTerms && array != null) {
                order.terms = new ArrayList<OrderTerm>();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject t = array.optJSONObject(i);
                    if (t != null) {
                        OrderTerm term = new OrderTerm();
                        term.deviceId = t.optString("tid");
                        term.state = t.optString("state");
                        order.terms.add(term);
                    }
                }
            }
            return order;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public boolean isPaid() {
        return STATE_PAID.equals(state);
    }

    public boolean isWaitingPay() {
        return STATE_WAITING_PAY.equals(state);
    }

    /**
     * 距支付截止的毫秒数
     */
    public long getRemainTime() {
        return payEndTime * 1000L - System.currentTimeMillis();
    }

    public boolean isNotExpired() {
        return getRemainTime() > 0;
    }

    public boolean isVipOrder() {
        return vipOrder;
    }
}
