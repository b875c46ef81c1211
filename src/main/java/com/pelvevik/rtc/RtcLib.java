/*
 * Captures Android camera preview and microphone audio and feeds both into a native session, with
 * all state static so the process holds one session. setFrameAvaListener must supply the
 * SurfaceTexture before startCam, or startCam returns false. startCam sets up the handlers, the
 * AudioMgr and the native handle. switchCamImp opens a camera into that texture, and each texture
 * frame calls native update. The first frame after an open starts a repeating autofocus loop. The
 * onOpen and onClose methods relay to the RtcListener on mMainHandler's thread, and stopCam
 * releases the camera, the audio and the native session, then quits that thread.
 */
package com.pelvevik.rtc;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import com.pelvevik.lgplayer.LGUtil;
import com.pelvevik.media.player.IjkMediaPlayer;

import java.util.List;

public class RtcLib {
	 static{
			// The native library is loaded only while LGUtil reports loading enabled; a link
			// failure is recorded by turning that flag off.
			if (LGUtil.getIsLoadLibrary()) {
			    try {
			        IjkMediaPlayer.loadLibrary();
			    } catch (UnsatisfiedLinkError e) {
			        LGUtil.setIsLoadLibrary(false);
			    }
			}
	 }
	 protected native static void setPreviewSize(int wid,int height);
	 protected native static void begincam();
	 protected native static void sndaudio(byte[] data);
	 protected native static void update();
	 protected native static long start(String str,int width,int height);
	 protected native static long stop(long handle);
	 public native static boolean init();
	 public native static void setAutoScale(boolean bAuto);
	 public native static boolean uninit();
	 /**
	  * Created by startCam on the calling thread's Looper and used to run and reschedule
	  * mUpdateBeginRunnable.
	  */
	 static Handler mHandler=null;
	 private static SurfaceTexture mTex=null;
	 /**
	  * Native session handle; 0 means no session, which is how startCam and stopCam decide whether
	  * to create or tear down.
	  */
	 private static long pRtc=0;
	 private static Camera.Parameters mParameters;
	 private static Thread startPreviewThread=null;
	 
	 /**
	  * Index of the selected camera, or -1 when none is selected; stopCam resets it.
	  */
	 private static int mCurrentFront=-1;
	 /**
	  * A count of 0 means not yet queried, so switchCamImp calls getCameraInfo; a facing index
	  * stays -1 when no camera has that facing.
	  */
	 private static int iCameraCnt=0;
	 private static int iFontCameraIndex=-1;
	 private static int iBackCameraIndex=-1;
	 private static Activity mActivity=null;
	
	 public interface RtcListener{
		 boolean onOpenAudio();
		 boolean onOpenCam();
		 void onStopAudio();
		 void onStopCam();
	 }
	 public static void closeAudioDevice(){
		 stopAudio();
	 }
	 /**
	  * The pending autofocus runnable is removed before release so it cannot act on a released
	  * camera; every failure, including a null mHandler, lands in an empty catch.
	  */
	 private static void closeCamera(){
		 try{
			 mHandler.removeCallbacks(mUpdateBeginRunnable);
			
		 }catch(Exception e){
			 
		 }
		 try {
			 if(mCamera!=null){
				 mCamera.stopPreview();
				 mCamera.release();
				 mCamera=null;
			 }
		 } catch (Exception e) {
		 } 
		
	 }
	 public static void closeCameraDevice(){
		 closeCamera();
	 }
	 @SuppressLint("NewApi")
	protected static  void getCameraInfo() { // 获取摄像头信息  
	        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();  
	        iCameraCnt = Camera.getNumberOfCameras();  
	        if (iCameraCnt == 0)  
	            return;  
	        // With several cameras of one facing, the last index found wins.
	        for (int i = 0; i < iCameraCnt; i++) {  
	            Camera.getCameraInfo(i, cameraInfo);  
	            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {  
	                iFontCameraIndex = i;  
	            } else if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {  
	            	iBackCameraIndex = i;  
	            }  
	        }  
	 }	 
	 /**
	  * Converts the Surface rotation constant to degrees; any other value gives 0.
	  */
	 private static int getDisplayRotation(Activity activity) {  
	        int rotation = activity.getWindowManager().getDefaultDisplay()  
	                .getRotation();  
	        switch (rotation) {  
	        case Surface.ROTATION_0:  
	            return 0;  
	        case Surface.ROTATION_90:  
	            return 90;  
	        case Surface.ROTATION_180:  
	            return 180;  
	        case Surface.ROTATION_270:  
	            return 270;  
	        }  
	        return 0;  
	    }  
	 @SuppressLint("NewApi")
	public static void setCameraDisplayOrientation(Activity activity){
	        if(mCamera==null||mCurrentFront<0)
	        	return;
		 	Camera.CameraInfo camInfo = new Camera.CameraInfo(); 
		    Camera.getCameraInfo(mCurrentFront, camInfo);  
		    int degrees = getDisplayRotation(activity);  
		    int result;  
		    // Example: front camera with orientation 270 and display at 0 gives 270, mirrored to
		    // 90. A back camera with orientation 90 and display at 90 gives (90-90+360)%360 = 0.
		    if (camInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {  
		        result = (camInfo.orientation + degrees) % 360;  
		        result = (360 - result) % 360; // compensate the mirror  
		    } else { // back-facing  
		        result = (camInfo.orientation - degrees + 360) % 360;  
		    }  
		    mCamera.setDisplayOrientation(result);  
	 }
	 protected static void onCloseAudio(){
		 // The listener is notified on mMainHandler's looper thread before the recorder stops
		 // there.
		 mMainHandler.post(new Runnable() {
				@Override
				public void run() {
					if(mRtcListener!=null)
						mRtcListener.onStopAudio();
					stopAudio();
				}
			});
	 }
	 protected static void onCloseCam(){
		 mMainHandler.post(new Runnable() {
				@Override
				public void run() {
					if(mRtcListener!=null)
						mRtcListener.onStopCam();
					closeCamera();
				}
			});
	 }
	 /**
	  * Always returns true; the listener's own return value is discarded.
	  */
	 protected static boolean onOpenAudio(){
		 mMainHandler.post(new Runnable() {
			@Override
			public void run() {
				if(mRtcListener!=null)
					mRtcListener.onOpenAudio() ;
			}
		});
		return true;
	 }
	 protected static boolean onOpenCam(){
		 mMainHandler.post(new Runnable() {
				@Override
				public void run() {
					if(mRtcListener!=null)
						mRtcListener.onOpenCam() ;
				}
			});
		return true;
	 }
	 /**
	  * Exceptions from AudioMgr are swallowed, including a null mAudioMgr before startCam, so this
	  * always reports true.
	  */
	 private static boolean openAudio(){
		 try{
			 mAudioMgr.startRecAudio();
		 }catch(Exception e){
			 
		 }
		 return true;
	 }
	 public static void openAudioDevice(){
		 openAudio();
	 }
	 /**
	  * With false, switchCamImp picks the back camera first when none is selected, or reopens the
	  * current one; begincam runs only after a successful open.
	  */
	 public static void openCameraDevice(){
		 if(switchCamImp(false))
			 begincam();
	 }
	 
	 @SuppressLint("NewApi")
	protected static void setFrameAvaListener(SurfaceTexture tex){
		 mTex=tex;
		 tex.setOnFrameAvailableListener(new SurfaceTexture.OnFrameAvailableListener() {
				
				@Override
				public void onFrameAvailable(SurfaceTexture arg0) {
					update();
					// bUpdateBegin makes only the first frame after each open (switchCamImp clears
					// it) post the autofocus loop.
					if(!bUpdateBegin){
						bUpdateBegin=true;
						mHandler.post(mUpdateBeginRunnable);
					}
				}
			});
	 }
	 /**
	  * The returned value is true when a native session exists, whether it was created by this
	  * call or an earlier one.
	  */
	 public static boolean startCam(Activity act,String str,int width,int height){
		 
		 // mHandler and mActivity are replaced on every call. new Handler() binds to the calling
		 // thread's Looper, so the caller needs one, such as the UI thread.
		 mHandler=new Handler();
		 mActivity=act;
		 if(mTex==null)
			 return false;
		 // The audio manager, the looper thread and the native session are created only when no
		 // session exists; recorded audio goes straight to sndaudio.
		 if(pRtc==0){
			 mAudioMgr=new AudioMgr();
			 mAudioMgr.setAudioCallBack(new AudioMgr.IAudioCallBack() {
				
				@Override
				public void onDataComing(byte[] data) {
					sndaudio(data);
				}
			});
			 // Dedicated looper thread for mMainHandler. stopCam quits it.
			 new Thread(new Runnable() {
				
				@Override
				public void run() {
					Looper.prepare();
					mMainHandler=new Handler();
					Looper.loop();
				}
			}).start();
			// A 0 result leaves pRtc at 0, so startCam reports false and a later call goes through
			// this block again.
			pRtc=start(str, width, height);
		 }
		
		 return pRtc!=0;
	 }
	 private static boolean stopAudio(){
		 try{
			 mAudioMgr.stopRecAudio();
		 }catch(Exception e){
			 
		 }
		 return true;
	 }
	 /**
	  * The order matters: camera and audio capture stop before the native session is stopped and
	  * its handle cleared. The looper thread is quit in both branches, and true is returned only
	  * when a session was running.
	  */
	 public static boolean stopCam(){
		
		 if(pRtc!=0){
			 closeCamera();
			 stopAudio();
			 stop(pRtc);
			 pRtc=0;
			 if(mMainHandler!=null){
				 mMainHandler.getLooper().quit();
			 }
			 mCurrentFront=-1;
			 return true;
		 }else{
			 if(mMainHandler!=null){
				 mMainHandler.getLooper().quit();
			 }
			 
		 }
		 return false;
	 }
	
	 public static boolean switchCam(){
		return switchCamImp(true);
	 }
	 @SuppressLint("NewApi")
	private static boolean switchCamImp(boolean bCanUseFront){
		 
		 if(iCameraCnt==0)
			 getCameraInfo();
		 if(mTex==null)
			 return false;
		 boolean bOk=false;
		 // With no selection, the back camera is preferred. Otherwise, when switching is allowed,
		 // it toggles. Example: back 0 and front 1 selected at 0 moves to 1, and at 1 moves to 0.
		 if(mCurrentFront==-1){
			 if(iBackCameraIndex>=0){
				 mCurrentFront=iBackCameraIndex;
				 bOk=true;
			 }else if(iFontCameraIndex>=0){
				 mCurrentFront=iFontCameraIndex;
				 bOk=true;
			 } 
			 if(!bOk)
				 return false;
		 }else{
			 if(bCanUseFront){
				 if(mCurrentFront!=iFontCameraIndex&&iFontCameraIndex!=-1){
					 mCurrentFront=iFontCameraIndex;
					 bOk=true;
				 }else if(mCurrentFront!=iBackCameraIndex&&iBackCameraIndex!=-1){
					 mCurrentFront=iBackCameraIndex;
					 bOk=true;
				 }
			 }
		 }
		 // If no other camera exists to switch to, the open camera is left untouched and the call
		 // still reports success.
		 if(!bOk&&bCanUseFront)
			 return true;
		 closeCamera();
		 try{
			mCamera= Camera.open(mCurrentFront);
			if(mCamera!=null){
				 Camera.Parameters params=mCamera.getParameters();
				//显示摄像头支持的尺寸
				 List<Camera.Size> lstPrews=params.getSupportedPreviewSizes();
				 for(int i=0;i<lstPrews.size();i++){
					 
					 String dd=""+lstPrews.get(i).width+","+lstPrews.get(i).height;
				 }
				 params.setPreviewFormat(ImageFormat.NV21);
				 params.setRotation(0);
				 // Native code is told the camera's current preview size, not one chosen from the
				 // supported list, so its frame buffers match the NV21 preview.
				 setPreviewSize(params.getPreviewSize().width,params.getPreviewSize().height);
				 
				mCamera.setParameters(params);
				mCamera.setPreviewTexture(mTex);
				mCamera.startPreview();
				// Cleared so the first frame from this camera restarts the autofocus loop.
				bUpdateBegin=false;
				return true;
			}
		 }catch(Exception e){
			 closeCamera();
			 return false;
		 }
		 
		 return false;
	 }
	 static	 Camera mCamera;
	 private static boolean bUpdateBegin=false;
	 private static RtcListener mRtcListener=null;
	 public static void setRtcLister(RtcListener listener){
		 mRtcListener=listener;
	 }
	 private static AudioMgr mAudioMgr=null;
	 private static Handler mMainHandler=null;
	 /**
	  * On successful focus this cancels the focus and reposts itself after 1000 ms on mHandler, so
	  * focusing repeats each second. A failed focus or an exception ends the loop until the next
	  * open restarts it.
	  */
	 static Runnable mUpdateBeginRunnable=new Runnable() {
			
			@Override
			public void run() {
				try {
					mCamera.autoFocus(new Camera.AutoFocusCallback() {  
			            @Override  
			            public void onAutoFocus(boolean success, Camera camera) {  
			                if (success) {  
			                    camera.cancelAutoFocus();  
			                    mHandler.postDelayed(mUpdateBeginRunnable, 1000);
			                }  
			            }  
			        }); 
				} catch (Exception e) {
				} 
			}
		};
			
}
