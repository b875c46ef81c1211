/*
 * A ScrollView that decides per gesture whether to take touch moves from its children, first by
 * fling speed and then by distance, and gives its first child a rubber-band pull at either scroll
 * end. onInterceptTouchEvent feeds a shared VelocityTracker and the accumulated dx and dy;
 * onTouchEvent passes events to handleTouch when a child was found in onFinishInflate. At the top
 * or bottom edge, moves shift the child by half the finger distance and save its original bounds
 * in originalRect; on release the child animates back, and a scroll position past 100 px is
 * smoothed to 86 dp.
 */
package com.pelvevik.autorun.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.ScrollView;

import com.pelvevik.autorun.util.DensityUtils;

public class DeviceTopScrollView extends ScrollView {

	private VelocityTracker velocityTracker;// 速度追踪器

	/**
	 * 速度计算单位(毫秒)
	 */
	private static final int velocityUnit = 1000;

	/**
	 * 最小滑动距离
	 */
	private int slideThreshold = DensityUtils.dip2px(getContext(), 20);

	private float lastX;
	private float lastY;
	private float accumulatedDx;
	private float accumulatedDy;

	private boolean intercepting = false;
	private boolean decided = false;

	/**
	 * originalRect being empty means the child sits at its laid-out place; isContentMoved reads
	 * exactly that.
	 */
	private Rect originalRect = new Rect(); // 移动前的位置
	private boolean moved = false;
	private View contentView;
	private float lastMoveY;

	public DeviceTopScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView();
	}

	public DeviceTopScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	public DeviceTopScrollView(Context context) {
		super(context);
		initView();
	}

	private void initView() {

	}

	public void resetContentPosition() {
		// 开启移动动画
		TranslateAnimation ta = new TranslateAnimation(0, 0,
				contentView.getTop(), originalRect.top);
		// The animation uses the displaced top and the saved top as its vertical deltas for 200
		// ms, while the layout call below puts the child back at once.
		ta.setDuration(200);
		contentView.startAnimation(ta);

		// 设置回到正常的布局位置
		contentView.layout(originalRect.left, originalRect.top,
				originalRect.right, originalRect.bottom);

		// Emptying the rect lets the next edge drag record fresh bounds.
		originalRect.setEmpty();
	}
	
	public void handleTouch(MotionEvent ev) {
		switch (ev.getAction()) {

		case MotionEvent.ACTION_UP:
			// 手指松开.
			if (isContentMoved()) {
				resetContentPosition();
			}
			moved = false;
			// scrolly is final so the posted runnable can read it; at density 2, 86 dp is 172 px,
			// so scrolly 300 scrolls by -128 and ends at 172. Posting defers the scroll until
			// after super.onTouchEvent has handled this UP.
			final int scrolly = getScrollY();
			Log.e("TAG", "up scrolly=" + scrolly);
			// 滚动超过100px时滚动到86dp的位置
			if (scrolly > 100) {
				post(new Runnable() {
					public void run() {
						DeviceTopScrollView.this.smoothScrollBy(0,
								DensityUtils.dip2px(DeviceTopScrollView.this.getContext(), 86) - scrolly);
					}
				});
			}
			break;

		case MotionEvent.ACTION_MOVE:
			Log.e("TAG","scrolly="+getScrollY());
			float previousY = lastMoveY;
			int move_dy;
			// The first move of a gesture has no previous y, so it shifts nothing. moved is
			// cleared on every UP.
			if (moved) {
				// previousY minus the current y is positive when the finger moves up; at an edge
				// the child shifts by half that, so a 40 px move down (move_dy -40) lowers it by
				// 20 px.
				move_dy = (int) (previousY - ev.getY());
			} else {
				move_dy = 0;
			}
			lastMoveY = ev.getY();

			if (isAtScrollEdge()) {
				// Bounds are saved only on the first displacement, so the rect keeps the
				// undisplaced position while later moves keep shifting the child.
				if (originalRect.isEmpty()) {
					originalRect.set(contentView.getLeft(), contentView.getTop(),
							contentView.getRight(), contentView.getBottom());
				}

				contentView.layout(contentView.getLeft(), contentView.getTop()
						- (move_dy / 2), contentView.getRight(), contentView
						.getBottom() - (move_dy / 2));

			}
			moved = true;
			break;

		default:
			break;
		}
	}

	public boolean isContentMoved() {
		return !originalRect.isEmpty();
	}

	public boolean isAtScrollEdge() {
		boolean status = false;
		// maxScrollY is how far the content can scroll; scrollY equal to 0 or to it means the view
		// is at the top or bottom edge.
		int maxScrollY = contentView.getMeasuredHeight() - getHeight();
		// 当前的y轴滚动位置

		int scrolly = getScrollY();
		// 允许的有滚动的顶部和底部
		if (scrolly == 0 || scrolly == maxScrollY)
			status = true;

		return status;
	}

	protected void onFinishInflate() {
		super.onFinishInflate();
		// Only the first child is used; with no child, contentView stays null and onTouchEvent
		// skips handleTouch.
		if (getChildCount() > 0) {
			contentView = getChildAt(0);
		}
	}

	private void releaseVelocityTracker() {
		velocityTracker.recycle();
		velocityTracker = null;
	}

	/**
	 * 记录速度采样
	 */
	private void addVelocitySample(MotionEvent event) {
		if (velocityTracker == null) {
			velocityTracker = VelocityTracker.obtain();
		}
		velocityTracker.addMovement(event);
	}

	/**
	 * 获取当前垂直*Y方向*的速度
	 * 
	 * @return 当前垂直的速度的绝对值
	 */
	private int getVelocityY() {
		velocityTracker.computeCurrentVelocity(velocityUnit);
		return Math.abs((int) velocityTracker.getYVelocity());
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Every event reaches the tracker before the switch, so the MOVE case always has a tracker
		// to compute from.
		addVelocitySample(ev);
		int action = ev.getAction();
		switch (action) {

		case MotionEvent.ACTION_DOWN:
			// A DOWN starts a new gesture: the sums, the last point and both flags are reset, and
			// the event still goes to super so the ScrollView records its own start.
			accumulatedDy = 0;
			accumulatedDx = 0;
			lastX = ev.getX();
			lastY = ev.getY();
			intercepting = false;
			decided = false;
			break;

		case MotionEvent.ACTION_MOVE:
			final float curX = ev.getX();
			final float curY = ev.getY();
			// The sums add absolute steps, so a finger moving back and forth still grows them.
			this.accumulatedDx += Math.abs(curX - lastX);
			this.accumulatedDy += Math.abs(curY - lastY);
			lastX = curX;
			lastY = curY;

			// 获取滑动速度
			velocityTracker.computeCurrentVelocity(velocityUnit);
			float yVelocity = Math.abs(velocityTracker.getYVelocity());
			float xVelocity = Math.abs(velocityTracker.getXVelocity());

			// 已经决策则，直接使用先前的决策
			if (decided) {
				return intercepting;
			}

			// 速度比较，做决定
			if (yVelocity >= 1000 || xVelocity >= 1000) {
				if (yVelocity > xVelocity * 2 / 3) {
					intercepting = true;
					decided = true;
					return true;
				} else if (xVelocity >= yVelocity * 2 / 3) {
					intercepting = false;
					decided = true;
					return false;
				}
			}

			// 速度不够！！ 使用距离继续比较！！
			if (accumulatedDy < this.slideThreshold * 2 / 3
					&& accumulatedDx < this.slideThreshold * 2 / 3) {
				// With a 20 dp threshold at density 2 (40 px), int math makes the floor 26 px:
				// below it on both axes nothing is decided, a vertical sum of 40 px or more
				// intercepts, and in between the larger sum wins, ties going to interception. The
				// MOVE case returns on every path and never reaches super.
				return false;// 距离尚不足以判断，先不拦截
			} else if (accumulatedDy >= this.slideThreshold) {
				intercepting = true;
				return true;
			} else if (accumulatedDx > accumulatedDy) {
				intercepting = false;
				return false;
			} else {
				intercepting = true;
				return true;
			}

		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// The tracker is recycled at the end of each gesture; onTouchEvent also releases it,
			// checking for null first.
			releaseVelocityTracker();
			break;

		default:
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		int action = ev.getAction();
		if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
				&& velocityTracker != null) {
			releaseVelocityTracker();
		}
		if (contentView != null) {

			// handleTouch runs before the ScrollView's own handling, so the rubber-band layout and
			// the posted snap come ahead of super.onTouchEvent.
			handleTouch(ev);
		}
		return super.onTouchEvent(ev);
	}
}
