/*
 * Shows a single modal queue dialog whose counter starts at a random total of 5000 to 10000 and
 * counts it down once a second, then calls the listener and dismisses itself about 1800 seconds
 * after it starts. show calls initQueue to pick the total and store the listener, then showDialog
 * builds the window and posts countDownRunnable on the count text view, which carries the seconds
 * left in that view's tag and reposts itself. running, the counters and the dialog are shared by
 * the runnable, the two buttons, the dismiss listener, stopCountDown, resumeCountDown and release,
 * and each of these stop paths clears running. The one instance comes from getInstance; release
 * drops it so the next getInstance builds a fresh one.
 */
package com.pelvevik.autorun.tiezi.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvevik.autorun.R;
import com.pelvevik.autorun.util.Logger;

import java.util.Random;

public class VipQueueDialog {

	/** 排队接口回调 */
	public interface OnQueueFinishListener {
		public void onFinished();
	}

	private static final String TAG = "com.pelvevik.autorun.tiezi.view.f";
	private AlertDialog dialog;
	private Context context;
	private static VipQueueDialog instance = null;
	private Handler handler;

	private int countTime;// 排队时间
	private int initialCountTime;// 本轮计算起始的排队时间
	private int totalNum;// 排队总人数
	private int currentNum;// 排队剩余人数
	private int tickCount;// 计数器
	private OnQueueFinishListener listener = null;
	private TextView countTextView;
	/**
	 * running gates the runnable: initQueue and resumeCountDown set it, every stop path clears it,
	 * and a run that finds it false neither updates nor reposts.
	 */
	private boolean running = true;

	// 随机数
	private int maxRandom = 10000;
	private int minRandom = 5000;

	private VipQueueDialog() {
		initHandler();
	}

	public static VipQueueDialog getInstance() {
		if (instance == null) {
			instance = new VipQueueDialog();
		}

		return instance;
	}

	/**
	 * The handler has no message cases; it is only used for removeCallbacks, while the runnable
	 * itself is posted on countTextView.
	 */
	private void initHandler() {
		handler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				default:
					break;
				}
			}
		};
	}

	Runnable countDownRunnable = new Runnable() {
		public void run() {
			try {
				if (countTextView == null){
					return;
				}
				// The tag holds the seconds left; showDialog and resumeCountDown set it, and each
				// tick stores one less.
				int currentTime = Integer
						.parseInt(countTextView.getTag().toString());
				if ((currentTime != 0) && running) {
					countTime = currentTime;
					tickCount++;

					Random random = new Random();
					// Each tick removes a random amount below twice the per-second average: with
					// totalNum 9000 and initialCountTime 1800, 9000 / 1800 * 2 = 10, so 0 to 9
					// people leave.
					int subNum = random.nextInt(totalNum / initialCountTime * 2);
					currentNum = currentNum - subNum;
					Logger.log(TAG, "倒计时showVipQueueDlg time： "+currentTime+" currentnum: "+currentNum);

					// A drop that would reach zero or below is undone, so the number shown stays
					// positive while time remains.
					if (currentNum <= 0) {
						currentNum = currentNum + subNum;
						Logger.log(TAG, "时间还存在，但是数目已经为负值");
					}else if (tickCount == 5) {
						if (currentNum > countTime) {
							tickCount = 0;
							totalNum = currentNum;
							initialCountTime = countTime;
							Logger.log(TAG, "倒计时showVipQueueDlg重新计算 counttime： "+countTime+" currentnum "+currentNum);
						}
					}

					countTextView.setText(currentNum + "");
					countTextView.setTag(currentTime - 1);
					countTextView.postDelayed(this, 1000);
				}

				// Finishing needs both a zero tag and a listener; clearing running first keeps a
				// later run from firing the listener again, and the listener is called before the
				// dialog is torn down.
				if (currentTime == 0 && (listener != null) && running) {
					running = false;
					listener.onFinished();
					dismissDialog();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	private void initQueue(Context con, OnQueueFinishListener listener) {
		try {
			context = con;
			this.listener = listener;
			running = true;
			Random random = new Random();
			int randomNum = random.nextInt(maxRandom);
			// nextInt gives 0 to 9999; taking it modulo 5001 and adding 5000 gives 5000 to 10000,
			// for example 7000 becomes 1999 and then 6999.
			totalNum = (randomNum % (maxRandom - minRandom + 1)) + minRandom;
			currentNum = totalNum;

			Logger.e(TAG,"排队随机人数totalnum： "+totalNum);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void showDialog(int hintnumber, boolean hasPlayed) {
		try {
			RelativeLayout v = (RelativeLayout) LayoutInflater.from(context).inflate(
					R.layout.dlg_vipqueue, null);
			TextView msg = (TextView)v.findViewById(R.id.queue_txt);
			TextView tips2 = (TextView)v.findViewById(R.id.queue_tips2);
			countTextView = (TextView)v.findViewById(R.id.queue_time);

			LinearLayout layBuy = (LinearLayout)v.findViewById(R.id.lay_queue_buy);
			LinearLayout layback = (LinearLayout)v.findViewById(R.id.lay_queue_back);

			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			dialog = builder.create(); 
			dialog.setCancelable(false);
			dialog.setCanceledOnTouchOutside(false);
			// The dialog is shown first and its window content is then replaced with the inflated
			// layout, so no builder-supplied view is used.
			dialog.show();

			Window dialogWindow = dialog.getWindow();
			WindowManager.LayoutParams lp = dialogWindow.getAttributes();

			dialogWindow.setAttributes(lp);
			dialogWindow.setGravity(Gravity.CENTER);
			dialogWindow.setContentView(v);

			// Only these hint numbers set text: 1 and 6 when hasPlayed, 1, 2, 4 and 5 otherwise;
			// any other number keeps the layout's default text.
			if (hasPlayed) {
				if (hintnumber == 1) {
					msg.setText(context.getString(R.string.queue_txt1));
				} else if (hintnumber == 6) {
					msg.setText(context.getString(R.string.vipqueue_txt3));
				}
			} else {
				if ((hintnumber == 1) || (hintnumber == 4)) {
					msg.setText(context.getString(R.string.vipqueue_txt3));
				} else if (hintnumber == 2 || hintnumber == 5) {
					msg.setText(context.getString(R.string.queue_txt1));
				}
			}

			tips2.setText(context.getString(R.string.vipqueue_txt5));

			countTime = 0;
			// The first tick reads tag 1799, so the tick that reads zero, and calls the listener,
			// comes 1800 seconds after show.
			countTime = 1800;
			Logger.log(TAG, "showVipQueueDlg counttime : " + countTime);

			initialCountTime = countTime;
			countTextView.setText(totalNum + "");
			countTextView.setTag(countTime - 1);
			countTextView.postDelayed(countDownRunnable, 1000);

			// dismissDialog also triggers the dismiss listener below, which clears running and the
			// handler callbacks again.
			layBuy.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					dismissDialog();
					running = false;
					if (handler != null) {
						handler.removeCallbacks(countDownRunnable);
					}

					Logger.e(TAG, "跳转到MyVipActivity");
				}
			});

			layback.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					running = false;
					if (handler != null) {
						handler.removeCallbacks(countDownRunnable);
					}
					dismissDialog();
				}
			});
			
			// Any dismissal, including by the buttons or the finished countdown, stops the
			// runnable from reposting.
			dialog.setOnDismissListener(new OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface arg0) {
                    running = false;
                    if (handler != null) {
                        handler.removeCallbacks(countDownRunnable);
                    }
                    Logger.log(TAG, "监听返回键");
                }
            });
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void show(Context con, int hintnumber, boolean hasPlayed,
			OnQueueFinishListener listener) {
		// initQueue runs even when con is null, so the listener and a new total are stored before
		// the early return.
		initQueue(con, listener);
		if (null == con) {
			return;
		}

		showDialog(hintnumber, hasPlayed);
	}

	/**
	 * 恢复倒计时
	 */
	public void resumeCountDown() {
		try {
			Logger.log(TAG, "restartCountDown");
			// Resuming needs the dialog still showing and countTime above zero; it restarts from
			// the last second reached and redraws the current remaining number rather than a new
			// total.
			if (dialog != null && dialog.isShowing() && countDownRunnable != null
					&& countTextView != null && countTime > 0) {
				Logger.log(TAG, "restartCountDown继续排队倒计时counttime: "+countTime);
				running = true;
				countTextView.setText(currentNum + "");
				countTextView.setTag(countTime-1);
				countTextView.postDelayed(countDownRunnable, 1000);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 停止倒计时
	 */
	public void stopCountDown() {
		try {
			// Stopping only happens while the dialog is showing and running; the runnable is
			// removed from the text view it was posted on, and running is cleared so a pending run
			// would not repost.
			if (dialog != null && dialog.isShowing() && running) {
				running = false;
				if (handler != null) {
					handler.removeCallbacks(countDownRunnable);
				}
				if (countTextView != null) {
					countTextView.removeCallbacks(countDownRunnable);
				}
				Logger.log(TAG, "stopCountDown countime: "+countTime);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * After release, countDownRunnable and handler are null, so resumeCountDown on this object
	 * does nothing and a later getInstance call builds a new instance.
	 */
	public void release() {
		try {
			Logger.log(TAG, "stopRunableCountDown runflag: "+running);
			running = false;
			if (dialog != null) {
				dialog.dismiss();
				dialog = null;
				countTextView = null;
				countTime = 0;
				totalNum = 0;
				initialCountTime = 0;
				currentNum = 0;
				tickCount = 0;
				Logger.log(TAG, "dialog.dismiss");
			}
			if (handler != null) {
				handler.removeCallbacks(countDownRunnable);
				handler = null;
			}
			countDownRunnable = null;
			instance = null;
		} catch (Exception e) {
		}
	}


	/**
	 * Counters are reset only when the dialog is showing; otherwise dialog and counters are left
	 * as they are.
	 */
	private void dismissDialog() {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
			dialog = null;
			countTextView = null;
			countTime = 0;
			totalNum = 0;
			initialCountTime = 0;
			currentNum = 0;
			tickCount = 0;
		}
	}
}
