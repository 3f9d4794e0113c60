/*
 * Keeps a local table of login launch images in step with the server's list for the current
 * resource name, downloads those images into the app's external "launch" folder, and picks one to
 * show. init must come first: it stores the context and upgrades the table schema, and every other
 * method does nothing while the context is null. load runs in the background. It fetches the
 * server list, deletes rows and files the list no longer names, and updates or creates rows
 * matched by image name. It then always calls queryImages, which fills in missing local files
 * through cacheImages. getImage returns the cached path of the newest image whose schedule covers
 * the current time, else the newest unscheduled one, else null.
 */
package com.quarador.android;

import android.content.Context;
import android.text.TextUtils;

import com.quarador.LEAP.Base.Objects.EntityBean;
import com.quarador.android.database.LDBHelper;
import com.quarador.android.database.table.LoginLaunchTable;
import com.j256.ormlite.stmt.QueryBuilder;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class LLoginLaunchHelper
{
	/**
	 * Set only by init and shared by every method, including the background task in load.
	 */
	private Context context = null;
	private static LLoginLaunchHelper instance = null;
	public void init(Context context)
	{
		this.context = context;
		
		upgradeTable();
	}
	/**
	 * Creates the table at version 2. The new columns are added on top of version 1, and the table
	 * is marked as version 2 only when addColumn returns 1. Exceptions are swallowed, so init
	 * never fails on the schema step.
	 */
	private synchronized void upgradeTable()
	{
		try
		{
			if (this.context != null)
			{
				LDBHelper.createTable(context, LoginLaunchTable.class, 2);
				// Upgrade from table version 1: add the scheduling columns
				int version = LDBHelper.addColumn(context, LoginLaunchTable.class, 1, new String[]{"type", "title", "begintime", "endtime"}, new String[]{"INTEGER", "TEXT", "DATETIME", "DATETIME"});
				if(1 == version)
				{
					LDBHelper.setTableVision(context, LoginLaunchTable.class, 2);
				}
			}
		}
		catch (Exception e)
		{
		}
	}
	
	/**
	 * Handles only rows that have an image URL but no local path, so repeated passes skip rows
	 * that are already cached. A file that fails its MD5 check keeps imagepath empty and is
	 * retried on a later pass. Any exception ends the loop for all remaining rows.
	 */
	private void cacheImages(List<LoginLaunchTable> launches)
	{
		if(launches != null)
		{
			try 
			{
				for(int i = 0; i < launches.size(); i++)
				{
					if(!TextUtils.isEmpty(launches.get(i).getImageurl()) && TextUtils.isEmpty(launches.get(i).getImagepath()))
					{
						File launchdir = context.getExternalFilesDir("launch");
						// The file name comes from the server-supplied image name, so the next
						// check drops names that would resolve outside the launch folder.
						File imgfile = new File(launchdir, launches.get(i).getImagename());
						if(!isInside(launchdir, imgfile))
						{
							continue;
						}
						// A file already on disk is reused without downloading when its MD5 equals
						// the stored vercode.
						if(imgfile.exists() && imgfile.isFile() && launches.get(i).getVercode().equals(LEncryptHelper.getInstance().MD5Code(imgfile)))
						{
							launches.get(i).setImagepath(imgfile.getAbsolutePath());
							LDBHelper.update(context, LoginLaunchTable.class, launches.get(i));
						}
						else 
						{
							if(FrameworkManager.getInstance().getClient().download(launches.get(i).getImageurl(), imgfile))
							{
								// An empty vercode accepts any downloaded file; otherwise the path
								// is saved only if the MD5 matches.
								if(TextUtils.isEmpty(launches.get(i).getVercode()) || launches.get(i).getVercode().equals(LEncryptHelper.getInstance().MD5Code(imgfile)))
								{
									launches.get(i).setImagepath(imgfile.getAbsolutePath());
									LDBHelper.update(context, LoginLaunchTable.class, launches.get(i));
									
									if(FrameworkManager.getInstance().getDebug())
									{
										LogHelper.getInstance().i(getClass(), "loginlaunch image download "+launches.get(i).getImagename()+" ok");
									}
								}
							}
							else
							{
								if(FrameworkManager.getInstance().getDebug())
								{
									LogHelper.getInstance().e(getClass(), "loginlaunch image download "+launches.get(i).getImagename()+" error");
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
	}
	/**
	 * Both paths are made canonical, which resolves ".." and symlinks. A separator is appended so
	 * a sibling such as "launch2" does not pass as inside "launch". For example, base /x/launch
	 * and file /x/launch/../a.png give /x/a.png, which does not start with "/x/launch/", so the
	 * result is false. A null base is treated as the current directory.
	 */
	private static boolean isInside(File base, File file) throws IOException
	{
		String basePath = (base != null ? base : new File("")).getCanonicalPath();
		if(!basePath.endsWith(File.separator))
		{
			basePath += File.separator;
		}
		return file.getCanonicalPath().startsWith(basePath);
	}
	/**
	 * Runs three passes: images scheduled for now, then unscheduled images, then every row for the
	 * resource. Scheduled and unscheduled images are therefore downloaded before the rest. Because
	 * cacheImages skips rows that already have a path, later passes only touch rows still missing
	 * a file.
	 */
	private void queryImages()
	{
		try 
		{
			if(context != null)
			{
				QueryBuilder<LoginLaunchTable, Object> builder = LDBHelper.getQueryBuilder(context, LoginLaunchTable.class);
				if(builder != null)
				{
					Date now = new Date();
					// Matches begintime <= now <= endtime. Rows with a null time never match,
					// since SQL comparisons with NULL are not true.
					builder.where().eq("resname", FrameworkManager.getInstance().getResourceName()).and().le("begintime", now).and().ge("endtime", now);
					builder.orderBy("begintime", false);
					
					List<LoginLaunchTable> current = LDBHelper.query(context, LoginLaunchTable.class, builder.prepare());
					if(current != null)
					{
						cacheImages(current);
					}
					
					// reset clears both the where clause and the ordering, so the builder can be
					// reused for the next query.
					builder.reset();
					builder.where().eq("resname", FrameworkManager.getInstance().getResourceName()).and().isNull("begintime").and().isNull("endtime");
					builder.orderBy("creattime", false);
					
					List<LoginLaunchTable> unscheduled = LDBHelper.query(context, LoginLaunchTable.class, builder.prepare());
					if(unscheduled != null)
					{
						cacheImages(unscheduled);
					}
					
					builder.reset();
					builder.where().eq("resname", FrameworkManager.getInstance().getResourceName());
					
					List<LoginLaunchTable> all = LDBHelper.query(context, LoginLaunchTable.class, builder.prepare());
					if(all != null)
					{
						cacheImages(all);
						if(FrameworkManager.getInstance().getDebug())
						{
							for(int i = 0; i < all.size(); i++)
							{
								LogHelper.getInstance().i(getClass(), "loginlaunch name:"+all.get(i).getImagename()+" path:"+all.get(i).getImagepath());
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
	
	/**
	 * Only rows with a cached imagepath are chosen. A row with just one of begintime or endtime
	 * set matches neither query, so it is never returned.
	 */
	public String getImage()
	{
		try 
		{
			if(context != null)
			{
				QueryBuilder<LoginLaunchTable, Object> builder = LDBHelper.getQueryBuilder(context, LoginLaunchTable.class);
				if(builder != null)
				{
					Date now = new Date();
					builder.where().eq("resname", FrameworkManager.getInstance().getResourceName()).and().isNotNull("imagepath").and().le("begintime", now).and().ge("endtime", now);
					builder.orderBy("begintime", false);
					
					LoginLaunchTable launch = LDBHelper.queryForFirst(context, LoginLaunchTable.class, builder.prepare());
					if(launch != null)
					{
						return launch.getImagepath();
					}
					else 
					{
						builder.reset();
						builder.where().eq("resname", FrameworkManager.getInstance().getResourceName()).and().isNotNull("imagepath").and().isNull("begintime").and().isNull("endtime");
						builder.orderBy("creattime", false);
						
						LoginLaunchTable launch2 = LDBHelper.queryForFirst(context, LoginLaunchTable.class, builder.prepare());
						if(launch2 != null)
						{
							return launch2.getImagepath();
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			return null;
		}
		return null;
	}
	
	public void load()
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
						// A null result skips the sync, but the finally block still runs
						// queryImages over the existing rows.
						EntityBean[] array = FrameworkManager.getInstance().getClient().call("studiov2_app_searchAllStartImages", EntityBean[].class, new String[]{FrameworkManager.getInstance().getResourceName()});
						if(array != null)
						{
							QueryBuilder<LoginLaunchTable, Object> builder = LDBHelper.getQueryBuilder(context, LoginLaunchTable.class);
							List<LoginLaunchTable> launchData = null;
							if(builder != null)
							{
								builder.where().eq("resname", FrameworkManager.getInstance().getResourceName());
								launchData = LDBHelper.query(context, LoginLaunchTable.class, builder.prepare());
								// Deletion pass: a local row is removed, together with its file,
								// when no server entry with a non-empty name has the same image
								// name.
								if(launchData != null && launchData.size() > 0)
								{
									for(int i = 0; i < launchData.size(); i++)
									{
										boolean removed = true;
										for(int j = 0; j < array.length; j++)
										{
											if(array[j] != null && !TextUtils.isEmpty(array[j].getString("name")))
											{
												if(launchData.get(i).getImagename().equals(array[j].getString("name")))
												{
													removed = false;
													break;
												}
											}
										}
										if(removed)
										{
											if(!TextUtils.isEmpty(launchData.get(i).getImagepath()))
											{
												new File(launchData.get(i).getImagepath()).delete();
											}
											LDBHelper.delete(context, LoginLaunchTable.class, launchData.get(i));
										}
									}
								}
							}
							// Upsert pass, matched by name. For an existing row it compares
							// begintime, endtime, md5code and URL, and writes the row only if at
							// least one differs. For example, if the server sends no begintime
							// while the row has one, the time is cleared and changed becomes 1.
							for(int i = 0; i < array.length; i++)
							{
								if(array[i] != null && !TextUtils.isEmpty(array[i].getString("name")))
								{
									boolean created = true;
									if(launchData != null)
									{
										for(int j = 0; j < launchData.size(); j++)
										{
											if(launchData.get(j).getImagename().equals(array[i].getString("name")))
											{
												int changed = 0;
												Date begintime = array[i].getTime("begintime");
												if(begintime != null)
												{
													if(launchData.get(j).getBegintime() != null)
													{
														if(0 != begintime.compareTo(launchData.get(j).getBegintime()))
														{
															launchData.get(j).setBegintime(begintime);
															changed = 1;
														}
													}
													else 
													{
														launchData.get(j).setBegintime(begintime);
														changed = 1;
													}
												}
												else 
												{
													if(launchData.get(j).getBegintime() != null)
													{
														launchData.get(j).setBegintime(null);
														changed = 1;
													}
												}
												Date endtime = array[i].getTime("endtime");
												if(endtime != null)
												{
													if(launchData.get(j).getEndtime() != null)
													{
														if(0 != endtime.compareTo(launchData.get(j).getEndtime()))
														{
															launchData.get(j).setEndtime(endtime);
															changed = 1;
														}
													}
													else 
													{
														launchData.get(j).setEndtime(endtime);
														changed = 1;
													}
												}
												else 
												{
													if(launchData.get(j).getEndtime() != null)
													{
														launchData.get(j).setEndtime(null);
														changed = 1;
													}
												}
												
												// An empty md5code from the server leaves the stored
												// vercode unchanged.
												if(!TextUtils.isEmpty(array[i].getString("md5code")))
												{
													if(!array[i].getString("md5code").equals(launchData.get(j).getVercode()))
													{
														launchData.get(j).setVercode(array[i].getString("md5code"));
														changed = 1;
													}
												}
												
												// The stored URL is the server URL prefix joined
												// with the entry's relative url. When it differs,
												// the old file is deleted and imagepath is cleared,
												// so queryImages downloads the new image.
												if(TextUtils.isEmpty(launchData.get(j).getImageurl()) || !launchData.get(j).getImageurl().equals(FrameworkManager.getInstance().getServerUrl()+array[i].getString("url")))
												{
													if(!TextUtils.isEmpty(launchData.get(j).getImagepath()))
													{
														try 
														{
															new File(launchData.get(j).getImagepath()).delete();
														} 
														catch (Exception e) 
														{
														}
													}
													launchData.get(j).setImageurl(FrameworkManager.getInstance().getServerUrl()+array[i].getString("url"));
													launchData.get(j).setImagepath(null);
													changed = 1;
												}
												
												if(1 == changed)
												{
													LDBHelper.update(context, LoginLaunchTable.class, launchData.get(j));
												}
												created = false;
												break;
											}
										}
									}
									// No row had this name, so a new one is created. Its imagepath
									// is left unset, so queryImages downloads the image. Width and
									// height are stored only on creation and are never updated
									// later.
									if(created)
									{
										LoginLaunchTable table = new LoginLaunchTable();
										// Dashes are removed, leaving a 32-character hex id.
										table.setId(UUID.randomUUID().toString().replaceAll("-", ""));
										table.setResname(FrameworkManager.getInstance().getResourceName());
										table.setImagename(array[i].getString("name"));
										table.setImagewidth(array[i].getInt("width"));
										table.setImageheight(array[i].getInt("height"));
										table.setImageurl(FrameworkManager.getInstance().getServerUrl()+array[i].getString("url"));
										table.setBegintime(array[i].getTime("begintime"));
										table.setEndtime(array[i].getTime("endtime"));
										table.setVercode(array[i].getString("md5code"));
										table.setCreattime(new Date());
										LDBHelper.create(context, LoginLaunchTable.class, table);
									}
								}
							}
						}
					}
					catch (Exception e) 
					{
					}
					finally
					{
						// Runs even after an exception, so downloads left pending by earlier runs
						// are still retried.
						queryImages();
					}
				}
			});
		}
	}
	/**
	 * Lazily created singleton; synchronized so concurrent first calls share one instance.
	 */
	public static synchronized LLoginLaunchHelper getInstance()
	{
		if(instance == null)
		{
			instance = new LLoginLaunchHelper();
		}
		return instance;
	}
}
