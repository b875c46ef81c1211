/*
 * Lets the user compose and publish a post made of a title, body text, one or more chosen labels,
 * optional images and a score choice, then sends it to a signed HTTP endpoint. onCreate must build
 * the Handler before anything posts to it, and must load the labels before the label flow reads
 * them. Tapping publish runs network and login checks, then checkPost validates the form, and
 * sendShareMsg does the JSON building, image encoding and upload on a worker thread. The worker
 * reports back only through Handler messages, which update the button and toasts on the main
 * thread. ulist and dPhotos are kept in step by onActivityResult and drawn by the msgPhoto
 * message.
 */
package com.pelvevik.autorun.tiezi;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.Base64;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvevik.autorun.BaseSwipeBackActivity;
import com.pelvevik.autorun.LoginActivity;
import com.pelvevik.autorun.R;
import com.pelvevik.autorun.network.ApiConfig;
import com.pelvevik.autorun.util.JsonUtils;
import com.pelvevik.autorun.util.Logger;
import com.pelvevik.autorun.util.NetUtil;
import com.pelvevik.autorun.tiezi.adapter.PostScoreAdapter;
import com.pelvevik.autorun.tiezi.config.ConstValue2;
import com.pelvevik.autorun.tiezi.model.ScoreInfo;
import com.pelvevik.autorun.tiezi.model.ThreadInfo;
import com.pelvevik.autorun.tiezi.view.NewShowImageLayout;
import com.pelvevik.autorun.view.FlowLayout;
import com.pelvevik.autorun.view.MyGridView;

import lib.imagepicker.model.ImageItem;
import lib.imagepicker.util.IntentHelper;

import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class SendTieZiActivity extends BaseSwipeBackActivity implements OnClickListener, OnTouchListener{

	 private  final static  String TAG = SendTieZiActivity.class.getSimpleName();
	 
	 /**
	  * Handler message codes: the worker thread posts these, and handleMessage maps each one to a
	  * button state and a toast. The literal 4 used elsewhere is the generic failure case.
	  */
	 private final static int PubBlog_LOGIN = 55;
	 private final static int PubBlog_SUCC = 1;
	 private final static int PubBlog_DOING = 3;
	 private final static int PubBlog_ERROR = 5;
	 private final static int msgPhoto = 100;
	 
	 private TextView		headTitle;
	 private LinearLayout   headView;
	 private TextView		headButton;
	 private EditText       mTitleEdit;
	 private EditText       mContentEdit;
	 private NewShowImageLayout mShowImageLayout;
	 private  TextView      mUploadImagetv;
	 private  Handler		handler;
	 private String			title;
	 private String		    content;
	 private ArrayList<ImageItem> ulist = new  ArrayList<ImageItem>();;//上传图片的集合
	 private ArrayList<ImageItem> dPhotos = new ArrayList<ImageItem>();//用于显示的集合
	 private final static String EXTRA_TIEZI_LABEL = "tiezi_label";
	 /**
	  * Filled only by loadlabel. The index order matches the positions shown by flowLayout, which
	  * buildLabelJson relies on.
	  */
	 private List<ThreadInfo> labelList;
	 private FlowLayout flowLayout;
	 /**
	  * Six entries built in initGridView. The grid's selected position doubles as the score value
	  * sent by getScore.
	  */
	 private ArrayList<String> countinfos = new ArrayList<String>();
	 private MyGridView myGridView;
	 private PostScoreAdapter postScoreAdapter;
	 private  TextView	rulelink;
	 
	 /**
	  * Reports whether the text is taller than its visible area. Example: content 500px and
	  * visible 300px give a limit of 199, so scrollY 0 returns true (0 < 199). Content shorter
	  * than the view, say 200 against 300, gives a limit of -101, so scrollY 0 returns false.
	  */
	 private boolean isEditTextScrollable(EditText editText) {
	        int scrollViewHeight = editText.getScrollY();
	        int scrollContentHeight = editText.getLayout().getHeight();
	        int editTextRenderHeight = editText.getHeight() - editText.getCompoundPaddingTop() - editText.getCompoundPaddingBottom();
	        if (scrollContentHeight - editTextRenderHeight == 0) { 
	            return false;
	        }
	        return (scrollViewHeight > 0) || (scrollViewHeight < scrollContentHeight - editTextRenderHeight - 1);
	    }
	
	/**
	 * Checks run in this order, and the first failure shows its own toast: empty title, empty
	 * body, title shorter than 3, body shorter than 5, no label, a score above 0 with no image,
	 * and less than 300000 ms (5 minutes) since the last successful post. Only when every check
	 * passes does it call sendShareMsg.
	 */
	private void checkPost( ) {
		 title = mTitleEdit.getText().toString().trim();
		 content = mContentEdit.getText().toString().trim();
		int posterr = 0;
		if ((title != null) && (title.compareTo("") != 0)) 
		{

			if ((content != null) && (content.compareTo("") != 0)) {
				 if (title.length() < 3) {
					 posterr = R.string.postmsg_tips9;
				} else if (content.length() < 5) {
					posterr = R.string.postmsg_tips10;
				} else {
					String seltable = buildLabelJson();
					Logger.e(TAG, "select label="+seltable);
					// Both checks are needed, because buildLabelJson can return "[]" when selected
					// positions fall outside labelList, and TextUtils.isEmpty does not treat "[]"
					// as empty.
					if(flowLayout.getSelectedCount() <= 0 || TextUtils.isEmpty(seltable)){
						Toast.makeText(getApplicationContext(), R.string.select_tiezi_label, Toast.LENGTH_SHORT).show();
						return;
					}else{
						// A nonzero score requires at least one image. This matches msgPhoto,
						// which makes the score grid selectable only when ulist is non-empty.
						if((postScoreAdapter!=null && postScoreAdapter.getSelectedPosition()>0) && (ulist==null || ulist.size()<=0) ){
							Toast.makeText(getApplicationContext(), R.string.please_select_image, Toast.LENGTH_SHORT).show();
							return;
						}else{
							boolean timeOK = (System.currentTimeMillis() - ConstValue2.lastPostTime) >= 300000L;
							if (timeOK)
							{
								sendShareMsg(seltable);
								return;
							}
							else
							{
								posterr = R.string.postmsg_tips12;
							}
						}
					}
				}
			} else {
				posterr = R.string.postmsg_tips8;
			}
		} else {
			posterr = R.string.postmsg_tips7;
		}
		 Toast.makeText(this, posterr, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Builds a JSON array with one Base64 JPEG string per entry in ulist, in selection order. It
	 * runs on the upload thread through buildSendJson, so the decoding and compression stay off
	 * the main thread.
	 */
	private Object  UploadImage(){	
			JSONArray ja = new JSONArray();
			int size = ulist.size();
			for (int i = 0; i < size; i++)
			{
				String path = ulist.get(i).getOriginalPath();
				ja.put(getImgData(path));
			}
			return ja;
	}
	
	@TargetApi(Build.VERSION_CODES.FROYO) 
	private  String getImgData(String path){
		try {	
			Bitmap b1 =IntentHelper.decodeBitmap(path, 480, 800);	
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			b1.compress(Bitmap.CompressFormat.JPEG, 100, baos);			
			int options = 100;
			Logger.e(TAG, " 压缩前baos.toByteArray大小: "+baos.toByteArray().length);
			int Kmaxsize = 50;
			// Integer division means 51199 bytes (49 KB) and 51200 bytes (50 KB) both pass, while
			// 52224 bytes (51 KB) goes round the loop again.
			while (baos.toByteArray().length / 1024 > Kmaxsize)
			{
				baos.reset();
				b1.compress(Bitmap.CompressFormat.JPEG, options, baos);
				options -= 10;
			}
			if (!b1.isRecycled()) 
				b1.isRecycled();
			Logger.e(TAG, " 压缩后baos.toByteArray()大小: "+baos.toByteArray().length);
			return Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
		} catch (Exception e) {
				return null;
		}
	}
	
     /**
      * Payload fields: tag holds the label ids parsed back from the seltable string, title and des
      * are URL-encoded as UTF-8 before being placed in the JSON, imgs holds the Base64 images,
      * down_url is always an empty array, and att carries the score. Any exception returns null.
      */
     private String buildSendJson(String seltable){
		try {
			JSONObject jo = new JSONObject();
			JSONArray labels = new JSONArray(seltable);
			jo.put("tag", labels);
			jo.put("title", URLEncoder.encode(title,"UTF-8"));
			jo.put("des", URLEncoder.encode(content,"UTF-8"));
			jo.put("imgs", UploadImage());
			jo.put("down_url", new JSONArray());
			jo.put("att", buildAttJson());
			return jo.toString();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	/**
	 * Returns the grid's selected position as a string, or "0" when the grid was never set up.
	 */
	private String getScore(){
		
		if(postScoreAdapter!=null){
			return postScoreAdapter.getSelectedPosition()+"";
		}
		
		return "0";
	}
	
	
	
	/**
	 * Maps each selected flowLayout position to the tid of the label at that index. Example:
	 * positions [0, 2] over labels with tids a, b, c give ["a","c"]. Out-of-range positions are
	 * skipped, and no selection returns null.
	 */
	private String buildLabelJson(){
		
		try {
			List<Integer> plist = flowLayout.getSelectedPositions();
			if(plist == null || plist.size() <= 0)
				return null;
			int size = plist.size();
			JSONArray ja = new JSONArray();
			for(int i=0;i<size;i++){
				int index = plist.get(i);
				if(labelList != null &&  index>=0 && index<labelList.size())
					ja.put(labelList.get(index).tid);
			}
				return ja.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Wraps the score in an object sent as the att field of the post. Returns null if building it
	 * throws.
	 */
	private Object buildAttJson(){
		
		try {
			JSONObject jj = new JSONObject();
			jj.put("score", getScore());
			Logger.e(TAG, "getfpqjData: "+jj.toString());
			return  jj;
		} catch (Exception e) {
			e.printStackTrace();
			return  null;
		}
	}
	
	
     /**
      * Disables the publish button on the caller's thread, then starts a worker that builds the
      * payload and posts it. The worker ends by sending exactly one result message to the handler.
      */
     private void sendShareMsg(final String seltable)
	   {   
		   try {
			   headButton.setEnabled(false);
			   new Thread()
			   {
				   public void run() 
				   {
					   try
					   {
						   // The publish button is disabled on the main thread before this thread
						   // starts, so a second tap cannot start another upload while it runs.
						   handler.sendEmptyMessage(PubBlog_DOING);
						   String data = buildSendJson(seltable);		   			 
						   Logger.e(TAG, "sendShareMsg data: "+data);
			               // The query carries token, spid, plat and a millisecond timestamp.
			               // _sign is computed from the same map with signKey and "#", so any
			               // parameter added to the map is covered by the signature.
			               String time = System.currentTimeMillis() + "";
	                       
			               Map<String, String> postvals = new HashMap<String, String>();
			               postvals.put("token", ApiConfig.getCurrentTermToken());
			               postvals.put("spid", ApiConfig.getChannelId(getApplicationContext()));
			               postvals.put("plat", ApiConfig.PLATFORM_TAG);
			               postvals.put("_ts", time);
			               String url = ConstValue2.shareUrl + NetUtil.buildQuery(postvals, null) + 
		         	   		"&_sign=" + NetUtil.signParams(postvals, ConstValue2.signKey , "#");
			               Logger.e(TAG, "sendShareMsg url :"+ConstValue2.shareUrl);
							String obs = NetUtil.httpPost(url, data);
							String tt = NetUtil.decodeResponse(obs);
							Logger.e(TAG, "sendShareMsg 数据: "+tt);
							  // A null decoded response skips this whole block and falls through
							  // to message 4.
							  if (tt != null) {
								JSONObject jsobj = new JSONObject(tt);
								String code = JsonUtils.getString("code", jsobj);
								// Success requires code "200" and an empty msg. A non-empty msg
								// with code 200 is shown as an error instead.
								if ("200".equals(code)) {
									String msg = JsonUtils.getString("msg", jsobj);
									if (msg.compareTo("") == 0) {
										String retstr = JsonUtils.getString("ret", jsobj);
										JSONObject retobj = new JSONObject(retstr);
										String mid = JsonUtils.getString("mid", retobj);
										String stat = JsonUtils.getString("stat", retobj);
										String attstr = JsonUtils.getString("att", jsobj);
										// The att object is applied only when it is non-empty and
										// not the literal "[]". It updates the cached ScoreInfo
										// and the current term score.
										if (!TextUtils.isEmpty(attstr) && attstr.compareTo("[]") != 0) {
											JSONObject attobj = new JSONObject(attstr);
											String zanval = JsonUtils.getString("zanval",attobj);
											String gold = JsonUtils.getString("score",attobj);
											String exp = JsonUtils.getString("exp",attobj);
											String level = JsonUtils.getString("level",attobj);
											String ltitle = JsonUtils.getString("ltitle",attobj);
											long extime = JsonUtils.getLong("extime",attobj, 0L);
											ScoreInfo.setScoreInfo(zanval, gold, exp, level, ltitle, extime);
											int scoreValue = JsonUtils.getInt("score",attobj);
											ApiConfig.setCurrentTermScore(scoreValue);
										}
										Message msgpub = new Message();
										msgpub.what = PubBlog_SUCC;
										msgpub.obj = stat;
										handler.sendMessage(msgpub);
										return;
									} else {
										Message msgpub = new Message();
										msgpub.what = PubBlog_ERROR;
										msgpub.obj = msg;
										handler.sendMessage(msgpub);
										return;
										}
									} else if (code.equals(TieZiCodes.code3033)) {
										handler.sendEmptyMessage(PubBlog_LOGIN);
										return;
									}
									else {
										 String msg = JsonUtils.getString("msg", jsobj);
										Message msgpub = new Message();
										msgpub.what = PubBlog_ERROR;
										msgpub.obj = msg;
										handler.sendMessage(msgpub);
										return;
									}
								}
							} catch (Exception ee) {
								ee.printStackTrace();
							}
							// Reached on a null response or on any exception thrown while
							// building, posting or parsing, and shows the generic failure toast.
							handler.sendEmptyMessage(4);
				   }
			   }.start();
		   } catch (Exception eee) {
				eee.printStackTrace();
			}
	   }
	
     /**
 	 *第一步
 	 * 初始化"Handler"
 	 */
 	private void initHandler() {
 		try {
			handler = new Handler() {				
				@Override
				public void handleMessage(Message msg) {
					try {
						switch (msg.what) {
						case PubBlog_SUCC: {
							Toast.makeText(getApplicationContext(),
									R.string.postmsg_tips1, Toast.LENGTH_SHORT).show();
							headButton.setEnabled(true);
							headButton.setTextColor(getApplicationContext().getResources().getColor(R.color.post_over_color));
							// Records the time of this successful post. checkPost compares against
							// it, so no new post can start within the next 5 minutes.
							ConstValue2.lastPostTime = System.currentTimeMillis();
							finish();
						}
							break;
						case PubBlog_DOING:
						{
							Toast.makeText(getApplicationContext(),
									R.string.postmsg_tips3, Toast.LENGTH_LONG).show();
							headButton.setEnabled(false);
							headButton.setTextColor(getApplicationContext().getResources().getColor(R.color.post_over_dis));
						}
							break;
						case 4:
						{
							Toast.makeText(getApplicationContext(),
									R.string.postmsg_tips4, Toast.LENGTH_SHORT).show();
							headButton.setEnabled(true);
							headButton.setTextColor(getApplicationContext().getResources().getColor(R.color.post_over_color));
						}
							break;
						case PubBlog_ERROR: {
							String body = (String) msg.obj;
							Toast.makeText(getApplicationContext(),
									body + "!", Toast.LENGTH_SHORT).show();
							headButton.setEnabled(true);
							headButton.setTextColor(getApplicationContext().getResources().getColor(R.color.post_over_color));
						}
							break;
						case msgPhoto: {
							mShowImageLayout.setData(dPhotos, ulist,SendTieZiActivity.this);					
							// The count text reads prefix + n/maxPostImages + suffix. The color span
							// covers a fixed 4 characters starting right after the prefix.
							String title = getString(R.string.postmsg_tips5)+ulist.size()+"/"+ConstValue2.maxPostImages+getString(R.string.postmsg_tips6);
							int start = getString(R.string.postmsg_tips5).length();
							int ste=4;
							SpannableString mfont= NetUtil.getColorSpan(title,start,start+ste,getApplicationContext().getResources().getColor(R.color.detail_share),getApplicationContext().getResources().getColor(R.color.nearby_nick));
							mUploadImagetv.setText(mfont);
							
							// Selecting a score is allowed only once an image exists. Together
							// with the check in checkPost, this ties a score to having images.
							if(postScoreAdapter!=null){
								postScoreAdapter.setSelectable((ulist!=null && ulist.size()>0));
							}
							break;
						}
						case PubBlog_LOGIN:
						{
							headButton.setEnabled(true);
							headButton.setTextColor(getApplicationContext().getResources().getColor(R.color.post_over_color));
							LoginActivity.launchLoginWithOptions(SendTieZiActivity.this, false, false, true);
						}
						break;
						
						default:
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
 	 * Resets labelList and then fills it from the extra that launch stores. When the extra is
 	 * absent, the list stays empty.
 	 */
 	private void loadlabel(){
		try {
			if(labelList==null) 
				labelList = new ArrayList<ThreadInfo>();
			else
				labelList.clear();
			Intent intent = getIntent();
			if (intent.hasExtra(EXTRA_TIEZI_LABEL)) {
				ArrayList<ThreadInfo> tmplist = (ArrayList<ThreadInfo>) intent.getSerializableExtra(EXTRA_TIEZI_LABEL);
				if(tmplist!=null)
					labelList.addAll(tmplist);
			}
			Logger.e(TAG, "labelList size="+labelList.size());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
 	
    
 	/**
 	 * 初始化"标签-帖子分类"
 	 */
 	 private void initLabelFlow() {
 		try {
			flowLayout = (FlowLayout) findViewById(R.id.flowLayout);
			flowLayout.setMultiSelect(true);
			flowLayout.setVisibility(View.VISIBLE);
			List<String> list = new ArrayList<String>();
			for (int i = 0; i < labelList.size(); i++) {
				list.add(labelList.get(i).tdesc);
			}
			flowLayout.setData(list, 
					new FlowLayout.OnItemClickListener() {
				@Override
				public void onItemClick(View view, String TagName, int position) {
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}	
 
 	
 	/**
 	 * Builds the six score options and attaches the score adapter. It also wires the rule link,
 	 * which opens the rule dialog.
 	 */
 	private void  initGridView(){
 		countinfos.add("0积分");
 		countinfos.add("1积分");
 		countinfos.add("2积分");
 		countinfos.add("3积分");
 		countinfos.add("4积分");
 		countinfos.add("5积分");
 		myGridView = (MyGridView)this.findViewById(R.id.post_score_gridview);
  		postScoreAdapter = new PostScoreAdapter(this, countinfos);
 		myGridView.setAdapter(postScoreAdapter);
 		postScoreAdapter.notifyDataSetChanged();
 		rulelink = (TextView)this.findViewById(R.id.post_look_rule);
        rulelink.setOnClickListener(this);
 	}
 
	 
	 /**
	  * Looks up the header and form views and routes the back and publish taps to onClick. It
	  * sends body touches to onTouch, then builds the label flow, which needs labelList to be
	  * loaded first.
	  */
	 private void initView(){
		 headTitle = (TextView)findViewById(R.id.head_title);
		 headView = (LinearLayout)findViewById(R.id.head_back);
		 headButton = (TextView)findViewById(R.id.head_button);
		 
		 headTitle.setText(R.string.i_want_to_share);
		 headButton.setVisibility(View.VISIBLE);
		 headButton.setText(R.string.button_fabu);
		 headButton.setTextColor(getResources().getColor(R.color.post_over_color));
		 headView.setOnClickListener(this);
		 headButton.setOnClickListener(this);
		 
		 mTitleEdit = (EditText)findViewById(R.id.post_txt_title);
		 mContentEdit = (EditText)findViewById(R.id.post_txt_content);
		 mContentEdit.setOnTouchListener( this);
		 mShowImageLayout = (NewShowImageLayout)findViewById(R.id.lay_post_image);
         mUploadImagetv = (TextView)findViewById(R.id.post_img_tips);
         initLabelFlow();
	 }
	 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_postmsg);
		initHandler();
		loadlabel();
		initView();
		// The msgPhoto sent here is handled only after onCreate returns, so postScoreAdapter from
		// initGridView already exists when the handler reads it.
		addPhoto();
		initGridView();
	}
	
	/**
	 * When nothing is shown yet, adds a single item with an empty path to act as the add-image
	 * slot, then asks the handler to redraw. It depends on initHandler having run.
	 */
	private void addPhoto(){
		try {
			if(dPhotos!=null && dPhotos.size()==0 && handler!=null){
				ImageItem newitem=new ImageItem();
				newitem.setOriginalPath("");
				dPhotos.add(dPhotos.size(), newitem);
				handler.sendEmptyMessage(msgPhoto);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}
	
	
	/**
	 * Passes only the labels whose isUser() is true. A null list still opens the screen, with no
	 * labels.
	 */
	public static void launch(Activity activity,List<ThreadInfo> thlist){
		try {
			ArrayList<ThreadInfo> tmpList = new ArrayList<ThreadInfo>();
			if(thlist != null){
				for(int i=0;i<thlist.size();i++){
					ThreadInfo item = thlist.get(i);
					if(item.isUser()){
						tmpList.add(item);
					}
				}
			}
			Logger.e(TAG, "tmpList.size="+tmpList.size());
			Intent intent = new Intent();
			intent.setClass(activity, SendTieZiActivity.class);
			intent.putExtra(EXTRA_TIEZI_LABEL, tmpList);
			activity.startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		try {
		// Request code 0 carries the picker result. Its "camera" extra decides whether the photos
		// are appended or replace the current selection.
		if (requestCode == 0 && resultCode == Activity.RESULT_OK) {
			try {
				if (data == null || data.getExtras() == null) {
					return;
				}
				int camera = data.getExtras().getInt("camera");
				@SuppressWarnings("unchecked")
				List<ImageItem> photos = (List<ImageItem>) data.getExtras().getSerializable("photos");
				// An empty or missing photo list clears the selection and returns to the single
				// add slot.
				if (photos == null || photos.isEmpty()) {
					ulist.clear();
					dPhotos.clear();
					ImageItem newitem=new ImageItem();
					newitem.setOriginalPath("");
					dPhotos.add(dPhotos.size(), newitem);
					handler.sendEmptyMessage(msgPhoto);
					return ;
				}
				Logger.e(TAG, "photos.size(): "+ulist.size()+" isCamera: "+camera);
				// When camera is 1, the photos are appended, but only while the count is below
				// maxPostImages. When camera is 0, the gallery result replaces the whole selection. Any
				// other value keeps ulist and only rebuilds the display list.
				if (camera == 1) {
					Logger.e(TAG, "photos.size(): "+ulist.size()+" photobeans.size(): "+photos.size());	
					Logger.e(TAG, "photobeans.get(0).getOriginalPath(): "+photos.get(0).getOriginalPath());
					if (ulist.size() < ConstValue2.maxPostImages) 
						ulist.addAll(photos);
				} else if (camera == 0) {
					ulist.clear();
					ulist.addAll(photos);
				}
				// The display list shows every image when there are fewer than 4, otherwise the
				// first 3. While below maxPostImages, an empty-path item is appended as the add slot.
				dPhotos.clear();
				if(ulist.size()<4){
					dPhotos.addAll(ulist);
				}else{
					for (int i = 0; i < 3; i++) {
						dPhotos.add(ulist.get(i));
					}
				}
				if(ulist.size() <ConstValue2.maxPostImages){
					ImageItem imageItem = new ImageItem();
					imageItem.setOriginalPath("");
					dPhotos.add(dPhotos.size(), imageItem);
				}else{
					dPhotos.add(ulist.get(3));
				}
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}
			handler.sendEmptyMessage(msgPhoto);
		}else if(requestCode == ConstValue2.previewRequestCode){
			@SuppressWarnings("unchecked")
			List<ImageItem> photos = (List<ImageItem>) data.getExtras().getSerializable("photos");
			Logger.e(TAG, "发布界面收到删除之后的照片数目： "+photos.size());
			ulist.clear();
			dPhotos.clear();
			if(photos.isEmpty() || photos.size()==0)
			{
				ImageItem imageItem = new ImageItem();
				imageItem.setOriginalPath("");
				dPhotos.add(0, imageItem);
			}else if (photos.size()>0){
				ulist.addAll(photos);
				if(ulist.size()<4){
					dPhotos.addAll(ulist);
				}else{
					for (int i = 0; i < 3; i++) {
						dPhotos.add(ulist.get(i));
					}
				}
				if(ulist.size() <ConstValue2.maxPostImages){
					ImageItem imageItem = new ImageItem();
					imageItem.setOriginalPath("");
					dPhotos.add(dPhotos.size(), imageItem);
				}else{
					dPhotos.add(ulist.get(3));
				}
			}
			handler.sendEmptyMessage(msgPhoto);
		}
	} catch (Exception e) {
		e.printStackTrace();
	}
		
	}
	

	
	/* 返回键 退出 */

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
	// Back closes the screen and the event is still passed to the superclass.
	if(keyCode == KeyEvent.KEYCODE_BACK) 
	{
		finish();
		}
	return super.onKeyDown(keyCode, event);
	}
	

	/** 正文可滚动时，阻止父控件拦截触摸事件 */
    @Override public boolean onTouch(View view, MotionEvent event) {
    	if (view.getId() == R.id.post_txt_content) {
            if (isEditTextScrollable(mContentEdit)) {
                view.getParent().requestDisallowInterceptTouchEvent(true);
                // On ACTION_UP the parent is allowed to intercept again, so later gestures outside
                // the text still reach it. Returning false leaves the event to the EditText so it
                // can scroll and place the cursor.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    view.getParent().requestDisallowInterceptTouchEvent(false);
                }
            }
        }
    	return false;
    }

	@Override
	public void onClick(View v) {
		try {
			switch (v.getId()) {
			case R.id.head_back:
				finish();
				break;
			// Publishing checks in this order: connectivity, then a ready term token, which opens
			// login if missing, then the form checks in checkPost.
			case R.id.head_button:
				if(!NetUtil.isNetworkAvailable(getApplicationContext())){
					 Toast.makeText(getApplicationContext(), R.string.no_network, Toast.LENGTH_SHORT).show();
					 return;
				}
				if(!ApiConfig.isCurrentTermReady()){
					LoginActivity.launchLoginWithOptions(SendTieZiActivity.this, false, false, true);
					return;
				}
				checkPost();
				break;
				
			case R.id.post_look_rule:
				showLookRuleDialog();
				break;
				
				default:
					break;
			}
		} catch (Exception e) {
		}
	}
	
	/**
	 * Shows the posting rules in a centered dialog. The custom layout is set on the window after
	 * show(), so it replaces the content the AlertDialog installs when shown. The know button only
	 * dismisses the dialog.
	 */
	private void showLookRuleDialog(){
		try {
			LinearLayout ruleLayout =  (LinearLayout)LayoutInflater.from(this).inflate(R.layout.dlg_layout_postlookrule, null);
			TextView knowTv = (TextView)ruleLayout.findViewById(R.id.dlg_know);
			final Dialog ruleDialog = new  AlertDialog.Builder(this).create();
			ruleDialog.show();
			Window window = ruleDialog.getWindow();  
			WindowManager.LayoutParams lp = window.getAttributes();  
			window.setAttributes(lp);
			window.setGravity(Gravity.CENTER);
			window.setContentView(ruleLayout);
			knowTv.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						if(ruleDialog!=null) ruleDialog.dismiss();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});	
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
}
