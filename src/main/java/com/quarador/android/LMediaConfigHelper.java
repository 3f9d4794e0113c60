/*
 * Keeps the start-video list for the simple player in step with the server, downloads the videos
 * to external storage, and shows the player form. init stores the context, which every other
 * method needs. requestData runs in the background: it deletes rows and files the server no longer
 * lists, upserts the listed entries by name, and then downloads any file that is missing or fails
 * its MD5 check. The player is enabled only when the config flag is set and at least one completed
 * download exists for the current resource name.
 */
package com.quarador.android;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import com.quarador.LEAP.Base.Objects.EntityBean;
import com.quarador.android.database.LDBHelper;
import com.quarador.android.database.table.mediaTable;
import com.quarador.android.widget.LSimplePlayer;
import com.j256.ormlite.stmt.QueryBuilder;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class LMediaConfigHelper
{
	private Context context = null;
	private LSimplePlayer player = null;
	private static LMediaConfigHelper instance = null;
	public void init(Context context)
	{
		this.context = context;
	}
	/**
	 * Writes only while the flag is currently true, so this method can switch the player off but
	 * never back on.
	 */
	public void setEnable(boolean enable)
	{
		if(LConfigHelper.getInstance().getSimplePlayerEnable())
		{
			LConfigHelper.getInstance().setSimplePlayerEnable(enable);
		}
	}
	public boolean getEnable()
	{
		if(LConfigHelper.getInstance().getSimplePlayerEnable() && hasData())
		{
			return true;
		}
		return false;
	}
	/**
	 * Counts rows with downloadstatus 1 for the current resource. Returns false when there is no
	 * context, no builder, or an exception.
	 */
	public boolean hasData()
	{
		try 
		{
			if(context != null)
			{
				QueryBuilder<mediaTable, Object> builder = LDBHelper.getQueryBuilder(context, mediaTable.class);
				if(builder != null)
				{
					builder.where().eq("downloadstatus", 1).and().eq("resname", FrameworkManager.getInstance().getResourceName());
					builder.setCountOf(true);
					if(0 < builder.countOf())
					{
						return true;
					}
				}
			}
		}
		catch (Exception e)
		{
		}
		return false;
	}
	public void close()
	{
		FrameworkManager.getInstance().closeForm(FormLevel.SimplePlayerForm, true);
	}
	/**
	 * The player view is created once and reused for every later show.
	 */
	public void loadData()
	{
		try 
		{
			if(getEnable())
			{
				if(context != null)
				{
					if(player == null)
					{
						player = new LSimplePlayer(context);
					}
					FrameworkManager.getInstance().showForm(context, player, FormLevel.SimplePlayerForm);
				}
			}
		}
		catch (Exception e) 
		{
		}
	}
	public void requestData()
	{
		if(context != null)
		{
			FrameworkManager.getInstance().doTask(new Runnable() 
			{
				
				@Override
				public void run() 
				{
					try 
					{
						QueryBuilder<mediaTable, Object> builder = LDBHelper.getQueryBuilder(context, mediaTable.class);
						if(builder != null)
						{
							builder.where().eq("resname", FrameworkManager.getInstance().getResourceName());
							// Local rows are read before the server call, so the deletion and
							// match passes work on the state before the sync.
							List<mediaTable> queryForEq = LDBHelper.query(context, mediaTable.class, builder.prepare());
							
							EntityBean[] array = FrameworkManager.getInstance().getClient().call("studiov2_app_searchStartVideo", EntityBean[].class, new String[]{FrameworkManager.getInstance().getResourceName()});
							if(array != null)
							{
								if(queryForEq != null && queryForEq.size() > 0)
								{
									for(int i = 0; i < queryForEq.size(); i++)
									{
										// A local row is kept only if some server entry with a
										// non-empty name has the same name; otherwise its file and
										// row are deleted.
										boolean removed = true;
										for(int j = 0; j < array.length; j++)
										{
											if(array[j] != null && !TextUtils.isEmpty(array[j].getString("name")))
											{
												if(queryForEq.get(i).getName().equals(array[j].getString("name")))
												{
													removed = false;
													break;
												}
											}
										}
										if(removed)
										{
											if(!TextUtils.isEmpty(queryForEq.get(i).getPath()))
											{
												try 
												{
													new File(queryForEq.get(i).getPath()).delete();
												} 
												catch (Exception e) 
												{
												}
											}
											LDBHelper.delete(context, mediaTable.class, queryForEq.get(i));
										}
									}
								}
								// Existing rows are reused and new rows start with downloadstatus
								// 0. Name, title, vercode and URL are overwritten each time, and
								// order is set to the entry's index in the server array.
								for(int i = 0; i < array.length; i++)
								{
									mediaTable table = null;
									if(array[i] != null && !TextUtils.isEmpty(array[i].getString("name")))
									{
										if(queryForEq != null)
										{
											for(int j = 0; j < queryForEq.size(); j++)
											{
												if(queryForEq.get(j).getName().equals(array[i].getString("name")))
												{
													table = queryForEq.get(j);
													break;
												}
											}
										}
										if(table == null)
										{
											table = new mediaTable();
											table.setId(UUID.randomUUID().toString().replaceAll("-", ""));
											table.setResname(FrameworkManager.getInstance().getResourceName());
											table.setDownloadstatus(0);
											table.setCreattime(new Date());
										}
										
										if(table != null)
										{
											table.setName(array[i].getString("name"));
											table.setTitle(array[i].getString("title"));
											table.setVercode(array[i].getString("md5code"));
											table.setUrl(FrameworkManager.getInstance().getServerUrl()+array[i].getString("url"));
											table.setOrder(i);
											
											LDBHelper.createOrUpdate(context, mediaTable.class, table);
										}
									}
								}
							}
							
							// Reuses the builder with its resource filter still set, so rows
							// created in the upsert pass are included.
							List<mediaTable> queryForDownloadlist = LDBHelper.query(context, mediaTable.class, builder.prepare());
							if(queryForDownloadlist != null)
							{
								for(int i = 0; i < queryForDownloadlist.size(); i++)
								{
									// Status drops to 0 when the path is empty or the file is
									// gone. A status still at 1 is then checked against vercode by
									// MD5.
									if(TextUtils.isEmpty(queryForDownloadlist.get(i).getPath()))
									{
										queryForDownloadlist.get(i).setDownloadstatus(0);
									}
									else 
									{
										File localfile = new File(queryForDownloadlist.get(i).getPath());
										if(!localfile.exists() || !localfile.isFile())
										{
											queryForDownloadlist.get(i).setDownloadstatus(0);
										}
									}
									
									if(1 == queryForDownloadlist.get(i).getDownloadstatus())
									{
										if(!FrameworkManager.getInstance().checkMD5(queryForDownloadlist.get(i).getVercode(), queryForDownloadlist.get(i).getPath()))
										{
											queryForDownloadlist.get(i).setDownloadstatus(0);
										}
									}
									
									if(queryForDownloadlist.get(i).getDownloadstatus() == 0 && !TextUtils.isEmpty(queryForDownloadlist.get(i).getUrl()))
									{
										// The target is <external
										// storage>/<appdir>/system/player/, and the file is named
										// by the server-supplied name. The containment check drops
										// names that would resolve outside that folder.
										String path = Environment.getExternalStorageDirectory().getPath()+File.separator+FrameworkManager.getInstance().getAppdir()+File.separator+"system"+File.separator+"player"+File.separator;
										File file = new File(path, queryForDownloadlist.get(i).getName());
										if(isInside(new File(path), file))
										{
											file.getParentFile().mkdirs();
											// Only a successful download records the path and
											// status 1 in the table.
											if(FrameworkManager.getInstance().getClient().download(queryForDownloadlist.get(i).getUrl(), file, null, null, null))
											{
												queryForDownloadlist.get(i).setPath(file.getAbsolutePath());
												queryForDownloadlist.get(i).setDownloadstatus(1);
												LDBHelper.update(context, mediaTable.class, queryForDownloadlist.get(i));
											}
										}
									}
								}
							}
						}
					} 
					catch (Exception e) 
					{
					}
				}
			});
		}
	}
	/**
	 * Works like the launch helper's check, but the base must not be null.
	 */
	private static boolean isInside(File base, File file) throws IOException
	{
		String basePath = base.getCanonicalPath();
		if(!basePath.endsWith(File.separator))
		{
			basePath += File.separator;
		}
		return file.getCanonicalPath().startsWith(basePath);
	}
	/**
	 * Lazily created singleton; synchronized so concurrent first calls share one instance.
	 */
	public static synchronized LMediaConfigHelper getInstance()
	{
		if(instance == null)
		{
			instance = new LMediaConfigHelper();
		}
		return instance;
	}
}
