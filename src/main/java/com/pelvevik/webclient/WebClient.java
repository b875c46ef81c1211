/*
 * Bridges the native lgweb client: start, write and stop address a connection by a long handle.
 * Native callbacks enter through dispatchData and dispatchState, which become Messages on a single
 * registered Handler, with what set to 1 for data and 2 for state.
 */
package com.pelvevik.webclient;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

public class WebClient {

    static {
        try {
            System.loadLibrary("lgweb");
        } catch (UnsatisfiedLinkError e) {
            // Without the library the native calls below throw; no screen opens a WebSession.
        }
    }
	
	 /**
	  * Held weakly so the owner of the Handler can be collected. Each setHandler replaces the
	  * previous one, so all connections report to the last registrant.
	  */
	 private static WeakReference<Handler> handlerRef=null;
	  
		public static void setHandler(Handler handler){
			handlerRef=new WeakReference<Handler>(handler);
		}
	
	 public native static long start(String name,String host,String path,int port);
	 public native static long write(long handle,String command);
	 public native static long stop(long handle);
	 
	 public static void dispatchData(long handle,String str){
		 try{
			 if(handlerRef!=null){
				 Handler handler= handlerRef.get();
				 if(handler!=null){
					 Message msg=handler.obtainMessage(1);
					 // The handle is truncated to int to fit arg1.
					 msg.arg1=(int) handle;
					 msg.obj=str;
					 msg.sendToTarget();
				 }
			 }
		 }catch(Exception e){
			 
		 }
	
	 }
	 public static void dispatchState(long handle,int state){
		 try{
			 if(handlerRef!=null){
				 Handler handler= handlerRef.get();
				 if(handler!=null){
					 Message msg=handler.obtainMessage(2);
					 msg.arg1=(int) handle;
					 msg.arg2=state;
					 msg.sendToTarget();
				 } 
			 }
		 }catch(Exception e){
			 
		 }
	 } 
	//0:成功
	//1：连接关闭
	//2:失败
}
