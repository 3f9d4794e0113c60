/*
 * Bridges JavaScript in a web view to native code. A page must call initWeb first; only after that
 * do the call methods pass the service name and parameters to FrameworkManager.callWebService,
 * together with the web view and one shared EntityBean. WebView runs JavaScript interface methods
 * on a background thread, so title requests are posted through a Handler and reach the listener on
 * the thread that built this object. setFormLevel writes into the same bean that every service
 * call receives.
 */
package com.quarador.android;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;

import com.quarador.LEAP.Base.Objects.EntityBean;

public class IWebJs implements Handler.Callback{
		private IWebView webView  	= null;
		/**
		 * One bean serves the whole bridge; it goes to every callWebService call, and setFormLevel
		 * stores FormLevel in it.
		 */
		private final EntityBean bean = new EntityBean();
		/**
		 * The Handler binds to the Looper of the thread that builds this object, so that thread
		 * must have a Looper, usually the main thread.
		 */
		private final Handler handler = new Handler(this);
		private boolean initialized   = false;
		
		private IWebJsListener listener = null;
		
		public IWebJs(IWebView webView){
			this.webView = webView;
		}	
			
		@JavascriptInterface
		public void initWeb(){
			this.initialized = true;
		}
		
		/**
		 * Returns silently before initWeb, or when serviceName or params is empty. funName is
		 * passed through and may be null. Any exception is swallowed, so the script never sees an
		 * error.
		 */
		@JavascriptInterface
		public void call(String serviceName, String params, String funName){
			try{
				if (!this.initialized){ return; }
				if (TextUtils.isEmpty(serviceName)){ return; }
				if (TextUtils.isEmpty(params)){ return; }
				FrameworkManager.getInstance().callWebService(this.webView, this.bean, serviceName, params, funName);
			}
			catch(Exception ex){}
		}
		
		/**
		 * Behaves like the three-argument form, with a null funName.
		 */
		@JavascriptInterface
		public void call(String serviceName, String params){
			try{
				if (!this.initialized){ return; }
				if (TextUtils.isEmpty(serviceName)){ return; }
				if (TextUtils.isEmpty(params)){ return; }
				FrameworkManager.getInstance().callWebService(this.webView, this.bean, serviceName, params, null);
			}
			catch(Exception ex){}
		}
		
		//设置form标题栏是否显示
		@JavascriptInterface
		public void setFormTitleVisible(boolean visible)
		{
			try
			{
				if (this.handler != null)
				{
					Message msg = this.handler.obtainMessage();
					if (msg != null)
					{
						// A what of 0 selects the visibility branch in handleMessage; the boolean
						// is autoboxed, so the instanceof Boolean check there passes.
						msg.what = 0;
						msg.obj = visible;
						this.handler.sendMessage(msg);
					}
				}
			}
			catch(Exception ex)
			{}
			finally
			{}
		}
		
		//设置form标题栏标题
		@JavascriptInterface
		public void setFormTitle(String title)
		{			
			try
			{
				if (this.handler != null)
				{
					Message msg = this.handler.obtainMessage();
					if (msg != null)
					{
						// A what of 1 selects the title branch; a null title is still posted, but
						// handleMessage drops it.
						msg.what = 1;
						msg.obj = title;
						this.handler.sendMessage(msg);
					}
				}
			}
			catch(Exception ex)
			{}
			finally
			{}
		}

		/**
		 * This method has no JavascriptInterface annotation, so scripts cannot call it; the level
		 * reaches later service calls through the shared bean.
		 */
		public void setFormLevel(int level){
            try{
                if (bean != null){
                    bean.put("FormLevel", level);
                }
            }
            catch(Exception ex){}
        }
		
		public void setListener(IWebJsListener listener){
			this.listener = listener;
		}
		
		public interface IWebJsListener{
			public void onIWebJsTitleVisible(boolean visible);
			public void onIWebJsTitleChanged(String title);
		}

		/**
		 * Runs on the handler's thread. A message whose payload has the wrong type, or that
		 * arrives with no listener set, is dropped. Returning false changes nothing further
		 * because the Handler has no handleMessage override of its own.
		 */
		@Override
		public boolean handleMessage(Message message){
			try{
				if (message != null){
					if (message.what == 0){
						if (message.obj != null && (message.obj instanceof Boolean)){
							if (this.listener != null){
								this.listener.onIWebJsTitleVisible((Boolean)message.obj);
							}
						}
					}
					else if (1 == message.what){
						if (message.obj != null && (message.obj instanceof String)){
							if (this.listener != null){
								this.listener.onIWebJsTitleChanged(message.obj.toString());
							}
						}
					}
				}
			}
			catch (Exception ex){}
			finally{}
			return false;
		}
	}
