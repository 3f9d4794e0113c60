/*
 * Floating player button: a form that hosts an LSimplePlayerView, toggles playback on tap and
 * docks to screen edges. Every touch event goes to moveTo, and a tap with no movement and no long
 * press calls togglePlayback. That resumes or pauses the shared LMediaPlayer, or calls playMedia,
 * which takes dataSource or else the next verified file from the media table. playMedia sends URLs
 * and video to LPlayerActivity and plays local audio directly. LMediaPlayer callbacks set
 * playState, and syncPlayerView mirrors that into the view's spinner. onFormDocked maps edges to a
 * dock side, and any movement undocks.
 */
package com.quarador.android.widget;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

import com.quarador.android.Form;
import com.quarador.android.FormParameter;
import com.quarador.android.FrameworkManager;
import com.quarador.android.GlobalEventCode;
import com.quarador.android.IFormDockListener;
import com.quarador.android.ILFMsgListener;
import com.quarador.android.LFView;
import com.quarador.android.LMediaPlayer;
import com.quarador.android.LPlayerActivity;
import com.quarador.android.database.LDBHelper;
import com.quarador.android.database.table.mediaTable;
import com.j256.ormlite.stmt.QueryBuilder;

import java.io.File;
import java.net.FileNameMap;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

public class LSimplePlayer extends LFView implements View.OnTouchListener,IFormDockListener,ILFMsgListener,LMediaPlayer.ILMediaPlayerListener{

	private LinearLayout		container		=	null;
	private LSimplePlayerView	playerView		=	null;
	
	/**
	 * Size in dp; also used for the dock indents and the initial position.
	 */
	private float				playerSize		=	38.0f;
	private float				dockMargin		=	4.0f;
	private int					edgeDistance	=	20;
	private float				touchX			=	0.0f;
	private float				touchY			=	0.0f;
	private boolean				longPressed		=	false;
	private int					playState		=	0;					//播放状态：0 停止，1 播放，2 暂停
	/**
	 * Position in mediaFiles for the next nextMediaPath call. It is incremented after every call
	 * and wrapped to 0 when it runs past the end.
	 */
	private int					playIndex		=	0;
	private boolean				autoPlay		=	false;
	private String				dataSource		=	null;
	
	/**
	 * Filled on first use by nextMediaPath and reused afterwards. If the query finds no verified
	 * file, it stays null and the query runs again on the next call.
	 */
	private List<File>			mediaFiles		=	null;
	
	public LSimplePlayer(Context mContext) 
	{
		super(mContext);
		setName("SysPlayerForm");
		setModalFrom(true);
		setTopFrom(true);
		setCloseFormOnOutsideClick(false);
		setBackKeyClose(false);
		setInterceptEvent(false);
		setDockEnable(true, false, true, false);
		setDockEdgeDistance(edgeDistance);
		setDockIndent((int)(playerSize-dockMargin), (int)(playerSize-dockMargin), (int)(playerSize-dockMargin), (int)(playerSize-dockMargin));
		setFormDockListener(this);
		addILFMsgListener(this);
	}
	
	@Override
	public void OnDestroy() {
		try{
			removeILFMsgListener(this);
			stopMedia();
			if(playerView != null){
				playerView.onDestroy();
				playerView	=	null;
			}
			super.OnDestroy();
		}catch(Exception ex){}
	}
	
	@Override
	public FormParameter getFormParameter() 
	{
		FormParameter paras	=	null;
		try{
			paras	=	new FormParameter();
			if(paras != null){
				paras.setWidth(-2);
				paras.setHeight(-2);
				// Pixel position. With winwidth 1080, density 3, edgeDistance 20 and playerSize
				// 38: x = 1080 - 63 - 114 = 903. y sits four player sizes above the bottom. Width
				// and height of -2 mean WRAP_CONTENT.
				paras.setInitialLocationPx(FrameworkManager.getInstance().getWinwidth()-(edgeDistance+1)*getDensity()-playerSize*getDensity(), FrameworkManager.getInstance().getWinheight()-playerSize*4.0f*getDensity());
				paras.setAlpha(0);
			}
		}catch(Exception ex){
			paras	=	null;
		}
		return paras;
	}

	@Override
	public void refresh() {
		// Playback starts on refresh only after setAutoPlay(true).
		if(autoPlay){
			playMedia();
		}
	}

	@Override
	public void refreshByTime() {
		
	}

	@Override
	public View getView() {
		return this.container;
	}

	@Override
	public void init() {
		try{
			container		=	new LinearLayout(getContext());
			if(container != null){
				container.setOrientation(LinearLayout.VERTICAL);
				container.setGravity(Gravity.CENTER);
				container.setOnTouchListener(this);
				playerView	=	new LSimplePlayerView(getContext());
				if(playerView != null){
					playerView.setSize(playerSize);
					container.addView(playerView);
				}
			}
		}catch(Exception ex){}
	}

	@Override
	public Object onLFMsg(int id, Object... data) {
		try{
			// Closing the form stops the shared player, so local audio does not keep playing once
			// the button is gone.
			if(GlobalEventCode.FormClose == id){
				stopMedia();
			}
		}catch(Exception ex){}
		return null;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		try{
			if(event == null){
				return true;
			}
			moveTo(event);
			if(event.getAction() == MotionEvent.ACTION_DOWN)
			{
				touchX			=	event.getRawX();
				touchY			=	event.getRawY();
				longPressed		=	false;
				// Posts message 0 due in 500 ms. If it fires before ACTION_UP cancels it,
				// longPressed becomes true and the release is not treated as a tap.
				scheduleLongPress();
			}
			else if(event.getAction() == MotionEvent.ACTION_UP)
			{
				cancelLongPress();
				//抬起时未移动且未长按，则切换播放状态
				if(Math.abs(Math.abs(event.getRawX())-Math.abs(touchX))<=ViewConfiguration.get(getContext()).getScaledTouchSlop()
				&& Math.abs(Math.abs(event.getRawY())-Math.abs(touchY))<=ViewConfiguration.get(getContext()).getScaledTouchSlop()
				&& !longPressed){
					// A tap on the docked bar does not toggle. The move branch or onFormDocked
					// sets the dock side before this check.
					if(playerView != null && !playerView.isDocked()){
						togglePlayback();
					}
				}
			}
			else if(event.getAction() == MotionEvent.ACTION_MOVE)
			{
				// The long press is cancelled only when both axes exceed the slop. A drag along
				// one axis alone leaves the message pending, so longPressed can still become true
				// during it.
				if(Math.abs(Math.abs(event.getRawX())-Math.abs(touchX))>ViewConfiguration.get(getContext()).getScaledTouchSlop() 
				&& Math.abs(Math.abs(event.getRawY())-Math.abs(touchY))>ViewConfiguration.get(getContext()).getScaledTouchSlop()){
					cancelLongPress();
				}
				// Any change from the DOWN position calls dock(0), so the full round button is
				// drawn again while moving.
				if(playerView != null && (event.getRawX()!=touchX || event.getRawY()!=touchY)){
					playerView.dock(0);
				}
			}
		}catch(Exception ex){}
		return true;
	}

	@Override
	public void onLMediaPlayerStart(int position, int duration) 
	{
		// Start sets state 1 (spinning). Pause sets 2. Stop, completion and error set 0, so the
		// next tap calls playMedia again.
		playState	=	1;
		syncPlayerView();
	}

	@Override
	public void onLMediaPlayerPause(int position, int duration) 
	{
		playState	=	2;
		syncPlayerView();
	}

	@Override
	public void onLMediaPlayerStop() 
	{
		playState	=	0;
		syncPlayerView();
	}

	@Override
	public void onLMediaPlayerComplete() 
	{
		playState	=	0;
		syncPlayerView();
	}

	@Override
	public void onLMediaPlayerError(String error) 
	{
		playState	=	0;
		syncPlayerView();
	}

	@Override
	public void onFormDocked(Form iForm, boolean right, boolean bottom,boolean left, boolean top, float x, float y, float w, float h) 
	{
		//停靠的边：1 右，2 下，3 左，4 上
		int dockType	=	0;
		if(right)
		{
			dockType	=	1;
		}
		else if(bottom)
		{
			dockType	=	2;
		}
		else if(left)
		{
			dockType	=	3;
		}
		else if(top)
		{
			dockType	=	4;
		}
		// These pair checks change the result only for top plus right: the first chain gives 1 for
		// that case and this gives 4. The other pairs reproduce what the first chain already
		// chose.
		if(right && bottom)
		{
			dockType	=	1;
		}
		else if(bottom && left)
		{
			dockType	=	2;
		}
		else if(left && top)
		{
			dockType	=	3;
		}
		else if(top && right)
		{
			dockType	=	4;
		}
		try{
			if(playerView != null){
				playerView.dock(dockType);
			}
		}catch(Exception ex){}
	}
	
	private boolean isVideo(String mediaPath)
	{
		boolean isVideo	=	false;
		try{
			if(!TextUtils.isEmpty(mediaPath)){
				String cType	=	getContentType(mediaPath);
				if(!TextUtils.isEmpty(cType)){
					// The type comes from the file name's extension. A name with no known
					// extension gives null, so both isVideo and isAudio return false.
					if(cType.contains("video/")){
						isVideo	=	true;
					}
				}
			}
		}catch(Exception ex){}
		return isVideo;
	}
	
	private boolean isAudio(String mediaPath)
	{
		boolean isAudio	=	false;
		try{
			if(!TextUtils.isEmpty(mediaPath)){
				String cType	=	getContentType(mediaPath);
				if(!TextUtils.isEmpty(cType)){
					if(cType.contains("audio/")){
						isAudio	=	true;
					}
				}
			}
		}catch(Exception ex){}
		return isAudio;
	}
	
	private String getContentType(String path)
	{
		String type	=	null;
		try{
			if(!TextUtils.isEmpty(path)){
				FileNameMap fileNameMap	=	URLConnection.getFileNameMap();
				if(fileNameMap != null){
					type	=	fileNameMap.getContentTypeFor(path);
				}
			}
		}catch(Exception ex){}
		return type;
	}
	
	/**
	 * 从已下载且校验通过的媒体中依次取下一个路径
	 */
	private String nextMediaPath(){
		String mediaPath	=	null;
		try{
			if(mediaFiles == null){
				QueryBuilder qb=	LDBHelper.getQueryBuilder(getContext(), mediaTable.class);
				if(qb != null){
					// Only rows with downloadstatus 1 for the current resource name, sorted
					// ascending by order.
					qb.where().eq("downloadstatus", 1).and().eq("resname", FrameworkManager.getInstance().getResourceName());
					qb.orderBy("order", true);
					List<mediaTable> list	=	LDBHelper.query(getContext(), mediaTable.class, qb.prepare());
					if(list != null && list.size()>0){
						for (int i = 0; i < list.size(); i++) 
						{
							// Rows whose file fails checkMD5 against its vercode are skipped, so
							// mediaFiles holds only verified paths, in table order.
							if(FrameworkManager.getInstance().checkMD5(list.get(i).getVercode(), list.get(i).getPath())){
								if(mediaFiles == null){
									mediaFiles	=	new ArrayList<File>();
								}
								if(mediaFiles != null){
									mediaFiles.add(new File(list.get(i).getPath()));
								}
							}
						}
					}
				}
			}
			if(mediaFiles != null && mediaFiles.size()>0){
				// Wraps around. With 3 files, successive calls return entries 0, 1, 2, 0 and so
				// on.
				if(playIndex >= mediaFiles.size()){
					playIndex	=	0;
				}
				File file	=	mediaFiles.get(playIndex);
				mediaPath	=	file.getAbsolutePath();
			}
		}catch(Exception ex){
			mediaPath	=	null;
		}finally{
			// Runs in finally, so the index advances even when no path was found or an exception
			// was thrown.
			playIndex++;
		}
		return mediaPath;
	}
	
	private void syncPlayerView(){
		try{
			if(playerView != null){
				// The spinner shows only in state 1; paused and stopped both show the play
				// triangle.
				playerView.play(1 == playState);
			}
		}catch(Exception ex){}
	}
	
	private void stopMedia(){
		try{
			LMediaPlayer.getInstance().stop();
		}catch(Exception ex){}
	}
	
	private void pauseMedia(){
		try{
			LMediaPlayer.getInstance().pause();
		}catch(Exception ex){}
	}
	
	/**
	 * 网络地址和视频交给播放界面，本地音频直接播放
	 */
	private void playMedia(){
		try{
			String mediaPath	=	dataSource;
			if(TextUtils.isEmpty(mediaPath)){
				mediaPath	=	nextMediaPath();
			}
			if(!TextUtils.isEmpty(mediaPath)){
				// URLs and video open LPlayerActivity. The title is the text after the last slash,
				// so "a/b/clip.mp4" gives "clip.mp4".
				if(mediaPath.startsWith("https://") || mediaPath.startsWith("http://") || isVideo(mediaPath)){
					Intent intent	=	new Intent(getContext(), LPlayerActivity.class);
					intent.putExtra("name", "playerform");
					intent.putExtra("title", mediaPath.substring(mediaPath.lastIndexOf("/") + 1, mediaPath.length()));
					intent.putExtra("datasource", mediaPath);
					getContext().startActivity(intent);
				}else{
					// Local files that are neither video nor audio are ignored. The listener is
					// registered before start so that playState callbacks come back to this form.
					if(isAudio(mediaPath)){
						LMediaPlayer.getInstance().setDataSource(mediaPath);
						LMediaPlayer.getInstance().setListener(this);
						LMediaPlayer.getInstance().start();
					}
				}
			}
		}catch(Exception ex){}
	}
	
	private void togglePlayback(){
		try{
			// From pause (2) the paused local audio resumes; otherwise playMedia picks the path
			// again, which without a dataSource is the next list entry.
			if(2 == playState){
				LMediaPlayer.getInstance().start();
			}else if(1 != playState){
				playMedia();
			}else{
				// State 1 pauses. onLMediaPlayerPause then sets state 2, and the next tap resumes
				// with start().
				pauseMedia();
			}
		}catch(Exception ex){}
	}
	
	
	private void onLongPress(){
		try{
			
		}catch(Exception ex){}
	}
	
	/*用于处理长按事件 的 handler*/
	private	Handler longPressHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			try{
				if(msg != null){
					// Only what 0 is used, matching scheduleLongPress and cancelLongPress.
					if(msg.what == 0){
						longPressed	=	true;
						onLongPress();
					}
				}
			}catch(Exception ex){}
		return false;
		}
	});
	
	private void scheduleLongPress(){
		try{
			if(longPressHandler != null){
				longPressHandler.sendEmptyMessageDelayed(0, 500);
			}
		}catch(Exception ex){}
	}
	
	private void cancelLongPress(){
		try{
			if(longPressHandler != null){
				longPressHandler.removeMessages(0);
			}
		}catch(Exception ex){}
	}
	
	
	public void setAutoPlay(boolean autoPlay){
		this.autoPlay	=	autoPlay;
	}
	
	/**
	 * A non-empty value is used on every play instead of the media table. Null or empty falls back
	 * to nextMediaPath.
	 */
	public void setDataSource(String dataSource){
		this.dataSource	=	dataSource;
	}

}
