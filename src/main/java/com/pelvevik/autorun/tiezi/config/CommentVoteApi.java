/*
 * Sends cai and zan votes for a comment to the server and copies the returned counts and flags
 * back onto the CommentInfo. Each async method starts a new thread that calls its blocking request
 * method, which builds a signed GET query and returns the decoded body, or null on any error. The
 * thread parses the JSON and updates the comment on code 200. It then notifies the listener unless
 * that listener is loading comments, and clears comment.voting in finally. The two flows differ in
 * the flag they read and in the devid parameter sent only with zan.
 */
package com.pelvevik.autorun.tiezi.config;

import android.content.Context;

import com.pelvevik.autorun.network.ApiConfig;
import com.pelvevik.autorun.util.JsonUtils;
import com.pelvevik.autorun.util.Logger;
import com.pelvevik.autorun.util.NetUtil;
import com.pelvevik.autorun.tiezi.adapter.CommentListAdapter;
import com.pelvevik.autorun.tiezi.model.CommentInfo;
import device.hardware.info.HardwareInfo;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class CommentVoteApi {
	private static final String TAG = "c";
	//请求踩
	public static String requestCai(String mid,int val,String ctype,Context context){
		try{
			Map<String,String> params = new HashMap<String,String>();
			params.put("token",ApiConfig.getCurrentTermToken());
			// _ts and token sit inside the signed map, so the signature covers both.
			params.put("_ts",String.valueOf(System.currentTimeMillis()));
			params.put("mid",mid);
			params.put("val",val + "");
			params.put("spid",ApiConfig.getChannelId(context));
			params.put("plat",ApiConfig.PLATFORM_TAG);
			params.put("ctype",ctype);
			String url = ConstValue2.caiUrl + NetUtil.buildQuery(params,null) + "&_sign=" + NetUtil.signParams(params, ConstValue2.signKey, "#");
			Logger.e(TAG,"get cai url=" + url);
			// Any failure returns null from the catch, which asyncCai treats as no response.
			return NetUtil.decodeResponse(NetUtil.httpGet(url));
		}catch(Exception e){
			e.printStackTrace();
			return null;
		}
	}
	//异步踩
	public static void asyncCai(final CommentInfo comment,final int val,final String ctype,final CommentListAdapter.CommentActionListener actionListener,final Context context){
		// A new thread per vote, so listener callbacks arrive on this background thread.
		new Thread(new Runnable(){
			@Override
			public void run(){
				try{
					String dataStr = requestCai(comment.commentId,val,ctype,context);
					Logger.e(TAG,"get cai data=" + dataStr);
					// A null body returns with no listener call, but finally still clears voting.
					if(dataStr == null)return;
					JSONObject jsonObj = new JSONObject(dataStr);
					String code = JsonUtils.getString("code",jsonObj);
					if("200".equals(code)){
						//成功
						JSONObject ret = JsonUtils.getJSONObject("ret",jsonObj);
						// Counts and flags are copied as strings straight from ret, overwriting
						// the local values.
						comment.caiNum = JsonUtils.getString("cai_num",ret);
						comment.zanNum = JsonUtils.getString("zan_num",ret);
						comment.hasCaiFlag = JsonUtils.getString("hcai",ret);
						// A successful cai clears the zan flag, so after this response the two
						// flags are not both set.
						if(comment.hasCai()){
							comment.hasZanFlag = "0";
						}
						if(actionListener != null && !actionListener.isLoadingComments()){
							// On success the code is passed along and the message is null.
							actionListener.onReplyResult(false,true,code,null);
						}
					}else{
						// getString throws when msg is absent, which lands in the catch and skips
						// the listener.
						String msg = jsonObj.getString("msg");
						if(actionListener != null && !actionListener.isLoadingComments()){
							actionListener.onReplyResult(false,false,code,msg);
						}
					}
				}catch(Exception e){
					e.printStackTrace();
					Logger.e(TAG,"get cai exception");
				}finally{
					// Clearing voting in finally re-enables voting after success, failure or an
					// exception.
					comment.voting = false;
				}
			}
		}).start();
	}
	//异步赞
	public static void asyncZan(final CommentInfo comment,final int val,final String ztype,final CommentListAdapter.CommentActionListener actionListener,final Context context){
		new Thread(new Runnable(){
			@Override
			public void run(){
				try{
					String dataStr = requestZan(comment.commentId,val,ztype,context);
					Logger.e(TAG,"get zan data=" + dataStr);
					if(dataStr == null)return;
					JSONObject jsonObj = new JSONObject(dataStr);
					String code = JsonUtils.getString("code",jsonObj);
					if("200".equals(code)){
						//成功
						JSONObject ret = JsonUtils.getJSONObject("ret",jsonObj);
						comment.zanNum = JsonUtils.getString("zan_num",ret);
						comment.caiNum = JsonUtils.getString("cai_num",ret);
						comment.hasZanFlag = JsonUtils.getString("hzan",ret);
						// Mirror of the cai flow: a successful zan clears the cai flag.
						if(comment.hasZan()){
							comment.hasCaiFlag = "0";
						}
						if(actionListener != null && !actionListener.isLoadingComments()){
							actionListener.onReplyResult(false,true,code,null);
						}
					}else{
						String msg = jsonObj.getString("msg");
						if(actionListener != null && !actionListener.isLoadingComments()){
							actionListener.onReplyResult(false,false,code,msg);
						}
					}
				}catch(Exception e){
					e.printStackTrace();
					Logger.e(TAG,"get zan exception");
				}finally{
					comment.voting = false;
				}
			}
		}).start();
	}
	//请求赞
	public static String requestZan(String mid,int val,String ztype,Context context){
		try{
			Map<String,String> params = new HashMap<String,String>();
			params.put("token",ApiConfig.getCurrentTermToken());
			params.put("_ts",String.valueOf(System.currentTimeMillis()));
			params.put("mid",mid);
			params.put("val",val + "");
			params.put("spid",ApiConfig.getChannelId(context));
			params.put("plat",ApiConfig.PLATFORM_TAG);
			// Unlike the cai request, this one also sends HardwareInfo.imei as devid and uses
			// ztype in place of ctype.
			params.put("devid", HardwareInfo.imei);
			params.put("ztype",ztype);
			String url = ConstValue2.zanUrl + NetUtil.buildQuery(params,null) + "&_sign=" + NetUtil.signParams(params, ConstValue2.signKey, "#");
			Logger.e(TAG,"get zan url=" + url);
			return NetUtil.decodeResponse(NetUtil.httpGet(url));
		}catch(Exception e){
			e.printStackTrace();
			return null;
		}
	}
}
