/*
 * Shows a full-screen popup that offers to save an image, then stores it locally and adds it to
 * the media library. `setUrl` must run before save is tapped; it chooses a timestamped .gif or
 * .jpg path under a storage folder. Tapping save dismisses the popup. A GIF already in
 * `ImageLoader2`'s cache is copied beside its cache file with a .gif suffix. Any other image, or
 * an uncached GIF, is downloaded on a background thread, and the result goes through the handler
 * for a toast and a media scan. The `saving` flag blocks a second download until the handler
 * reports the first.
 */
package com.pelvevik.autorun.tiezi.view;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvevik.autorun.R;
import com.pelvevik.autorun.network.ApiConfig;
import com.pelvevik.autorun.tiezi.image.ImageLoader2;
import com.pelvevik.autorun.util.Logger;
import com.pelvevik.autorun.util.NetUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Date;

public class SavePicWindow {
	private Context context;
	private PopupWindow popupWindow;
	private View anchorView;
	
	private LinearLayout rootView;
	private TextView savePicView;
	private Button cancelButton;
	private String url;
	private String fileName;
	private String picPath;
	private String saveDir;
	/**
	 * Bound to the constructing thread's looper; message 1 means the download succeeded and 2
	 * means it failed.
	 */
	private Handler handler;
	/**
	 * Set true before a download starts and cleared only when the handler receives a result.
	 */
	private boolean saving = false;
	
	/**
	 * Shared between the scan thread and the scanner callbacks, which use it to scan and then
	 * disconnect.
	 */
	private MediaScannerConnection scannerConnection;
	
	public SavePicWindow(Context ctx,View anchor) {
		super();
		this.context = ctx;
		this.anchorView = anchor;
		initHandler();
		initPopup();
	}

	private void initHandler() {
		try {
			handler = new Handler() {
				public void handleMessage(final Message msg) {
					try {
						switch (msg.what) {
						case 1://保存图片成功
							String toast10 = context.getResources().getString(R.string.savepic_suc);
							String toast100 = context.getResources().getString(R.string.savepic_suc1);
							// Toast text is the success prefix, the save folder, then the suffix
							// resource.
							String savepic_suc = toast10+saveDir+toast100;
							Toast.makeText(context, savepic_suc, Toast.LENGTH_LONG).show();
							saving = false;
							
							scanMediaFile();
							break;
						case 2://保存图片失败
							Toast.makeText(context, R.string.savepic_fail, Toast.LENGTH_LONG).show();
							saving = false;
							break;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			};
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The layout is inflated without a parent and the window fills the screen; focus is taken and
	 * outside touches are off, so the popup closes through its own views.
	 */
	private void initPopup() {
		LayoutInflater mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		rootView = (LinearLayout) mLayoutInflater.inflate(R.layout.savepic_window, null);
		initViews();
		popupWindow = new PopupWindow(rootView);
		popupWindow.setFocusable(true);
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		popupWindow.setOutsideTouchable(false);
		popupWindow.setWindowLayoutMode(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
	}
	
	private void initViews() {
		savePicView = (TextView) rootView.findViewById(R.id.savepic);
		savePicView.setOnClickListener(saveClickListener);

		// Because the root fills the screen, tapping anywhere off the buttons dismisses the popup.
		rootView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismissWindow();
			}
		});
		cancelButton = (Button) rootView.findViewById(R.id.savepic_cancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismissWindow();
			}
		});
	}
	
	private View.OnClickListener saveClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				int id = v.getId();
				if (id == R.id.savepic) {
					String toast = "";
					
					// An empty path means `setUrl` was not called or storage was not mounted at
					// that time.
					if(TextUtils.isEmpty(picPath) || TextUtils.isEmpty(url)){
						dismissWindow();
						toast = context.getResources().getString(R.string.savepic_fail);
						Toast.makeText(context, toast, Toast.LENGTH_LONG).show();
						return;
					}
					dismissWindow();
					if(url.endsWith(".gif")){
						String key = ImageLoader2.getCacheKey(url);
						// The cache file is named by `ImageLoader2`'s key; the copy is written to
						// the cache folder, not to `saveDir`.
						String originalPath = ImageLoader2.cacheDir + key;
						String gifnewPath = originalPath + ".gif";
						
						File originalFile = new File(originalPath);
						boolean exists = originalFile.exists();
						
						if(!exists){
							System.out.println("保存gif文件，原文件不存在，从网络获取");
							if(saving){
								return;
							}
							saving = true; 
							startSaveThread();
							return;
						}else{
							System.out.println("保存gif文件，原文件存在");
							copyFile(originalPath, gifnewPath);
							// `copyFile` prints and swallows its errors, so a missing or partial
							// copy is detected here by comparing lengths.
							if(new File(gifnewPath).length() != originalFile.length()){
								Toast.makeText(context, R.string.savepic_fail, Toast.LENGTH_LONG).show();
								return;
							}
							String prfix = context.getResources().getString(R.string.savepic_suc);
							String stfix = context.getResources().getString(R.string.savepic_suc1);
							toast = prfix+ImageLoader2.cacheDir+stfix;
							
							// Points `picPath` at the copy so the media scan targets it.
							picPath = gifnewPath;
							scanMediaFile();
							Toast.makeText(context, toast, Toast.LENGTH_LONG).show();
							return;
						}
					}
					
					// Non-GIF images, and GIFs not yet cached, download to the path chosen in
					// `setUrl`; a repeated tap while saving is ignored.
					if(saving){
						return;
					}
					saving = true; 
					startSaveThread();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	//开子线程将图片保存到本地
	private void startSaveThread() {
		try {
			new Thread(){
				public void run() {
					try {
						if(saving){
							// The boolean result alone decides whether the success or failure
							// message is sent.
							boolean suc = NetUtil.downloadFile(url, picPath);
							if(suc){
								handler.sendEmptyMessage(1);
							}else{
								handler.sendEmptyMessage(2);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	//扫描指定文件，即使添加到系统的媒体库，这样就可以在图库中查看到
	protected void scanMediaFile() {
		try {
			new Thread() {
				public void run() {
					try {
						scannerConnection = new MediaScannerConnection(context, new MediaScannerConnection.MediaScannerConnectionClient() {
							
							@Override
							public void onMediaScannerConnected() {
								scannerConnection.scanFile(picPath, null);
							}
							
							@Override
							public void onScanCompleted(String path, Uri uri) {
								System.out.println("scan completed");
								Logger.error("SavePicWindow", "扫描完成");
								scannerConnection.disconnect();
							}
						});
						scannerConnection.connect();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Copies in 4 KB chunks and does nothing when the source is missing; the output stream is
	 * closed before the input stream, each in its own finally block.
	 */
	public void copyFile(String oldPath, String newPath) {
		try {
			File file = new File(oldPath);
			if (file.exists()) {
				int byteread = 0;
				InputStream inStream = new FileInputStream(oldPath); 
				try {
					FileOutputStream fs = new FileOutputStream(newPath);
					try {
						byte[] buffer = new byte[1024 * 4];
						while ((byteread = inStream.read(buffer)) != -1) {
							fs.write(buffer, 0, byteread);
						}
					} finally {
						fs.close();
					}
				} finally {
					inStream.close();
				}
			}
		} catch (Exception e) {
			System.out.println("复制单个文件操作出错");
			e.printStackTrace();
		}
	}
	public void dismissWindow(){
		if(popupWindow != null){
			popupWindow.dismiss();
		}
	}
	
	public boolean isWindowShowing(){
		if(popupWindow != null){
			return popupWindow.isShowing();
		}
		return false;
	}
	
	/**
	 * When storage is mounted, the file name is the current time in milliseconds plus the
	 * extension, so a time T gives "T.gif" or "T.jpg" under `storageDir` + "vrpicture/", and the
	 * folder is created if absent. When storage is not mounted, the earlier path fields are kept.
	 */
	public void setUrl(String url) {
		this.url = url;
		
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {//检测是否有SD卡
			String suffix = String.valueOf(new Date().getTime());
			
			saveDir = ApiConfig.storageDir + "vrpicture" + File.separator;
			File file = new File(saveDir);
			if(!file.exists()){
				file.mkdirs(); //创建文件夹
				System.out.println("成功创建保存图片所需的相册目录");
			}
			if(url.endsWith(".gif")){
				fileName = suffix + ".gif";
			}else{
				fileName = suffix + ".jpg";
			}
			picPath = saveDir + fileName;
		}
		System.out.println("setUrl url: "+url+" fileName: "+fileName+" picPath: "+picPath+" fileDir: "+saveDir);
	}

	/**
	 * The popup is centered with no offset, relative to the anchor's window when an anchor was
	 * given and to the popup's own root view otherwise.
	 */
	public void showWindow() {
		if (rootView == null) {
			System.out.println("rootView null");
			return;
		}
		if(anchorView == null){
			popupWindow.showAtLocation(rootView, Gravity.CENTER, 0, 0);
		}else{
			popupWindow.showAtLocation(anchorView, Gravity.CENTER, 0, 0);
		}
	}

}
