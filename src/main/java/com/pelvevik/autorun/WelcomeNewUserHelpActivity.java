/*
 * Shows a new-user help pager of four images with page dots. The user leaves for the main screen
 * by tapping the skip view or by swiping left past the last page. onCreate builds the handler,
 * reuses the guide layout, looks up the views and sets up the pager. The adapter builds pages
 * through createPageView, using the inflater that instantiateItem creates. A touch listener on the
 * pager records each gesture in the down and move fields and a VelocityTracker, decides on release
 * whether to exit, and otherwise returns false so the pager still pages normally.
 */
package com.pelvevik.autorun;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.pelvevik.autorun.util.DensityUtils;
import com.pelvevik.autorun.util.Logger;
import com.pelvevik.autorun.util.NetUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;

/**
 * 
 * 新用户引导页面
 */
public class WelcomeNewUserHelpActivity extends Activity {
    private final String TAG = WelcomeNewUserHelpActivity.class.getSimpleName();
    private Handler handler;
    private ImageView bgImage;
    private ViewPager viewPager;
    private LinearLayout dotLayout;
    private View skipView;
    int[] helpImages = { R.drawable.new_user_help_img1,
            R.drawable.new_user_help_img2,
            R.drawable.new_user_help_img3,
            R.drawable.new_user_help_img4};
	private int currentPage = -1;
	private LayoutInflater inflater = null;
	
    /**
     * downX, downY and downTime are set on ACTION_DOWN; of these, only downX is read again, on
     * release.
     */
    private int downX = 0;
    private int downY = 0;
    private long downTime = 0;
    /**
     * minX is the leftmost x reached in the current gesture; hasRightMove becomes true once the
     * finger returns at least 50 px to the right of it.
     */
    private int minX = 0;
    private boolean hasRightMove = false;
    /**
     * Replaced at each ACTION_DOWN so velocity reflects one gesture only.
     */
    private VelocityTracker velocityTracker = null;
    /**
     * Fling bounds from ViewConfiguration; maxVelocity caps the computed velocity.
     */
    private int maxVelocity = 0;
    private int minVelocity = 0;
	
    class HelpPagerAdapter extends PagerAdapter{
        
    	@Override
		public int getCount() {
    		// The page count follows helpImages, so each added drawable adds a page and a dot.
    		return helpImages == null ? 0 : helpImages.length;
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}
		
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			Logger.log(TAG, "instantiateItem position=" + position);
			// Created on the first page request; createPageView relies on it without a null check.
			if(inflater == null) {
				inflater= LayoutInflater.from(getApplicationContext());
			}
			View v = createPageView(position, getCount());
			container.addView(v);
			return v;
	    }
		
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			if(object != null && object instanceof View) {
				container.removeView((View)object);
			}
		}
    }
    
    private DisplayImageOptions displayOptions;
    public WelcomeNewUserHelpActivity() {
        // No memory or disk caching and RGB_565 decoding, at half the bytes per pixel of
        // ARGB_8888; a missing or failed image shows white_bg.
        displayOptions = new DisplayImageOptions.Builder()
        .showImageForEmptyUri(R.drawable.white_bg)
        .showImageOnFail(R.drawable.white_bg)
        .cacheInMemory(false)
        .cacheOnDisk(false)
        .bitmapConfig(Bitmap.Config.RGB_565)
        .build();
    }
    
    /**
     * Unlike the guide's exits, this one changes no SettingsPrefs flag; an exception before finish
     * leaves this screen open.
     */
    private void startMainActivity() {
        try {
            MainActivity.launchWithFlags(WelcomeNewUserHelpActivity.this, false);
            finish();
        } catch(Exception e) {
            e.printStackTrace();
        }
    }
    
    private View createPageView(int index, int total) {
		View v = null;
        try {
		if(total <= 0 || total <= index) {
			return v;
		}
		
		ImageView bg;
		v = inflater.inflate(
				R.layout.viewpager_welcome_new_user_help_item,
				viewPager, false);
        bg = (ImageView)v.findViewById(R.id.imageView);
		
		ImageLoader.getInstance().displayImage(
				"drawable://" + helpImages[index], bg, displayOptions);
        } catch(Exception e) {
            e.printStackTrace();
        }
		return v;
	}
	
	private void setupDots(ViewPager pager, LinearLayout dotContainer, int total) {
		if(dotContainer == null || total <=0) {
			return;
		}
		// Clearing first keeps a repeated call from appending a second row of dots.
		dotContainer.removeAllViews();
		final int dp8 = DensityUtils.dip2px(getApplicationContext(), 8);
		// Integer division rounds down; for example, a dp8 of 21 px gives 10 px margins on each
		// side.
		final int dp4 = dp8/2;
		final ImageView[] dots = new ImageView[total];
		for(int i=0;i<total;i++) {
			ImageView iv = new ImageView(WelcomeNewUserHelpActivity.this);
			LinearLayout.LayoutParams parms = new LinearLayout.LayoutParams(ListView.LayoutParams.MATCH_PARENT,
					ListView.LayoutParams.MATCH_PARENT);
			parms.width = dp8;
			parms.height = dp8;
			parms.setMargins(dp4, 0, dp4, 0);
			iv.setLayoutParams(parms);
			iv.setScaleType(ScaleType.FIT_XY);
			iv.setImageResource(R.drawable.welcome_guide_viewpager_dot_bg);
			dotContainer.addView(iv);
			dots[i] = iv;
		}
		final int count = total;
		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int arg0) {
				// Keeps the index inside the dots array; with 4 pages, position 6 maps to dot 2.
				int page = arg0 % count;
				for(int i=0;i<count;i++) {
					if(i == page) {
						dots[i].setSelected(true);
					} else {
						dots[i].setSelected(false);
					}
				}
				Logger.log(TAG, "onPageSelected page=" + arg0);
			}
			
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}
			
			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});
		// Selects the first dot directly rather than waiting for a page-change callback.
		currentPage = 0;
		dots[currentPage].setSelected(true);
		pager.setCurrentItem(currentPage);
	}
	
    private void initHandler() {
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    // Messages arriving after the activity has finished are dropped.
                    if (NetUtil.isActivityFinished(WelcomeNewUserHelpActivity.this)) {
                        Logger.log(TAG, "Activity finished");
                        return;
                    }
                    switch (msg.what) {
                    
                    default:
                        break;
                    }
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }
        };
    }
    
	private void initViews() {
        try {
            bgImage = (ImageView)findViewById(R.id.bgView);
            viewPager = (ViewPager)findViewById(R.id.viewPager);
            skipView = findViewById(R.id.skipView);
            dotLayout = (LinearLayout)findViewById(R.id.viewPager_dot);
            setupViewPager();
            skipView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startMainActivity();
                }
            });
        } catch(Exception e) {
            e.printStackTrace();
        }
	}
	
    private void setupViewPager() {
	    try {
            // One page is kept on each side of the current one, so at most three of the four exist
            // at once.
            viewPager.setOffscreenPageLimit(1);
            viewPager.setAdapter(new HelpPagerAdapter());
            setupDots(viewPager, dotLayout, helpImages.length);
            
            // These fling thresholds are in pixels per second, scaled for the screen density.
            ViewConfiguration configuration = ViewConfiguration.get(getApplicationContext());
            maxVelocity = configuration.getScaledMaximumFlingVelocity();
            minVelocity = configuration.getScaledMinimumFlingVelocity();
            Logger.log(TAG, "mMaxVelocity=" + maxVelocity + ",mMinVelocity=" + minVelocity);
            viewPager.setOnTouchListener(new View.OnTouchListener() {
                
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    // A new gesture recycles the old tracker so earlier movements do not affect
                    // its velocity.
                    if(event.getAction() == MotionEvent.ACTION_DOWN) {
                        if(velocityTracker != null) {
                            velocityTracker.recycle();
                            velocityTracker = null;
                        }
                    }
                    if(velocityTracker == null) {
                        velocityTracker = VelocityTracker.obtain();
                    }
                    // Every event, including the down and up events, feeds the tracker before the
                    // switch reads it.
                    velocityTracker.addMovement(event);


                    switch(event.getAction()){
                    case MotionEvent.ACTION_DOWN:
                        downX = (int)event.getX();
                        minX = downX;
                        downY = (int)event.getY();
                        downTime = event.getDownTime();
                        hasRightMove = false;

                        break;
                    case MotionEvent.ACTION_MOVE:
                        // Follows the finger's leftmost point so that a later rightward turn can
                        // be measured from it.
                        if(minX > event.getX()) {
                            minX = (int)event.getX();
                        }
                        // For example, going down at 600, moving left to 300 and back to 360 gives
                        // 60 ≥ 50, so a left swipe that turns back does not exit.
                        if(event.getX() - minX >= 50) {
                            hasRightMove = true;
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        // Velocity is in pixels per second, capped at maxVelocity; negative values
                        // mean leftward.
                        velocityTracker.computeCurrentVelocity(1000, maxVelocity);
                        float speedX = velocityTracker.getXVelocity(event.getPointerId(0));
                        Logger.log(TAG, "speed x=" + speedX +",hasRightMove=" + hasRightMove);
                        // Exits only on the last page (index 3) with no rightward turn, and only
                        // if the finger ended over 240 px left of where it went down or moved left
                        // faster than 1000 px/s. For example, down at 700 and up at 420 gives
                        // -280, so it exits; returning true consumes the up event.
                        if(hasRightMove == false && viewPager.getCurrentItem() == helpImages.length-1) {
                            if((event.getX() - downX) < -240 || speedX < -1000) {  //向左  
                                startMainActivity();
                                return true;
                            }
                        }

                        break;
                    }

                    // Returning false lets the ViewPager handle the event and page normally.
                    return false;
                
                
                }
            });
	    } catch(Exception e) {
            e.printStackTrace();
	    }
	}
	/**
	 * Launches with a plain intent; a failure is printed and the caller continues.
	 */
	public static void start(Activity a) {
	    try {
	        a.startActivity(new Intent(a, WelcomeNewUserHelpActivity.class));
	    } catch(Exception e) {
	        e.printStackTrace();
	    }
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initHandler();
        // Reuses the guide's layout, so it must provide the bgView, viewPager, skipView and
        // viewPager_dot IDs.
        setContentView(R.layout.activity_welcome_guide);
        initViews();
	}
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.log(TAG, "onDestroy");
        // Removes every pending message so nothing reaches the handler after destroy.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with MobclickAgent.onResume in onResume to bracket the analytics session for this
        // screen.
        MobclickAgent.onPause(this);
        Logger.log(TAG, "onPause");
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        Logger.log(TAG, "onResume");
    }
}
