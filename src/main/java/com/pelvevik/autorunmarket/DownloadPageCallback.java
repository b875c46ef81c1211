package com.pelvevik.autorunmarket;

/**
 * 下载Activity交换的接口
 */
public interface DownloadPageCallback {
    /**
     * 页面对用户可见状态的通知
     */
    public void onPageVisible(boolean isVisible);

    /**
     * 下载完成
     */
    public void onDownloadComplete(long downid);

    /**
     * 下载进度通知
     */
    public void onDownloadProgress(long downid);
}
