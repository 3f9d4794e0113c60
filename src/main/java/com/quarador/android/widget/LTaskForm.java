/*
 * A modal, centred form that wraps an LTaskView in a bordered layout to show a task's title, task,
 * step, sizes and progress. Setters store their values and forward them to the view once it
 * exists. init copies the stored values into the new view, so these setters work before or after
 * init. Timing, speed and progress calls are only forwarded, so any made before init have no
 * effect. On FormClose the view is destroyed.
 */
package com.quarador.android.widget;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.quarador.android.FormParameter;
import com.quarador.android.GlobalEventCode;
import com.quarador.android.ILFMsgListener;
import com.quarador.android.LFView;

public class LTaskForm extends LFView implements ILFMsgListener
{
	private LinearLayout container		=	null;
	private LTaskView	taskView		=	null;
	/**
	 * Kept only for callers through setID and getID; nothing else in this class reads it.
	 */
	private String		formId			=	null;
	private String		title			=	null;	//标题
	private String		task			=	null;	//任务
	private String		step			=	null;	//步骤
	private long		totalSize		=	0l;		//总大小
	private long		currentSize		=	0l;		//当前大小
	private boolean		titleVisible	=	true;	//是否显示标题
	private boolean		speedVisible	=	true;	//是否显示 速度

	public LTaskForm(Context mContext){
		super(mContext);
		setModalFrom(true);
		addILFMsgListener(this);
	}
	
	public void setTitleVisible(boolean visible){
		titleVisible	=	visible;
		if(taskView != null){
			taskView.setTitleVisible(visible);
		}
	}
	
	public void setSpeedVisible(boolean visible){
		speedVisible	=	visible;
		if(taskView != null){
			taskView.setSpeedVisible(visible);
		}
	}
	
	/**
	 * 开始计时
	 */
	public void startTime(){
		if(taskView != null){
			taskView.startTime();
		}
	}
	
	/**
	 * 停止计时
	 */
	public void stopTime(){
		if(taskView != null){
			taskView.stopTime();
		}
	}
	
	/**
	 * 开始速度 
	 */
	public void startSpeed(){
		if(taskView != null){
			taskView.startSpeed();
		}
	}
	
	/**
	 * 停止速度 
	 */
	public void stopSpeed(){
		if(taskView != null){
			taskView.stopSpeed();
		}
	}
	
	/**
	 * 设置ID
	 */
	public void setID(String id){
		formId	=	id;
	}
	
	/**
	 * 获取ID
	 */
	public String getID(){
		return formId;
	}
	
	/**
	 * 设置标题
	 */
	public void setTitle(String title){
		this.title	=	title;
		if(taskView != null){
			taskView.setTitle(title);
		}
	}
	
	/**
	 * 设置任务名称
	 */
	public void setTask(String task){
		this.task	=	task;
		if(taskView != null){
			taskView.setTask(task);
		}
	}
	
	/**
	 * 设置步骤名称
	 */
	public void setStep(String step){
		this.step	=	step;
		if(taskView != null){
			taskView.setStep(step);
		}
	}
	
	/**
	 * 设置总大小
	 */
	public void setTotalSize(long size){
		totalSize	=	size;
		if(taskView != null){
			taskView.setTotalSize(totalSize);
		}
	}
	
	/**
	 * 设置当前大小
	 */
	public void setCurrentSize(long size){
		currentSize		=	size;
		if(taskView != null){
			taskView.setCurrentSize(currentSize);
		}
	}
	
	/**
	 * 设置当前进度
	 */
	public void setProgress(int progress){
		if(taskView != null){
			taskView.setProgress(progress);
		}
	}
	
	@Override
	public FormParameter getFormParameter() 
	{
		FormParameter paras	=	null;
		try{
			paras	=	new FormParameter();
			if(paras != null){
				// -2 is WRAP_CONTENT, so the form sizes to the task view and is centred by
				// gravity.
				paras.setWidth(-2);
				paras.setHeight(-2);
				paras.setGravity(Gravity.CENTER);
			}
		}catch(Exception ex){
			paras	=	null;
		}
		return paras;
	}

	@Override
	public void refresh() {
		
	}

	@Override
	public void refreshByTime() {
		
	}

	@Override
	public View getView() {
		return this.container;
	}

	@Override
	public void init() 
	{
		try{
			container		=	new LinearLayout(getContext());
			if(container != null){
				container.setOrientation(LinearLayout.VERTICAL);
				LBorderLinearLayout borderLinearLayout	=	new LBorderLinearLayout(getContext());
				if(borderLinearLayout != null){
					borderLinearLayout.setLayoutParams(new LinearLayout.LayoutParams(-2, -2));
					borderLinearLayout.setOrientation(LinearLayout.VERTICAL);
					// A 2 px fillet radius and a light grey border frame the task view.
					borderLinearLayout.setFilletRadius(2.0f);
					borderLinearLayout.setBorderColor(Color.parseColor("#EFEFEF"));
					container.addView(borderLinearLayout);
					taskView	=	new LTaskView(getContext());
					if(taskView != null){
						// Null or empty strings are not passed on, so the view keeps its own
						// defaults. Sizes and visibility flags are always passed, even when 0 or
						// left at their defaults.
						if(!TextUtils.isEmpty(title)){
							taskView.setTitle(title);
						}
						if(!TextUtils.isEmpty(task)){
							taskView.setTask(task);
						}
						if(!TextUtils.isEmpty(step)){
							taskView.setStep(step);
						}
						taskView.setCurrentSize(currentSize);
						taskView.setTotalSize(totalSize);
						taskView.setTitleVisible(titleVisible);
						taskView.setSpeedVisible(speedVisible);
						borderLinearLayout.addView(taskView);
					}
				}
			}
		}catch(Exception ex){}
	}

	@Override
	public Object onLFMsg(int id, Object... data) 
	{
		// On close the view is destroyed, and the form returns Boolean false. Every other id
		// returns null.
		if(GlobalEventCode.FormClose == id){
			if(taskView != null){
				taskView.destroy();
			}
			return false;
		}
		return null;
	}

}
