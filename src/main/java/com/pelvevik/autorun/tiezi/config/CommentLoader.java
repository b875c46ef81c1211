/*
 * Loads the child replies of a comment on a pool of three worker threads and reports back through
 * a Handler. A caller first runs start() to bind a context and a callback, then calls
 * loadChildComments per comment. Each task builds a signed GET request from the comment's lindex
 * and ID and parses the reply list into a ReplyGroup attached to that comment. In every case it
 * then clears the comment's loading flag and, if the callback is still attached, posts an adapter
 * refresh plus onFinished. release() shuts the pool down, and a later load recreates it.
 */
package com.pelvevik.autorun.tiezi.config;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.pelvevik.autorun.network.ApiConfig;
import com.pelvevik.autorun.util.JsonUtils;
import com.pelvevik.autorun.util.Logger;
import com.pelvevik.autorun.util.NetUtil;
import com.pelvevik.autorun.tiezi.model.CommentInfo;
import com.pelvevik.autorun.tiezi.model.ReplyGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class CommentLoader{
	private static final String TAG = "b";
	private CommentCallback callback = null;
	private Context context;
	private ExecutorService executor = null;
	private Handler handler;
	/**
	 * Created eagerly and never reset, so getInstance returns this one object and every caller
	 * shares its context, callback, handler and pool.
	 */
	private static volatile CommentLoader instance = new CommentLoader();
	private static final int POOL_SIZE = 3; 
	private static final int MSG_CHILD_LIST = 1; 
	private CommentLoader(){
	
	}
	public static CommentLoader getInstance(){
		if (instance == null) {
			synchronized (CommentLoader.class) {
				if (instance == null) {
					instance = new CommentLoader();
				}
			}
		}
		return instance;
	}
	public static void start(Context context,CommentCallback callback){
		CommentLoader.getInstance().init(context,callback);
	}
	/**
	 * Calling start again replaces the context and callback for pending tasks too, since tasks
	 * read these fields only when they finish.
	 */
	private void init(Context context,CommentCallback callback){
		this.context = context;
		this.callback = callback;
		initHandler();
		initExecutor();
	}
	private void initHandler(){
		// The no-argument Handler binds to the looper of the thread running init, so start must
		// run on a thread with a looper; the completion runnables posted later execute on that
		// thread.
		handler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				try{
					// Messages are dropped once the callback is gone or reports itself detached.
					if(null != callback && !callback.isDetached()){
						switch (msg.what) {
							case MSG_CHILD_LIST:
								List<CommentInfo> list = (List<CommentInfo>)msg.obj;
							break;
							default:
							break;
						}
					}
				}catch (Exception e){
					e.printStackTrace();
				}
			}
		};
	}
	private void initExecutor(){
		if(executor == null){
			// Three threads, so at most three child-comment requests run at once and further tasks
			// wait in the pool's queue.
			executor = Executors.newFixedThreadPool(POOL_SIZE);
		}
	}
	public static void release(){
		if (instance != null) {
			instance.recycle();
		}
	}
	//完全释放资源
	private void recycle(){
		try{
			Logger.e(TAG,"recycle");
			if(executor != null){
				// shutdown lets queued and running tasks finish but accepts no new ones; nulling
				// the field makes the next loadChildComments build a fresh pool.
				executor.shutdown();
				executor = null;
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	//加载某个评论的子评论数据
	public void loadChildComments(CommentInfo comment){
		//先判断一下网络连接
		if(!NetUtil.isNetworkAvailable(context)){
			// No task is submitted here, so neither the comment's loadingReplies flag nor the
			// callback is touched on this path.
			Logger.e(TAG,"没有网络连接，不去获取智能提示");
			return;//没有网络连接
		}
		if(executor == null){
			initExecutor();
		}
		ChildCommentTask taskRunnable = new ChildCommentTask(comment);
		executor.submit(taskRunnable);
	}
	//回调
	public interface CommentCallback{
		public boolean isVisible();
		/**
		 * isDetached gates both the message handler and the completion post.
		 */
		public boolean isDetached();
		public void onFinished();
	}
	public class ChildCommentTask implements Runnable{
		private CommentInfo comment;
		public ChildCommentTask(CommentInfo comment) {
			this.comment = comment;
		}
		private void load(CommentInfo comment){
			String dataStr = null;
			// Final copy so the anonymous runnable posted in finally can refer to the comment.
			final CommentInfo info = comment;
			try{
				String timeStamp = "" + System.currentTimeMillis();
				String p = String.valueOf(comment.getLindex());
				String dir;
				// dir is 1 once the comment already holds at least one reply group and 0 for its
				// first fetch; for example replyGroupCount 2 sends dir=1.
				if(comment.getReplyGroupCount() > 0){
					dir = "1";
				}else{
					dir = "0";
				}
				Logger.e(TAG,"loadChildCommentDataFromNet pindex: " + p+" dir: " +dir);
				Map<String,String> params = new HashMap<String,String>();
				params.put("pindex",p);
				params.put("dir",dir);
				params.put("spid",ApiConfig.getChannelId(context));
				params.put("plat",ApiConfig.PLATFORM_TAG);
				params.put("_ts",timeStamp);
				params.put("token",ApiConfig.getCurrentTermToken());
				params.put("pid",comment.commentId);
				
				// The _sign value comes from NetUtil.signParams over the same params map that
				// built the query, with signKey and the # separator, so a parameter added after
				// this line would be missing from both.
				String url = ConstValue2.commentByIdUrl + NetUtil.buildQuery(params,null) + "&_sign=" + NetUtil.signParams(params, ConstValue2.signKey, "#");
				Logger.e(TAG,"loadChildCommentDataFromNet url :" + url);
				dataStr = NetUtil.decodeResponse(NetUtil.httpGet(url));
				Logger.e(TAG,"loadChildCommentDataFromNet dataStr " + dataStr);
				if(dataStr != null){
					JSONObject jsonObj = new JSONObject(dataStr);
					String code = JsonUtils.getString("code",jsonObj);
					String msg = JsonUtils.getString("msg",jsonObj);
					Logger.e(TAG,"msg =" +msg);
					// Only code 200 is handled; other codes and a null body leave the comment
					// unchanged apart from the loading flag.
					if("200".equals(code)){
						JSONObject ret = JsonUtils.getJSONObject("ret",jsonObj);
						int count = JsonUtils.getInt("count",ret);
						int hindex = JsonUtils.getInt("hindex",ret);
						int lindex = JsonUtils.getInt("lindex",ret);
						JSONArray commentArray = JsonUtils.getJSONArray("reply_data",ret);
						if(commentArray!= null){
							List<CommentInfo> arrayList = new ArrayList<CommentInfo>();
							for(int i=0;i < commentArray.length();i++){
								JSONObject item = commentArray.optJSONObject(i);
								// Items for which fromJson returns null are skipped, so the list
								// can be shorter than reply_data.
								CommentInfo ci = CommentInfo.fromJson(item,true);
								if(ci != null){
									arrayList.add(ci);
								}
							}
							if(arrayList.size() > 0){
								//添加reply组
								ReplyGroup rg = new ReplyGroup(arrayList);
								// count, hindex and lindex are stored on the group exactly as the
								// server returned them.
								rg.count = count;
								rg.hIndex = hindex;
								rg.lIndex = lindex;
								comment.addReplyGroup(rg);
							}else{
								// With no parsed replies, both indexes at -1 with a count of zero
								// or more mark the end; for example count 5, hindex -1, lindex -1
								// sets noMoreReplies. A missing reply_data array sets nothing.
								if((count > 0 && hindex ==-1 && lindex ==-1) ||(count == 0 && hindex ==-1 && lindex ==-1)){
									comment.noMoreReplies = true;
								}
							}
						}
					}
				}
			}catch(Exception e){
				e.printStackTrace();
			}finally{
				// Cleared in finally so the comment can be requested again even after a network or
				// parse error.
				comment.loadingReplies = false;
				if(null != callback && !callback.isDetached()){
					if(handler != null){
						// The refresh is posted only while the callback is attached, so a detached
						// callback gets no adapter refresh even when a group was added.
						handler.post(new Runnable(){
							@Override
							public void run(){
								info.notifyAdapter();
								callback.onFinished();
							}
						});	
					}
				}
			}
		}

		@Override
		public void run(){
			load(comment);
		}
	}
}
