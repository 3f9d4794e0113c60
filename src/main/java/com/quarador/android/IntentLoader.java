/*
 * Opens a module named by resName. Each run reports msgId as read, then looks up the module's
 * install record. It checks that the main module and its base modules exist on disk and pass their
 * MD5 checks, downloads any that do not, then loads the module class and shows it. A caller sets
 * msgId, resName, clsName and params, then calls start. Network work runs through
 * FrameworkManager.doTask. Results come back through a Handler: what 0 reruns start once a missing
 * install record has been fetched, and what 1 closes the progress form after downloads.
 */
package com.quarador.android;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.quarador.LEAP.Base.Objects.EntityBean;
import com.quarador.LEAP.Base.Util.ProcessHandler;
import com.quarador.android.database.LDBHelper;
import com.quarador.android.database.table.moduleInstallTable;
import com.quarador.android.database.table.moduleTable;
import com.quarador.android.widget.LTaskForm;
import com.j256.ormlite.stmt.QueryBuilder;

import java.io.File;

public class IntentLoader implements Handler.Callback{
		
		private Context context = null;
		/**
		 * Created in the constructor on the caller's Looper, so handleMessage and every rerun of
		 * start happen on that thread.
		 */
		private Handler handler = null;
		/**
		 * Created on the first download and reused for any later download by this loader.
		 */
		private LTaskForm taskForm = null;
		private String msgId = null;
		private String resName = null;
		/**
		 * When set, this replaces the install record's class path in loadAndShowModule.
		 */
		private String clsName = null;
		private EntityBean params = null;
		
		public IntentLoader(Context context){
			this.context = context;
			this.handler = new Handler(this);
		}
		
		/**
		 * Deletes only regular files; an empty path, a directory or a failed delete is ignored.
		 */
		private void deleteFile(String path){
			try{
				if (!TextUtils.isEmpty(path)){
					File file = new File(path);
					if (file != null && file.exists() && file.isFile()){
						file.delete();
					}
				}
			}
			catch(Exception ex){}
			finally{}
		}
		
		/**
		 * Returns 1 when all checks pass, 2 when a module needs download, and -1 when a module
		 * record is missing or the main module's type is not 0. It checks the main module first,
		 * then each base module in the '|'-separated list, and stops at the first problem.
		 */
		private int getInstallState(moduleInstallTable installTable){
			try{
				if (this.context != null && installTable != null){
					//1 ok; 2 redownload; -1 other
					QueryBuilder queryBuilder = LDBHelper.getQueryBuilder(this.context, moduleTable.class);
					if (queryBuilder != null){
						// The main module is looked up by name in moduleTable.
						queryBuilder.where().eq("name", installTable.getMainmodulename());
						moduleTable table = LDBHelper.queryForFirst(this.context, moduleTable.class, queryBuilder.prepare());				
						if (table == null){
							return -1;
						}
						if (table.getType() != 0){ return -1; }
						// A record already flagged 1 returns 2 without writing to the database
						// again.
						if (1 == table.getRedownloadtype()){
							//has file exist then delete
							this.deleteFile(table.getFilepath());
							return 2;
						}
						if (table.getFilepath() == null || "".equals(table.getFilepath())){
							//status->redownload
							table.setRedownloadtype(1);
							LDBHelper.update(this.context, moduleTable.class, table);
							//has file exist then delete
							this.deleteFile(table.getFilepath());
							return 2;
						}
						File file = new File(table.getFilepath());
						// A file is rejected if it is missing or not a regular file. If a vercode
						// is stored, it is also rejected when checkMD5 fails. The record is then
						// saved with flag 1 so that downloadModule will fetch it.
						if (!file.exists() || !file.isFile() || (!TextUtils.isEmpty(table.getVercode()) && !FrameworkManager.getInstance().checkMD5(table.getVercode(), table.getFilepath()))){
							//status->redownload;
							table.setRedownloadtype(1);
							LDBHelper.update(this.context, moduleTable.class, table);
							//has file exist then delete
							this.deleteFile(table.getFilepath());
							return 2;
						}
						//main module is ok  we will check base module
						if (!TextUtils.isEmpty(installTable.getBasemodulename())){
							// Example: 'base|ui' gives two lookups, and a missing 'ui' record
							// returns -1 even when 'base' is fine. Base modules are not checked
							// for type.
							String[] names = installTable.getBasemodulename().split("\\|");
							if (names != null && names.length > 0){
								for(int i = 0, count = names.length; i < count; i++){
									// reset clears the previous where clause, so each lookup
									// matches only names[i].
									queryBuilder.reset();
									queryBuilder.where().eq("name", names[i]);
									table = LDBHelper.queryForFirst(this.context, moduleTable.class, queryBuilder.prepare());
									if (table == null){
										return -1;
									}
									if (1 == table.getRedownloadtype()){
										//has file exist then delete
										this.deleteFile(table.getFilepath());
										return 2;
									}
									if (TextUtils.isEmpty(table.getFilepath())){
										//status->redownload;
										table.setRedownloadtype(1);
										LDBHelper.update(this.context, moduleTable.class, table);
										//has file exist then delete
										this.deleteFile(table.getFilepath());
										return 2;
									}
									file = new File(table.getFilepath());
									if (!file.exists() || !file.isFile() || (!TextUtils.isEmpty(table.getVercode()) && !FrameworkManager.getInstance().checkMD5(table.getVercode(), table.getFilepath()))){
										//status->redownload;
										table.setRedownloadtype(1);
										LDBHelper.update(this.context, moduleTable.class, table);
										//has file exist then delete
										this.deleteFile(table.getFilepath());
										return 2;
									}
								}
							}
						}
					}
				}
			}
			catch(Exception ex){}
			finally{}
			return 1;
		}

		/**
		 * Shows the task form, then on a worker thread downloads each module of the record that is
		 * flagged 1 or whose file is gone. It finally posts what 1, with a fresh getInstallState
		 * result in arg1.
		 */
		private void downloadModule(final moduleInstallTable installTable){
				if (installTable != null && this.context != null){
					if (this.taskForm == null){
						this.taskForm = new LTaskForm(this.context);
					}
					if (this.taskForm != null){
						// The form is shown on the calling thread before the worker starts, so it
						// is visible while the downloads run.
						FrameworkManager.getInstance().showForm(this.context, this.taskForm, FormLevel.ConfirmForm);
					}
					Runnable runnable = new Runnable(){
						@Override
						public void run(){
							try{
								taskForm.startTime();
								String modules = installTable.getMainmodulename();
								// Lists the main module first, then the base modules, in the same
								// '|' format that getInstallState splits.
								if (!TextUtils.isEmpty(installTable.getBasemodulename())){ modules += "|" + installTable.getBasemodulename(); }
								if (modules != null && !"".equals(modules)){
									String[] names = modules.split("\\|");
									if (names != null && names.length > 0){
										QueryBuilder queryBuilder = LDBHelper.getQueryBuilder(context, moduleTable.class);
										if (queryBuilder != null){
											moduleTable table = null;
											String fileName = null;
											for(int i = 0, count = names.length; i < count; i++){
												queryBuilder.reset();
												queryBuilder.where().eq("name", names[i]);
												table = LDBHelper.queryForFirst(context, moduleTable.class, queryBuilder.prepare());
												if (table == null){ continue; }
												// A missing file is flagged here in memory only; the
												// database is written only after a successful
												// download.
												if (1 != table.getRedownloadtype()){
													if (TextUtils.isEmpty(table.getFilepath())){
														table.setRedownloadtype(1);
													}
													else{
														File file = new File(table.getFilepath());
														if (!file.exists() || !file.isFile()){
															table.setRedownloadtype(1);
														}
													}
												}
												if (1 == table.getRedownloadtype()){
													switch (table.getType()){
														// The extension depends on type: 0 gives dex, 1
														// gives so, 2 and 5 give zip, and 3 gives apk. Other
														// types set no name here.
														case 0:{fileName = String.format("%s.dex", table.getName());break;}
														case 1:{fileName = String.format("%s.so", table.getName());break;}
														case 2:{fileName = String.format("%s.zip", table.getName());break;}
														case 3:{fileName = String.format("%s.apk", table.getName());break;}
														case 5:{fileName = String.format("%s.zip", table.getName());break;}
														default:{break;}
													}
													if (FrameworkManager.getInstance().getDebug()){
														LogHelper.getInstance().i(this.getClass(), "download file : " + fileName + " start");
													}
													//process
													String tempDir = String.format("%s%s%s%stemp%s", Environment.getExternalStorageDirectory(), File.separator, 
															FrameworkManager.getInstance().getAppdir(), File.separator, File.separator);
													// Files are downloaded into <external
													// storage>/<appdir>/temp/, and any old file with the
													// same name is removed first.
													File newFile = new File(tempDir, fileName);
													if (newFile.exists() && newFile.isFile()){
														newFile.delete();
													}
													taskForm.setTask(table.getShowname());
													taskForm.setProgress(0);
													// The download runs synchronously on this worker
													// thread. Each progress percent updates the task
													// form, and getCancle always returns false, so the
													// download is never cancelled from here.
													boolean result = FrameworkManager.getInstance().getClient().download(table.getUrl(), newFile, new ProcessHandler(){
														@Override
														public void onStart(long size){}
														@Override
														public void onProcess(long percent, long bytes){
															taskForm.setProgress((int)percent);
														}
														@Override
														public void onError(String hint, Exception ex){}
														@Override
														public void onComplete(){}
														@Override
														public boolean getCancle(){return false;}
													}, null, null);
													// The file is kept only when the download succeeded
													// and either no vercode is stored or checkMD5
													// passes. Otherwise nothing is saved, and the final
													// getInstallState check reports the module as
													// unusable again.
													if (result && (TextUtils.isEmpty(table.getVercode()) || FrameworkManager.getInstance().checkMD5(table.getVercode(), newFile.getAbsolutePath()))){
														//move file to modules
														String path = String.format("%s%s%s%ssystem%smodules%s", Environment.getExternalStorageDirectory(), File.separator, 
																FrameworkManager.getInstance().getAppdir(), File.separator, File.separator, File.separator);
														// The file moves to <external
														// storage>/<appdir>/system/modules/, and the record
														// is updated only if the move succeeds.
														if (FrameworkManager.getInstance().moveFile(newFile.getAbsolutePath(), path)){
															FrameworkManager.getInstance().removeOVDex(new File(path , "oat"), newFile.getName());
															table.setFilepath(path + newFile.getName());
															// Type 3 is saved with redownload type 2; every
															// other type is reset to 0.
															if (3 == table.getType()){
																table.setRedownloadtype(2);
															}
															else{
																table.setRedownloadtype(0);
															}
															// For types 2 and 5, bit 2 of intother is set before
															// unpacking and cleared after unzip returns. An
															// exception in between skips the database update, so
															// the saved record keeps its old value.
															if (2 == table.getType() || 5 == table.getType()){ table.setIntother(table.getIntother() | 2); }
															// Type 2 archives are unzipped into the app's
															// external files directory named icons.
															if (2 == table.getType()){
																//unzip
																LZipHelper.getInstance().unzip(new File(table.getFilepath()), context.getExternalFilesDir("icons"));
																table.setIntother(table.getIntother() & ~2);
															}
															// For type 5, <external
															// storage>/<appdir>/system/weexs/<name> is deleted
															// and refilled from the archive, so no files from
															// earlier contents remain.
															if (5 == table.getType()){
																//unzip
																FrameworkManager.getInstance().deleteDir(String.format("%s%s%s%ssystem%sweexs%s%s", Environment.getExternalStorageDirectory().getPath(),
																		File.separator, FrameworkManager.getInstance().getAppdir(), File.separator, File.separator, File.separator, table.getName()));
																LZipHelper.getInstance().unzip(table.getFilepath(), String.format("%s%s%s%ssystem%sweexs%s%s", Environment.getExternalStorageDirectory().getPath(),
																		File.separator, FrameworkManager.getInstance().getAppdir(), File.separator, File.separator, File.separator, table.getName()));
																// set new_value remove 2
																table.setIntother(table.getIntother() & ~2);
															}
															LDBHelper.update(context, moduleTable.class, table);
															if (FrameworkManager.getInstance().getDebug()){
																LogHelper.getInstance().i(this.getClass(), "download file : " + fileName + " ok");
															}
														}
													}
												}
											}
										}
									}
								}
							}
							catch(Exception ex){
								LogHelper.getInstance().e(this.getClass(), "download : " + Log.getStackTraceString(ex));
							}
							finally{
								// This step runs even after an exception, so the timer always
								// stops and handleMessage always gets what 1. getInstallState runs
								// here on the worker thread.
								taskForm.stopTime();
								if (handler != null){
									//arg1 2: a module still needs its download, so it is not started again
									handler.sendMessage(handler.obtainMessage(1, getInstallState(installTable), 0));
								}
							}
						}						
					};
					FrameworkManager.getInstance().doTask(runnable);
				}
		}
		
		/**
		 * Sends studiov2_app_messageRead on a worker thread when msgId is not empty, and ignores
		 * both the result and any error. start calls this on every run, including reruns, so the
		 * same msgId can be reported more than once.
		 */
		private void reportMessageRead(){
			if (FrameworkManager.getInstance().getDebug()){
				LogHelper.getInstance().i(this.getClass(), "push msg readed " + this.msgId);
			}
			if (!TextUtils.isEmpty(this.msgId)){
				Runnable runnable = new Runnable(){
					@Override
					public void run(){
						try{
							FrameworkManager.getInstance().getClient().call("studiov2_app_messageRead", Boolean.class, new String[]{msgId});
						}
						catch(Exception ex){}
						finally{}
					}	
				};
				FrameworkManager.getInstance().doTask(runnable);
			}
		}
		
		/**
		 * Loads through FrameworkManager.loadModule, using clsName in place of the record's class
		 * path when it is set. Only an IPushReceiver result is given level 0, the resource name
		 * and the params, and then shown. Failures are logged locally and also uploaded.
		 */
		private void loadAndShowModule(moduleInstallTable table){
				if (table == null || this.context == null){ return; }				
				Object object = null;
				try{
					object = FrameworkManager.getInstance().loadModule(this.context, table.getMainmodulename(), table.getBasemodulename(),
									TextUtils.isEmpty(this.clsName) ? table.getClasspath() : this.clsName);
					if (object != null && object instanceof IPushReceiver){
						((IPushReceiver)object).setFormLevel(0);
						((IPushReceiver)object).setResName(table.getName());
						((IPushReceiver)object).setParameter(this.params);
						((IPushReceiver)object).show();
					}
				}
				catch (Exception ex){
					LogHelper.getInstance().e(this.getClass(), "pushReceiver : " + Log.getStackTraceString(ex));
					LogHelper.getInstance().uploadErrorLog(this.getClass(), "pushReceiver : " + Log.getStackTraceString(ex));
				}
		}
		
		/**
		 * Needs resName and context. With no install record, it fetches one from
		 * studiov2_app_searchProjectResource on a worker thread, saves it and posts what 0 to
		 * rerun start. A null search result ends the flow.
		 */
		public void start(){
			try{
				this.reportMessageRead();
				if (!TextUtils.isEmpty(this.resName) && this.context != null){
					moduleInstallTable table = FrameworkManager.getInstance().getModuleInstallTable(this.context, this.resName, FrameworkManager.getInstance().getUserName());
					if (table == null){
						Runnable runnable = new Runnable(){
							@Override
							public void run(){
								EntityBean searchBean = FrameworkManager.getInstance().getClient().call("studiov2_app_searchProjectResource", EntityBean.class, new String[]{resName});
								if (searchBean != null){
									FrameworkManager.getInstance().setModuleInstall(context, resName, FrameworkManager.getInstance().getUserName(), searchBean);
									if (handler != null){
										handler.sendEmptyMessage(0);
									}
								}
							}
						};
						FrameworkManager.getInstance().doTask(runnable);
					}
					else{
						// State 1 shows the module, state 2 starts the download, and -1 does
						// nothing.
						switch (this.getInstallState(table)){
							case 1:{
								this.loadAndShowModule(table);
								break;
							}
							case 2:{
								this.downloadModule(table);
								break;
							}
							default:{
								break;
							}
						}
					}
				}
			}
			catch(Exception ex){}
			finally{}
		}

		public void setMsgid(String msgId){
			this.msgId = msgId;
		}
		
		public void setResname(String resName){
			this.resName = resName;
		}
		
		public void setClsname(String clsName){
			this.clsName = clsName;
		}

		public void setParams(EntityBean params){
			this.params = params;
		}

		/**
		 * For what 1, the task form is closed. Any arg1 other than 2 reruns start; for -1 that
		 * rerun stops again at the default branch.
		 */
		@Override
		public boolean handleMessage(Message message){
			if (message != null){
				try{
					if (message.what == 0){
						start();
					}
					else if (1 == message.what){
						if (this.taskForm != null){
							this.taskForm.closeForm(false);
						}
						if (2 != message.arg1){
							start();
						}
					}
				}
				catch (Exception ex){}
				finally{}
			}
			return false;
		}
	}
