/*
 * Runs one native connection through WebClient. start spawns a worker that builds the request path
 * and opens the handle. The synchronized send methods write short "letter:number" commands while
 * the handle is nonzero. The handler, bound to the constructing thread's Looper, turns state and
 * data messages into WebListener calls.
 */
package com.pelvevik.webclient;

import android.os.Handler;
import android.os.Message;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class WebSession {
	private long nativeHandle=0;
	public static final int MSG_DATA=1,MSG_STATE=2;
	public static final int STATE_FAILED=3,STATE_IDLE=4;
	private WebListener listener=null;
	private Thread worker=null;
	/**
	 * State 0 means started, 1 means closed, and 2 or the locally posted STATE_FAILED means
	 * failure. Closed and failed both release the handle first, but only when a listener is set.
	 */
	private Handler handler=new Handler(){
		public void handleMessage(android.os.Message msg) {
			if(msg.what==MSG_STATE){
				int state=msg.arg2;
				if(listener!=null){
					if(state==0){
						listener.onStarted();
					}else if(state==1){
						close();
						listener.onClosed();
					}else if(state==2||state==STATE_FAILED){
						close();
						listener.onFailed();
					}
				}
			}else if(msg.what==MSG_DATA){
				
				
				try{
					String str=(String)msg.obj;
					// Example: "R:42" calls onRateUpdate(42) and "E:0" calls
					// onEnableChange(false). Payloads without exactly two parts are ignored, and
					// bad numbers or an empty key are caught and dropped.
					String values[]=str.split(":");
					if(values.length==2){
						
						if(values[0].charAt(0)=='R'){
							int rate=Integer.parseInt(values[1]);
							if(listener!=null)
							listener.onRateUpdate(rate);
						}else if(values[0].charAt(0)=='T'){
							if(listener!=null){
								int temp=Integer.parseInt(values[1]);
								if(listener!=null)
								listener.onTempUpdate(temp);
							}
							
						}else if(values[0].charAt(0)=='E'){
							if(listener!=null){
								int enable=Integer.parseInt(values[1]);
								if(listener!=null){
									if(enable!=0)
										listener.onEnableChange(true);
									else
										listener.onEnableChange(false);
								}
								
							}
						}
					}
				}catch(Exception e){
					
				}
			}
		};
	};
	/**
	 * Runs on the worker thread and registers this session's handler globally. Example: args {k=a}
	 * give the path "/arg?6b=61", and further pairs are joined with '@'.
	 */
	private synchronized void connect(String host,int port,HashMap<String,String> args){
		WebClient.setHandler(handler);
		String arg="/";
		if(args!=null&&args.size()>0){
			arg+="arg?";
			Iterator<Map.Entry<String, String>> it=args.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<String, String> entry=it.next();
				try {
					String key=entry.getKey();
					String value=entry.getValue();
					key=toHex(key.getBytes());
					value=toHex(value.getBytes());
					arg+=key+"="+value;
					if(it.hasNext()){
						arg+="@";
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		nativeHandle=WebClient.start("lg_joy", host, arg, port);
		// A zero handle is reported through the handler as STATE_FAILED, which calls close and
		// then onFailed.
		if(nativeHandle==0){
			Message message=handler.obtainMessage(MSG_STATE);
			message.arg2=STATE_FAILED;
			message.sendToTarget();
		}
		// Cleared so that a later start can retry.
		worker=null;
	}
	/**
	 * Each byte becomes two lowercase hex digits, so bytes 10 and -1 give "0aff"; null gives an
	 * empty string.
	 */
	private String toHex(byte[] b)  
	 {  
	    if(b==null)
	    	return "";
	    int c;
	    String d;
	    for(d= new String(),c=0;c<b.length;c++)
	    		d+=Integer.toHexString(b[c]<0?b[c]+256:b[c]).length()==1?Integer.toHexString(0)+
	    			Integer.toHexString(b[c]<0?b[c]+256:b[c]):
	    			Integer.toHexString(b[c]<0?b[c]+256:b[c]);
	    return d;  
	 } 
	public synchronized void sendHeartbeat(){
		if(nativeHandle!=0){
			WebClient.write(nativeHandle, "B:0");
		}
	}
	/**
	 * Repeated calls stop the native handle only once, since it is zeroed afterwards.
	 */
	public synchronized int close(){
		if(nativeHandle!=0){
			WebClient.stop(nativeHandle);
		}
		nativeHandle=0;
		return 0;
	}
	public synchronized void sendRate(int rate){
		if(nativeHandle!=0)
			WebClient.write(nativeHandle, "D:"+rate);
	}
	/**
	 * Does nothing while a handle exists or a worker is still connecting. It always returns 0, and
	 * the outcome arrives later through the listener.
	 */
	public synchronized int start(final String host,final int port,final HashMap<String,String> args){
		if(nativeHandle==0){
			if(worker==null){
				worker=new Thread(new Runnable() {
					
					@Override
					public void run() {
						connect(host,port,args);
					}
				});
				worker.start();
			}
		}
		return 0;
	}
	public void setListener(WebListener listener) {
		this.listener = listener;
	}
	public synchronized void requestSnapshot() {
		if(nativeHandle!=0)
			WebClient.write(nativeHandle, "S:0");
	}
}
