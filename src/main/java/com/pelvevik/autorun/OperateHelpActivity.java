/*
 * Runs a one-minute help screen that rotates three help images in an auto-scrolling pager while a
 * progress bar fills, then opens PlayerActivity. onCreate builds the handler, then the views and
 * pager, and then posts the first one-second tick. Each tick moves the bar forward by a random
 * step and re-posts itself until sixty ticks have run. After that it clears the help flag and
 * starts PlayerActivity with this activity's own intent. The player's result is handed back to
 * this activity's caller, and then this activity finishes. Auto-scroll stops in onPause and starts
 * again in onResume, guarded by pagerReady and autoScrolling.
 */
package com.pelvevik.autorun;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelvevik.app.PlayerActivity;
import com.pelvevik.autorun.util.DensityUtils;
import com.pelvevik.autorun.util.Logger;
import com.pelvevik.autorun.util.NetUtil;
import com.pelvevik.autorun.view.SelfScrollViewPager;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class OperateHelpActivity extends Activity{
    private static final String TAG=OperateHelpActivity.class.getSimpleName();
    /**
     * Delay between progress ticks, in seconds; it is multiplied by 1000 when messages are posted.
     */
    private final int tickInterval=1;//秒
    /**
     * Number of ticks before the bar is forced full and the player starts.
     */
    private final int totalSeconds=60;
    private final int maxProgress=1000;
    private ProgressBar progressBar;
    private TextView tipView;
    private LinearLayout dotLayout;
    private ImageView bgView;
    private SelfScrollViewPager pager;
    private Handler handler;
    private boolean pagerReady=false;
    private boolean autoScrolling=false;
    private int progress=0;
    private int elapsedSeconds=0;
    /**
     * Images are kept in neither the memory cache nor the disk cache, and RGB_565 uses two bytes
     * per pixel. The same default drawable appears while loading, for an empty URI and on failure.
     */
    private DisplayImageOptions displayOptions=new DisplayImageOptions.Builder()
            .showStubImage(R.drawable.app_image_default_corner)          //设置图片下载期间显示的图片
            .showImageForEmptyUri(R.drawable.app_image_default_corner)  //设置图片Uri为空或是错误的时候显示的图片
            .showImageOnFail(R.drawable.app_image_default_corner)       //设置图片加载或解码过程中发生错误显示的图片
            .cacheInMemory(false)                        //设置下载的图片是否缓存在内存中
            .cacheOnDisk(false)                          //设置下载的图片是否缓存在SD卡中
            .bitmapConfig(Bitmap.Config.RGB_565)
            .build();                                   //创建配置过得DisplayImageOption对象

    private List<View> createHelpPages(SelfScrollViewPager pager,int[] images){
        List<View> helpImages=new ArrayList<View>();
        try{
            View item=null;
            ImageView imgView=null;
            LayoutInflater inflater= LayoutInflater.from(this);

            if(images!=null && images.length>0){
                for(int i=0;i<images.length;i++){
                    // attachToRoot is false because the pager receives these views through
                    // setViews, not by attachment here.
                    item=(LinearLayout)inflater.inflate(R.layout.viewpager_operate_help_item,pager,false);
                    imgView=(ImageView)item.findViewById(R.id.image);
                    String uri="drawable://"+images[i];
                    ImageLoader.getInstance().displayImage(uri, imgView,displayOptions); // 异步加载图片
                    helpImages.add(item);
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return helpImages;
    }

    /**
     * Adds one 5dp dot per page and selects dot 0. It also installs the page listener that keeps
     * exactly one dot selected. With count 0 or a null container it does nothing, so no listener
     * is set.
     */
    private void setupDots(SelfScrollViewPager viewPager,LinearLayout dotViewGroup,final int count){
        if(dotViewGroup!=null && count>0){
            dotViewGroup.removeAllViews();

            int dotWidth=DensityUtils.dip2px(getApplicationContext(),5);
            final ImageView[] dots=new ImageView[count];
            ImageView imageView;
            LinearLayout.LayoutParams params;
            for(int i=0;i<count;i++){
                imageView=new ImageView(this);
                // The -1 (MATCH_PARENT) size is replaced at once by the square dot size; the 5
                // margins are raw pixels, not dp.
                params=new LinearLayout.LayoutParams(-1,-1);
                params.width=dotWidth;
                params.height=dotWidth;
                params.setMargins(5,0,5,0);
                imageView.setLayoutParams(params);
                imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                imageView.setImageResource(R.drawable.viewpager_dot_bg2);
                dotViewGroup.addView(imageView);

                dots[i]=imageView;
            }

            viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int i, float v, int i2) {

                }

                @Override
                public void onPageSelected(int position) {
                    // Maps any reported position onto a dot, e.g. position 4 with 3 dots selects
                    // dot 1.
                    position%=count;//防止越界
                    for(int j=0;j<count;j++){
                        if(j==position){
                            dots[j].setSelected(true);
                        }else{
                            dots[j].setSelected(false);
                        }
                    }
                }

                @Override
                public void onPageScrollStateChanged(int i) {

                }
            });


            dots[0].setSelected(true);
            viewPager.setCurrentItem(0);
        }
    }


    /**
     * Each message with what == 1 is one second of the countdown. Ticks that arrive after the
     * activity has finished are dropped.
     */
    private void initHandler(){
        handler=new Handler(){
            @Override
            public void handleMessage(Message msg) {
                try{
                    boolean isFinished=NetUtil.isActivityFinished(OperateHelpActivity.this);
                    if(isFinished){
                        Logger.e(TAG,"Activity finished");
                        return;
                    }
                    int what=msg.what;
                    int max=maxProgress;
                    if(what==1){
                        elapsedSeconds++;

                        if(elapsedSeconds<totalSeconds){
                            Random random=new Random();
                            // The step is random in [0, left/countDown), so growth is spread over
                            // the remaining ticks. For example, on the first tick with progress 0:
                            // left = 1000 and countDown = 59, so the step is between 0 and 15.
                            int left=maxProgress-progress;
                            int countDown=totalSeconds-elapsedSeconds;
                            int randNum=random.nextInt(left/countDown);

                            progress+=randNum;
                            progressBar.setProgress(progress);
                            Logger.e(TAG,"curTime="+elapsedSeconds+", progress="+progress+", step="+randNum);

                            handler.sendEmptyMessageDelayed(1,tickInterval*1000);
                        }else{
                            progressBar.setProgress(max);
                            handler.removeCallbacksAndMessages(null);

                            DeviceDetailActivity.setHelpNeeded(OperateHelpActivity.this,false);
                            // The incoming intent is reused, so any extras it carries go on to
                            // PlayerActivity.
                            Intent intent=getIntent();
                            intent.setClass(getApplicationContext(),PlayerActivity.class);
                            OperateHelpActivity.this.startActivityForResult(intent,1);
                        }

                        // Tips change at tick 1 and tick 20. From tick 41 on, tip 3 is set again
                        // on every tick, including the final one.
                        if(elapsedSeconds<=1){
                            tipView.setText(R.string.operate_help_tip1);
                        }else if(elapsedSeconds==20){
                            tipView.setText(R.string.operate_help_tip2);
                        }else if(elapsedSeconds>40){
                            tipView.setText(R.string.operate_help_tip3);
                        }
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        };
    }

    private void initViews(){
        try{
            bgView=(ImageView)findViewById(R.id.bgView);
            pager=(SelfScrollViewPager)findViewById(R.id.selfScrollViewPager);
            dotLayout=(LinearLayout)findViewById(R.id.viewPager_dot);
            progressBar=(ProgressBar)findViewById(R.id.progressBar);
            tipView=(TextView)findViewById(R.id.tipView);

            // The bar runs on a 0..1000 scale so that small random steps still show.
            progressBar.setMax(maxProgress);

            loadHelpImages();
            String uri="drawable://"+R.drawable.operate_help_bg;
            ImageLoader.getInstance().displayImage(uri, bgView,displayOptions); // 异步加载图片
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private void loadHelpImages(){
        try{
            int[] images={R.drawable.gua_help_image1,
                    R.drawable.gua_help_image2,
                    R.drawable.gua_help_image3};

            int count=images.length;
            if(count>0){
                // Dots are set up before the pages are handed to the pager.
                setupDots(pager,dotLayout,count);

                List<View> linkedViews=createHelpPages(pager,images);
                pager.setViews(linkedViews,linkedViews.size());
                // Set only after setViews succeeds, so if setup throws, the auto-scroll calls stay
                // no-ops.
                pagerReady=true;

                startAutoScroll();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    private void startAutoScroll(){
        // autoScrolling stops a repeated onResume from enabling auto-scroll twice.
        if(pagerReady && !autoScrolling && pager!=null){
            autoScrolling=true;
            pager.setAutoScroll(true);
        }
    }
    private void stopAutoScroll(){
        if(pager!=null && pagerReady){
            autoScrolling=false;
            pager.setAutoScroll(false);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        setResult(resultCode,data);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The handler must exist before initViews and before the first tick is posted.
        initHandler();
        setContentView(R.layout.activity_operate_help);
        initViews();

        handler.sendEmptyMessageDelayed(1,tickInterval*1000);
    }

    @Override
    public void onDestroy() { 
        super.onDestroy();
        Logger.e(TAG,"OperateHelpActivity onDestroy");
        if(handler!=null){
            // Drops any pending tick so none runs after destruction.
            handler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    public void onPause() { 
        super.onPause();  
        MobclickAgent.onPause(this);                    //友盟统计
        Logger.e(TAG,"OperateHelpActivity onPause");

        stopAutoScroll();
    }   
    
    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);	            	//友盟统计
        Logger.e(TAG,"OperateHelpActivity onResume");

        try{
            startAutoScroll();
        }catch (Exception e){
            e.printStackTrace();
        }

    }
}
