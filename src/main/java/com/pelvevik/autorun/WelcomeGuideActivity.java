/*
 * Shows a first-run guide as a swipeable pager of five full-screen images, with a row of dots
 * marking the current page. onCreate builds the handler, sets the layout, and then wires the
 * pager, its adapter and the dots. The adapter builds each page through createPageView, which
 * relies on the inflater set in instantiateItem. Ordinary pages lead to login, the last page leads
 * to the main screen or the new-user help, and the skip view leads to the main screen. Each of
 * these exits clears the first-run guide flag in SettingsPrefs before finishing this activity.
 */
package com.pelvevik.autorun;

import android.support.annotation.NonNull;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.pelvevik.autorun.network.SettingsPrefs;
import com.pelvevik.autorun.util.DensityUtils;
import com.pelvevik.autorun.util.Logger;
import com.pelvevik.autorun.util.NetUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.RuntimePermissions;

/**
 * 
 * 启动欢迎引导页面
 */
@RuntimePermissions
public class WelcomeGuideActivity extends Activity {
    private final String TAG = WelcomeGuideActivity.class.getSimpleName();
    private Handler handler;
    private final int startPage = 1;
    private ImageView bgImage;
    private ViewPager viewPager;
    private LinearLayout dotLayout;
    private View skipView;
    int[] guideImages = { R.drawable.welcome_guide_example_bg1,
			R.drawable.welcome_guide_example_bg2,
			R.drawable.welcome_guide_example_bg3,
			R.drawable.welcome_guide_example_bg4,
			R.drawable.welcome_guide_example_bg5};
	/**
	 * Stays -1 until setupDots has built the dots, then becomes 0.
	 */
	private int currentPage = -1;
	private LayoutInflater inflater = null;
	
	/**
	 * True only until the first onResume, so the delayed message is posted once per activity
	 * instance.
	 */
	private boolean firstResume = true;
    private DisplayImageOptions displayOptions;
    
    class GuidePagerAdapter extends PagerAdapter{
        
    	@Override
		public int getCount() {
    		// The page count follows guideImages, so adding a drawable to the array adds both a
    		// page and a dot.
    		return guideImages == null ? 0 : guideImages.length;
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			// Each page view is also its own key object, so identity comparison is enough.
			return arg0 == arg1;
		}
		
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			Logger.log(TAG, "instantiateItem position=" + position);
			// The inflater is created on the first page request; createPageView uses it without a
			// null check, so pages must be built through this method.
			if(inflater == null) {
				inflater= LayoutInflater.from(getApplicationContext());
			}
			View v = createPageView(position, getCount());
			container.addView(v);
			return v;
	    }
		
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Only View keys are removed, matching what instantiateItem returns.
			if(object != null && object instanceof View) {
				container.removeView((View)object);
			}
		}
    }
	
    public WelcomeGuideActivity() {
        // Images are decoded without memory or disk caching and in RGB_565, which uses 2 bytes per
        // pixel instead of 4 for ARGB_8888; a missing or failed image shows white_bg.
        displayOptions = new DisplayImageOptions.Builder()
        .showImageForEmptyUri(R.drawable.white_bg)
        .showImageOnFail(R.drawable.white_bg)
        .cacheInMemory(false)
        .cacheOnDisk(false)
        .bitmapConfig(Bitmap.Config.RGB_565)
        .build();
    }
    
    /**
     * The flag is cleared first, so later launches skip the guide even if the login launch then
     * throws; an exception before finish leaves this screen open.
     */
    private void startLoginActivity() {
        try {
            SettingsPrefs.setFirstRunGuide(getApplicationContext(), false);
            LoginActivity.launchLoginWithOptions(WelcomeGuideActivity.this, false, false, false);
            finish();
        } catch(Exception e) {
            e.printStackTrace();
        }
    }
    
    private void startMainActivity() {
        try {
            SettingsPrefs.setFirstRunGuide(getApplicationContext(), false);
            MainActivity.launchWithFlags(WelcomeGuideActivity.this, false);
            finish();
        } catch(Exception e) {
            e.printStackTrace();
        }
    }
    
    private void startNewUserHelpActivity() {
        try {
            SettingsPrefs.setFirstRunGuide(getApplicationContext(), false);
            WelcomeNewUserHelpActivity.start(WelcomeGuideActivity.this);
            finish();
        } catch(Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * The last index, total - 1 (for example 4 of 5), gets the end layout with old-user and
     * new-user buttons. Other pages get the plain layout with a login button. An index at or past
     * total, or a non-positive total, gets the plain layout with no image or listeners. Any
     * exception is printed, and the view is returned as far as it was built, possibly null.
     */
    private View createPageView(int index, int total) {
		View v = null;
        try {
		if(total <= 0 || total <= index) {
			v = inflater.inflate(
					R.layout.viewpager_welcome_guide_item,
					viewPager, false);
			return v;
		}
		
		ImageView bg;
		boolean isEnd = index == total - 1;
		if(isEnd) {
			v = inflater.inflate(
					R.layout.viewpager_welcome_guide_end_item,
					viewPager, false);
			bg = (ImageView)v.findViewById(R.id.imageView);
            View oldUser = v.findViewById(R.id.oldUser);
            View newUser = v.findViewById(R.id.newUser);
            oldUser.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startMainActivity();
                }
            });
            newUser.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startNewUserHelpActivity();
                }
            });
		} else {
			v = inflater.inflate(
					R.layout.viewpager_welcome_guide_item,
					viewPager, false);
			bg = (ImageView)v.findViewById(R.id.imageView);
			v.findViewById(R.id.goLogin).setOnClickListener(view -> startLoginActivity());
		}
		ImageLoader.getInstance().displayImage(
				"drawable://" + guideImages[index], bg, displayOptions);
        } catch(Exception e) {
            e.printStackTrace();
        }
		return v;
	}
	
	/**
	 * Adds one 8dp dot per page with 4dp margins on each side. At density 2.0 that is 16 px dots
	 * with 8 px margins. Returns without setting a listener when dotContainer is null or total is not
	 * positive.
	 */
	private void setupDots(ViewPager pager, LinearLayout dotContainer, int total) {
		if(dotContainer == null || total <=0) {
			return;
		}
		// Old dots are cleared so that a second call does not append a second row.
		dotContainer.removeAllViews();
		final int dp8 = DensityUtils.dip2px(getApplicationContext(), 8);
		final int dp4 = dp8/2;
		final ImageView[] dots = new ImageView[total];
		for(int i=0;i<total;i++) {
			ImageView iv = new ImageView(WelcomeGuideActivity.this);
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
				// The modulo keeps the index inside the dots array; for example, with 5 pages,
				// position 7 maps to dot 2. This adapter's positions 0..4 pass through unchanged.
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
		// The first dot is selected directly instead of waiting for a page-change callback.
		currentPage = 0;
		dots[currentPage].setSelected(true);
		pager.setCurrentItem(currentPage);
	}
	
    private void initHandler() {
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    // Messages that arrive after the activity has finished are dropped.
                    if (NetUtil.isActivityFinished(WelcomeGuideActivity.this)) {
                        Logger.log(TAG, "Activity finished");
                        return;
                    }
                    switch (msg.what) {
                    case startPage:

                        break;
                    default:
                        break;
                    }
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }
        };
    }
    
	/**
	 * Views are looked up before setupViewPager, which needs viewPager and dotLayout. An exception
	 * anywhere here skips the remaining steps, including the skip listener.
	 */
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
            // Keeps one page on each side of the current one, so at most three of the five pages
            // exist at once.
            viewPager.setOffscreenPageLimit(1);
            viewPager.setAdapter(new GuidePagerAdapter());
            setupDots(viewPager, dotLayout, guideImages.length);
	    } catch(Exception e) {
            e.printStackTrace();
	    }
	}
	/**
	 * Launches with a plain intent; a failure is printed and the caller continues.
	 */
	public static void start(Activity a) {
	    try {
	        a.startActivity(new Intent(a, WelcomeGuideActivity.class));
	    } catch(Exception e) {
	        e.printStackTrace();
	    }
	}
	
	/**
	 * Runs only once READ_PHONE_STATE is granted and does nothing beyond logging.
	 */
	@NeedsPermission("android.permission.READ_PHONE_STATE")
    void onReadPhoneStateAllowed() {
	    Logger.log(TAG, "allow read phone state");
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The handler must exist before onResume posts to it.
		initHandler();
        setContentView(R.layout.activity_welcome_guide);
        initViews();
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode,
	        @NonNull String[] permissions, @NonNull int[] grantResults) {
	    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	    // Results are handed to WelcomeGuidePermissionHelper together with this activity.
	    WelcomeGuidePermissionHelper.onPermissionResult(this, requestCode, grantResults);
	}
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.log(TAG, "WelcomeGuideActicvity onDestroy");
        if (handler != null) {
            // Dropping every pending message keeps the delayed startPage message from arriving
            // after destroy.
            handler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
        Logger.log(TAG, "WelcomeGuideActicvity onPause");
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        Logger.log(TAG, "WelcomeGuideActicvity onResume");
        
        // Copying the flag before clearing it lets only the first resume post startPage, 1000 ms
        // later; later resumes post nothing.
        boolean first = firstResume;
        if(firstResume) {
            firstResume = false;
        }
        if(first) {
            handler.sendEmptyMessageDelayed(startPage, 1000);
        }
    }
}
