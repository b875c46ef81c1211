/*
 * Shows the detail page for one item whose id arrives in the launching Intent, and lets the user
 * rate it, comment on it, open its linked threads and download it. Network work runs on plain
 * background threads: one loads and parses the detail, and the others send a score and then a
 * comment. Results come back to the UI thread only as Handler message codes, which bind views,
 * close dialogs or show toasts. The shared `detail` field is written by the loader thread, read by
 * the UI, and has its score fields updated by the submit thread. Download progress reaches the
 * page through the download manager's listener, registered in onResume and cancelled in onPause.
 */
package com.pelvevik.autorun.fuzhu;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.download.manager.DownloadManagerPro;
import com.pelvevik.autorun.BaseSwipeBackActivity;
import com.pelvevik.autorun.LoginActivity;
import com.pelvevik.autorun.R;
import com.pelvevik.autorun.fragment.FuZhuFragment;
import com.pelvevik.autorun.fuzhu.adapter.FuZhuTypeAdapter;
import com.pelvevik.autorun.fuzhu.model.FuZhuApp;
import com.pelvevik.autorun.fuzhu.model.FuZhuApp.ForumEntry;
import com.pelvevik.autorun.model.UserInfo;
import com.pelvevik.autorun.network.ApiConfig;
import com.pelvevik.autorun.util.DialogUtils;
import com.pelvevik.autorun.util.JsonUtils;
import com.pelvevik.autorun.util.Logger;
import com.pelvevik.autorun.util.NetUtil;
import com.pelvevik.autorun.tiezi.TieZiDetailActivity;
import com.pelvevik.autorun.tiezi.view.CommentEditWindow;
import com.pelvevik.autorun.view.CommonLoadAnimView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;

import models.KeyValuePair;

import de.greenrobot.event.EventBus;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Acts as the click listener for the header buttons, the score button and the download row, and as
 * the download manager's progress callback while the activity is resumed.
 */
public class FuZhuDetailActivity extends BaseSwipeBackActivity implements View.OnClickListener ,DownloadManagerPro.DownLoadUpdateProgressInterface{
	private final String TAG = FuZhuDetailActivity.class.getSimpleName();
	
	/**
	 * Intent extra key written by startWithGameId and read by readGameId; both sides must use this
	 * same key.
	 */
	private final static String GAME_ID_EXTRA="gameId";
	
	/**
	 * Null if the launcher supplied no extra; it is sent as "fid" in both the detail request and
	 * the score payload.
	 */
	private String gameId;
	
	/**
	 * Stays null until a load succeeds. The loader thread assigns it and only then posts
	 * MSG_LOAD_SUCCESS, so binding always sees the parsed object.
	 */
	private FuZhuApp detail;

	private View headBackView;
	private TextView headTitleView;
	private TextView headButtonView;	
	private CommonLoadAnimView loadAnimView;;
	private ScrollView scrollView;
	private ImageView topImageView;
	private ImageView gameIconView;
	private ImageView isFreeIconView;
	private TextView gameNameView;
	private TextView playNumView;
	private TextView sizeView;
	private TextView versionView;
	private TextView gameIntroView;
	private TextView scoreView;
	private TextView scoreButton;
	private TextView authorNameView;
	private TextView createTimeView;
	private TextView gameDesView;
	private TextView playerTitleView;
	private LinearLayout tieZiContainer;
	private View downloadLayout;
	private ProgressBar progressBar;
	private TextView downloadStateView;
	
	/**
	 * Created in onCreate on the main thread, so handleMessage runs there. It must exist before
	 * loadDetail, because even the no-network path posts to it.
	 */
	private Handler handler;
	/**
	 * Message codes shared by the worker threads and handleMessage. MSG_SCORE_FAIL and
	 * MSG_COMMENT_FAIL take the same branch.
	 */
	private final int MSG_LOAD_SUCCESS=1;
	private final int MSG_LOAD_FAIL=2;
	private final int MSG_SCORE_FAIL=3;
	
	private final int MSG_COMMENT_SUCCESS=4;
	private final int MSG_COMMENT_FAIL=5;
	private AlertDialog commentDialog=null;
	/**
	 * Shown while a score or comment is being submitted, and dismissed by whichever success or
	 * failure message arrives first.
	 */
	private AlertDialog progressDialog=null;
	
	
	/**
	 * Scores first if the user has not yet scored, sending the text as the score description. It
	 * stops there on failure, or on success with empty text; otherwise it posts the text as a
	 * comment. Example: isScore false with text "" sends only the score, while isScore true with
	 * text "nice" sends only the comment.
	 */
	private void submitComment(final int score,final String content){
		progressDialog= DialogUtils.showProgressDialog(this);
		
		new Thread(new Runnable() {

			@Override
			public void run() {
				if(!detail.isScore){//如果用户尚未给评分
					boolean succ=sendScore(score, content);
					if(succ){
						if(TextUtils.isEmpty(content)){//如果评论为空
							handler.sendEmptyMessage(MSG_COMMENT_SUCCESS);
							return;
						}
					}
					else{
						// No message is posted here because sendScore has already posted
						// MSG_SCORE_FAIL for this failure.
						return;
					}
				}
				// The return value is ignored because sendComment posts its own success or failure
				// message.
				sendComment(content);
			}
		}).start();
	}
	
	/**
	 * Shows the loading animation, then on a worker thread requests the detail with signed
	 * parameters, parses it and posts the result. The retry button calls this method again.
	 */
	private void loadDetail(){
		if(NetUtil.isNetworkAvailable(getApplicationContext())){
			showLoading();
			new Thread(){
				public void run() {
					try{
						Map<String, String> params=new HashMap<String, String>();
						params.put("plat",ApiConfig.PLATFORM_TAG);
						params.put("_ts",String.valueOf(System.currentTimeMillis()));
						params.put("spid",ApiConfig.getChannelId(getApplicationContext()));
						params.put("fid", gameId);
						params.put("token", ApiConfig.getCurrentTermToken());
						// The signature is computed over the same params map that builds the
						// query, so every parameter must be added before this line.
						String url=ApiConfig.buildApiUrl(ApiConfig.PATH_GET_FUZHU_DETAIL)+NetUtil.buildQuery(params, null)+"&_sign="+NetUtil.signParams(params,ApiConfig.ENCRYPT_KEY,"#");
						
						Logger.e(TAG, "get fuzhu detail url="+url);
						
						String data=NetUtil.httpGet(url);
						data=NetUtil.decodeResponse(data);

						Logger.e(TAG, "get fuzhu detail data:"+data);
						
						if(!TextUtils.isEmpty(data)){
							JSONObject jobj=new JSONObject(data);
							String code=JsonUtils.getString("code", jobj);
							// Any code other than "200" is a failure. The server's "msg" rides in
							// msg.obj so the handler can toast it, and the code is handed to
							// loginIfNeeded.
							if(!"200".equals(code)){
								Message msg=handler.obtainMessage();
								msg.what=MSG_LOAD_FAIL;
								msg.obj=JsonUtils.getString("msg", jobj);
								handler.sendMessage(msg);
								
								UserInfo.loginIfNeeded(FuZhuDetailActivity.this, code, true);
								return;
							}
							
							JSONObject jobjData=JsonUtils.getJSONObject("data", jobj);
							// If parseFull yields null, control falls through to the generic
							// MSG_LOAD_FAIL below.
							detail=FuZhuApp.parseFull(TAG, jobjData, true);
							
							if(detail!=null){
								// The download task is looked up by package name before the
								// success message, so bindDetailViews can show the current
								// download state straight away.
								detail.downTask=FuZhuFragment.getValidDownloadTask(getApplicationContext(), detail.getPackName());
								handler.sendEmptyMessage(MSG_LOAD_SUCCESS);
								return;
							}
						}
					}
					catch(Exception e){
						e.printStackTrace();
					}
					// Reached on an empty response, a null parse result or any exception. msg.obj
					// is null here, so only the fail view appears and no toast is shown.
					handler.sendEmptyMessage(MSG_LOAD_FAIL);
				}
			}.start();
		}
		else{
			// Without a network no thread starts; posting the fail message brings up the retry
			// view.
			Toast.makeText(getApplicationContext(), R.string.no_network, Toast.LENGTH_SHORT).show();
			handler.sendEmptyMessage(MSG_LOAD_FAIL);
		}
	}
	
	/**
	 * Does nothing harmful when no dialog exists, and always clears the field so the next
	 * showCommentDialog starts fresh.
	 */
	private void dismissCommentDialog(){
		if(commentDialog!=null&&commentDialog.isShowing()){
			commentDialog.dismiss();
		}
		commentDialog=null;
	}
	
	private void initHandler(){
		handler=new Handler(){
			public void handleMessage(Message msg) {
				try{
					// Drops messages that arrive after the activity has finished, so no view of a
					// closed screen is touched.
					if(NetUtil.isActivityFinished(FuZhuDetailActivity.this)){
						return;
					}
					
					switch(msg.what){
					case MSG_LOAD_SUCCESS:
						hideLoading();
						bindDetailViews();
						break;
					case MSG_LOAD_FAIL:
						loadAnimView.showFailView();

						// Only failures that carry a server message show a toast; local failures
						// show just the fail view.
						if(msg.obj!=null&&msg.obj instanceof String){
							Toast.makeText(getApplicationContext(), (String) msg.obj, Toast.LENGTH_SHORT).show();
						}
						break;
						
					case MSG_COMMENT_FAIL:
					case MSG_SCORE_FAIL:
						if(progressDialog!=null&&progressDialog.isShowing()){
							progressDialog.dismiss();
						}
						progressDialog=null;
						
						if(msg.obj!=null&&msg.obj instanceof String){
							Toast.makeText(getApplicationContext(), (String) msg.obj, Toast.LENGTH_SHORT).show();
						}
						else{
							// Falls back to the generic failure text when the worker supplied no
							// server message.
							Toast.makeText(getApplicationContext(), R.string.give_comment_fail, Toast.LENGTH_SHORT).show();
						}
						
						break;
						
					// Closes both dialogs and shows the score that sendScore stored in detail,
					// which also broadcasts it through updateScoreView.
					case MSG_COMMENT_SUCCESS:
						if(progressDialog!=null&&progressDialog.isShowing()){
							progressDialog.dismiss();
						}
						progressDialog=null;
						
						dismissCommentDialog();
						updateScoreView();
						
						Toast.makeText(getApplicationContext(), R.string.give_comment_succ, Toast.LENGTH_SHORT).show();
						
						break;
					}
				}
				catch(Exception e){
					e.printStackTrace();
				}
			};
		};
	}
	
	private void readGameId(){
		try{
			// Leaves gameId null when the extra is absent; the exception is only caught and
			// printed.
			gameId=getIntent().getStringExtra(GAME_ID_EXTRA);
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}
	
	private void initHeader(){
		try{
			headTitleView=(TextView) findViewById(R.id.head_title);
			headBackView=findViewById(R.id.head_back);
			headButtonView=(TextView) findViewById(R.id.head_button);

			headTitleView.setText(R.string.fuzhu_detail);

			
			headButtonView.setVisibility(View.VISIBLE);
			headButtonView.setText(R.string.share_fuzhu);
			headButtonView.setTextColor(getResources().getColor(R.color.main_fuzhu_top_head_right_button_text_color));
			
			
			headBackView.setOnClickListener(this);
			headButtonView.setOnClickListener(this);			
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * All lookups share one try block, so if one cast fails, every field after it stays null.
	 */
	private void initViews(){
		initHeader();
		
		try{
			loadAnimView=(CommonLoadAnimView) findViewById(R.id.common_loadview);
			loadAnimView.setRetryListener(new View.OnClickListener() {
				public void onClick(View v) {
					loadDetail();
				}
			});
			scrollView=(ScrollView) findViewById(R.id.scrollView);
			topImageView=(ImageView) findViewById(R.id.topImage);
			gameIconView=(ImageView) findViewById(R.id.gameIcon);
			isFreeIconView=(ImageView) findViewById(R.id.isFreeIcon);
			gameNameView=(TextView) findViewById(R.id.gameName);
			playNumView=(TextView) findViewById(R.id.playNum);
			sizeView=(TextView) findViewById(R.id.sizeView);
			versionView=(TextView) findViewById(R.id.versionView);
			gameIntroView=(TextView) findViewById(R.id.game_intro);
			scoreView=(TextView) findViewById(R.id.score);
			scoreButton=(TextView) findViewById(R.id.daFen);
			authorNameView=(TextView) findViewById(R.id.authorName);
			
			createTimeView=(TextView) findViewById(R.id.createTime);
			gameDesView=(TextView) findViewById(R.id.gameDes);
			
			playerTitleView=(TextView) findViewById(R.id.playerTitle);
			tieZiContainer=(LinearLayout) findViewById(R.id.tieZiContainer);
			
			downloadLayout=findViewById(R.id.downloadLay);
			progressBar=(ProgressBar) findViewById(R.id.progressBar);
			downloadStateView=(TextView) findViewById(R.id.downloadState);
			
			scoreButton.setOnClickListener(this);
			downloadLayout.setOnClickListener(this);
		}
		catch(Exception e){
			e.printStackTrace();
		}	
		
	}
	
	/**
	 * Posts the comment to the forum id of the first entry in detail.forums. If that list is null
	 * or empty, the exception is caught and MSG_COMMENT_FAIL is posted. Returns true only for code
	 * "200".
	 */
	private boolean sendComment(final String content){
		try{
			String data=CommentEditWindow.postComment(detail.forums.get(0).forumId
					, 0, content, null, null, getApplicationContext());
			
			Logger.e(TAG, "send comment data:"+data);
			if(!TextUtils.isEmpty(data)){
				JSONObject jobj=new JSONObject(data);
				String code=JsonUtils.getString("code", jobj);
				if("200".equals(code)){
					handler.sendEmptyMessage(MSG_COMMENT_SUCCESS);
					return true;
				}
				else{
					Message msg=handler.obtainMessage();
					msg.what=MSG_COMMENT_FAIL;
					msg.obj=JsonUtils.getString("msg", jobj);
					handler.sendMessage(msg);
					// On a failure code the user may be sent to log in, depending on the code.
					UserInfo.loginIfNeeded(FuZhuDetailActivity.this, code, true);
					return false;
				}
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
		handler.sendEmptyMessage(MSG_COMMENT_FAIL);
		return false;
	}
	
	/**
	 * Sends fid, score and the text as an encoded JSON "data" parameter. On "200" it stores the
	 * server's new score text in detail and sets isScore, but posts no success message; the caller
	 * decides what follows. Every failure path posts MSG_SCORE_FAIL.
	 */
	private boolean sendScore(final int score,final String content){
		try{
			Map<String, String> extra=new HashMap<String, String>();
			extra.put("plat",ApiConfig.PLATFORM_TAG);
			extra.put("_ts",String.valueOf(System.currentTimeMillis()));
			extra.put("spid",ApiConfig.getChannelId(getApplicationContext()));
			extra.put("token", ApiConfig.getCurrentTermToken());
			extra.put("act","score");
			
			JSONObject jobj=new JSONObject();

			jobj.put("fid", gameId);
			jobj.put("score", score);
			jobj.put("sdesc", content);
			
			// The JSON is URL-encoded before signing, so the signature covers the encoded string
			// placed in the map.
			extra.put("data",URLEncoder.encode(jobj.toString(),"utf-8"));
			
			String url=ApiConfig.buildApiUrl(ApiConfig.PATH_FUZHU_OPER)+NetUtil.buildQuery(extra, null)+"&_sign="+NetUtil.signParams(extra,ApiConfig.ENCRYPT_KEY,"#");
			Logger.e(TAG, "send score url="+url);
			
			String data=NetUtil.httpGet(url);
			data=NetUtil.decodeResponse(data);
			Logger.e(TAG, "send score data:"+data);
	
			if(!TextUtils.isEmpty(data)){
				JSONObject job=new JSONObject(data);
				String code=JsonUtils.getString("code", job);
				if("200".equals(code)){
					detail.score=JsonUtils.getString("data", job);
					detail.isScore=true;
					return true;
				}
				else{
					Message msg=handler.obtainMessage();
					msg.what=MSG_SCORE_FAIL;
					msg.obj=JsonUtils.getString("msg", job);
					handler.sendMessage(msg);

					// Passes the failure code to the login prompt.
					UserInfo.promptLogin(FuZhuDetailActivity.this, code);
					return false;
				}
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
		handler.sendEmptyMessage(MSG_SCORE_FAIL);
		return false;
	}
	
	/**
	 * Builds a rating and comment dialog from a custom layout, replacing any dialog already open.
	 * Confirm validates the input and calls submitComment; Cancel only dismisses.
	 */
	private void showCommentDialog(){
		try{
			dismissCommentDialog();
			commentDialog=new AlertDialog.Builder(FuZhuDetailActivity.this).create();
			View view=LayoutInflater.from(FuZhuDetailActivity.this).inflate(R.layout.dlg_fuzhu_detail_comment_layout, null);
			TextView titleView=(TextView) view.findViewById(R.id.dlg_title);
			final EditText commentEdit=(EditText) view.findViewById(R.id.editText);
			RatingBar ratingBar=(RatingBar) view.findViewById(R.id.ratingBar);
			
			TextView cancelView=(TextView) view.findViewById(R.id.dlg_cancel);
			TextView confirmView=(TextView) view.findViewById(R.id.dlg_confirm);
			
			cancelView.setText(R.string.dlg_cancel);
			confirmView.setText(R.string.commit);
			
			cancelView.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					if(commentDialog!=null){
						commentDialog.dismiss();
					}
				}
			});
			
			confirmView.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					// The star rating is truncated to an int and then doubled. For example, 3.5
					// stars gives 3 and then 6, while 0.5 stars gives 0 and is rejected by the
					// check below.
					int score=(int) ratingBar.getRating();
					score*=2;
					if(score<=0){
						Toast.makeText(getApplicationContext(), R.string.please_score, Toast.LENGTH_SHORT).show();
					}
					else{
						String content=commentEdit.getText().toString().trim();
						// Submits when there is text, or when the user has not yet scored. An
						// already-scored user with empty text only gets a toast and the dialog
						// closes.
						if(!TextUtils.isEmpty(content)||!detail.isScore){
							submitComment(score,content);
						}
						else{
							Toast.makeText(getApplicationContext(), R.string.give_score_tips1, Toast.LENGTH_SHORT).show();
							dismissCommentDialog();
						}
					}
				}
			});
			
			
			// The content view is set after show() so the custom layout replaces the content the
			// AlertDialog installs when it is first shown.
			commentDialog.show();
			
			final Window window = commentDialog.getWindow();
			
			window.setGravity(Gravity.CENTER);
			window.setContentView(view);
			
			// allow the edit text inside the dialog to take focus and show the soft keyboard
			commentDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);  
			commentDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}
	
	public FuZhuDetailActivity() {
	}

	/**
	 * Order matters here: the handler comes before anything that posts, the game id before the
	 * request that uses it, and the views before loadDetail, which starts the loading animation.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fuzhu_detail);
		
		initHandler();
		readGameId();
		initViews();
		
		loadDetail();
	}

	/**
	 * Only the id is passed on, so the detail is fetched again; the argument must not be null.
	 */
	public static void startWithDetail(Context context,FuZhuApp detail){
		startWithGameId(context, detail.id);
	}
	
	public static void startWithGameId(Context context,String gameId){
		if(context!=null){
			Intent intent=new Intent(context, FuZhuDetailActivity.class);
			intent.putExtra(GAME_ID_EXTRA, gameId);
			
			// A non-Activity context gets FLAG_ACTIVITY_NEW_TASK, which Android requires to start
			// an activity from outside an activity context.
			if(context instanceof Activity){
				
			}else{
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}
			context.startActivity(intent);
		}
	}
	
	
	private void showLoading(){
		if(loadAnimView!=null){
			loadAnimView.showLoading();
		}
	}
	
	private void hideLoading(){
		if(loadAnimView!=null){
			loadAnimView.stopLoading();
		}
	}
	
	
	/**
	 * Shows the current score and posts the id and score pair on the default EventBus so
	 * subscribers can refresh. The post happens even when scoreView is null.
	 */
	private void updateScoreView(){
		if(detail!=null&&scoreView!=null){
			scoreView.setText(detail.score);
		}
		
		if(detail!=null){
			EventBus.getDefault().post(new KeyValuePair(detail.id, detail.score));
		}
	}
	
	
	/**
	 * Rebuilds one clickable row per forum entry, each opening that thread. An entry with an empty
	 * title uses the formatted default with a 1-based index, so the second entry gets
	 * format(tieziTitle, 2). The container is hidden when the list is empty.
	 */
	private void updateHotComments(final LinearLayout layout){
		try{
			Logger.e(TAG, "updateTieZiLay");
			final List<ForumEntry> forums=detail.forums;
			if(forums!=null&&forums.size()>0){
				layout.setVisibility(View.VISIBLE);
				layout.removeAllViews();
				LayoutInflater inflater=LayoutInflater.from(getApplicationContext());
				
				Logger.e(TAG, "updateTieZiLay size="+forums.size());
				
				String tieziTitle=getString(R.string.fuzhu_player_hot_comment);
				
				for(int i=0;i<forums.size();i++){
					// Inflating with the parent and false applies the container's layout params
					// without attaching the view twice.
					View view=inflater.inflate(R.layout.fuzhu_detail_hot_comment_item, layout, false);
					TextView tv=(TextView)view.findViewById(R.id.textView);
					final ForumEntry entry=forums.get(i);
					tv.setText(TextUtils.isEmpty(entry.forumTitle)?String.format(tieziTitle, i+1):entry.forumTitle);
					view.setOnClickListener(new View.OnClickListener() {
						
						public void onClick(View v) {
							try{
								TieZiDetailActivity.launch(FuZhuDetailActivity.this, entry.forumId);
							}
							catch(Exception e){
								e.printStackTrace();
							}
						}
					});
					layout.addView(view);
				}
			}
			else{
				layout.setVisibility(View.GONE);
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}	
	
	/**
	 * Fills every view from detail. It runs only from MSG_LOAD_SUCCESS, so detail is already
	 * parsed; any exception is caught and printed.
	 */
	private void bindDetailViews(){
		try{
			if(detail!=null){
				// An empty header image URL hides the top image instead of showing the
				// placeholder.
				if(TextUtils.isEmpty(detail.imgH)){
					topImageView.setVisibility(View.GONE);
					
				}
				else{
					topImageView.setVisibility(View.VISIBLE);
					
					DisplayImageOptions options = new DisplayImageOptions.Builder()
					.showStubImage(R.drawable.app_image_default_corner)
					.showImageForEmptyUri(R.drawable.app_image_default_corner)
					.showImageOnFail(R.drawable.app_image_default_corner)
					.cacheInMemory(false)
					.cacheOnDisk(true)
					.bitmapConfig(Bitmap.Config.RGB_565)
					.build();
					ImageLoader.getInstance().displayImage(detail.imgH, topImageView,options);
				}
				
				DisplayImageOptions options = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.app_ico_default_img)
				.showImageForEmptyUri(R.drawable.app_ico_default_img)
				.showImageOnFail(R.drawable.app_ico_default_img)
				.cacheInMemory(false)
				.cacheOnDisk(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.build();
				ImageLoader.getInstance().displayImage(detail.icon, gameIconView,options);
				
				
				FuZhuTypeAdapter.setFreeIcon(isFreeIconView, detail);
				
				gameNameView.setText(detail.name);
				playNumView.setText(String.format(getString(R.string.play_num), detail.downNums));
				sizeView.setText(Formatter.formatFileSize(getApplicationContext(), detail.fsize));
				versionView.setText(String.format(getString(R.string.version_des), detail.ver));

				gameIntroView.setText(detail.fdes);
				updateScoreView();
				
				String authorString=String.format(getString(R.string.fuzhu_from), detail.authorName);
				authorNameView.setText(Html.fromHtml(authorString));

				SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd");
				// ctime is in seconds. Multiplying by 1000L converts it to milliseconds for Date
				// and keeps the product in long arithmetic.
				String createTime=sdf.format(new Date(detail.ctime*1000L));
				createTimeView.setText(String.format(getString(R.string.fuzhu_create_time), createTime));
				
				gameDesView.setText(detail.des);
				
				// The score button appears only when forum entries exist, because sendComment
				// posts to the first entry. INVISIBLE keeps its space in the layout.
				if(detail.getForumCount()>0){
					playerTitleView.setVisibility(View.VISIBLE);
					scoreButton.setVisibility(View.VISIBLE);
					
					updateHotComments(tieZiContainer);
				}
				else{
					playerTitleView.setVisibility(View.GONE);
					scoreButton.setVisibility(View.INVISIBLE);
				}
				
				FuZhuTypeAdapter.setDownloadState(getApplicationContext(), downloadStateView, progressBar, detail.downTask);
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Scoring and sharing both require a ready login; otherwise the login screen opens. Back
	 * finishes the activity, and the download row is handed to the adapter.
	 */
	@Override
	public void onClick(View v) {
		try{
			switch(v.getId()){
			case R.id.daFen:
				//打分
				if(!ApiConfig.isCurrentTermReady()){
					LoginActivity.launchLoginWithOptions(this, false, false, true);
					return;
				}
				else{
					// The dialog opens only when forum entries exist, matching the visibility rule
					// in bindDetailViews.
					if(detail.getForumCount()>0){
						showCommentDialog();
					}
				}
				
				break;
			case R.id.downloadLay:
				FuZhuTypeAdapter.onDownloadClick(getApplicationContext(), detail, downloadLayout);
				break;
			case R.id.head_back:
				finish();
				break;
				
			case R.id.head_button:
				if(!ApiConfig.isCurrentTermReady()){
					LoginActivity.launchLoginWithOptions(this, false, false, true);
					return;
				}
				else{
					MyShareFuZhuActivity.start(this);
				}
				break;
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		// Progress callbacks are cancelled while the page is not visible.
		MobclickAgent.onPause(this);
		
		if(ApiConfig.downloadManager!=null){
			ApiConfig.downloadManager.setProgressUpdateListenerCancel();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		MobclickAgent.onResume(this);
		
		if(ApiConfig.downloadManager!=null){
			// After re-registering, the download state is redrawn, because progress may have
			// changed while the page was paused.
			ApiConfig.downloadManager.setProgressUpdateListener(this);
		}
		
		if(detail!=null){
			FuZhuTypeAdapter.setDownloadState(getApplicationContext(), downloadStateView, progressBar, detail.downTask);
		}
	}

	@Override
	public void updateProgressView(long id) {
		// Only callbacks whose task id matches this item's task redraw the download row.
		if(detail!=null&&detail.matchesTask(id, null)){
			FuZhuTypeAdapter.setDownloadState(getApplicationContext(), downloadStateView, progressBar, detail.downTask);
		}
	}
	
	
}
