/*
 * Runs one keyword search over installed modules and the address book in a local database, and
 * over menu resources and a paged address book on a remote service, listing every hit in one list
 * view. refresh counts four loader calls and starts two background tasks, one running both local
 * loaders and one running both remote loaders; the view's "more" callback counts two, moves to the
 * next page and reruns only the remote task. Each loader lowers a shared synchronized counter when
 * it finishes, and the last one stops the loading state and, if the form is open and the list is
 * empty, posts to a Handler that closes the form with a toast. Tapping a module opens it by name,
 * and tapping a contact fills a second form with entries built from the contact's name and phone
 * numbers. The closed flag, set by the view's close callback or the form-close message, makes
 * remote loaders that have not yet started return without calling the service.
 */
package com.quarador.android.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.quarador.LEAP.BLL.Cache.SearchBuilder;
import com.quarador.LEAP.Base.Objects.EntityBean;
import com.quarador.LEAP.Base.Objects.EntityBeanSet;
import com.quarador.android.FormLevel;
import com.quarador.android.FormParameter;
import com.quarador.android.FrameworkManager;
import com.quarador.android.GlobalEventCode;
import com.quarador.android.ILFMsgListener;
import com.quarador.android.LFView;
import com.quarador.android.LLoadHelper;
import com.quarador.android.database.LDBHelper;
import com.quarador.android.database.table.addressHeadIconTable;
import com.quarador.android.database.table.addressTable;
import com.quarador.android.database.table.moduleInstallTable;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.util.List;

public class LAIForm extends LFView implements Handler.Callback,ILFMsgListener,LAIView.ILAIViewListener{
	/**
	 * Search hits are added to this view from background threads, and it is also the view the form
	 * returns from getView.
	 */
	private final LAIView listView							= new LAIView(getContext());
	/**
	 * Reused on every contact tap; onLAIViewItemClick clears it before adding new entries.
	 */
	private final LTelForm phoneForm						= new LTelForm(getContext());
	/**
	 * Built with this form as its callback, so messages run handleMessage on the looper of the
	 * thread that built the form rather than on a loader thread.
	 */
	private final Handler handler							= new Handler(this);
	/**
	 * Null when the search text is null or empty, otherwise the trimmed text.
	 */
	private String keyword									= null;
	/**
	 * Checked by both remote loaders before they call the service, and by endTask before it
	 * reports an empty result.
	 */
	private boolean closed									= false;
	private int pendingCount								= 0;
	/**
	 * Remote contact page being requested; starts at 1, and only onLAIViewMore raises it.
	 */
	private int pageNum										= 1;
	/**
	 * Highest page count any remote contact reply has reported, so a smaller count in a later
	 * reply never hides "more".
	 */
	private int pageCount									= 0;
	
	public LAIForm(Context context)
	{
		super(context);
		addILFMsgListener(this);
	}

	@Override
	public FormParameter getFormParameter()
	{
		try
		{
			FormParameter par = new FormParameter();
			par.setWidth(-1);
			par.setHeight(-1);
			return par;
		}
		catch(Exception e)
		{
			return null;
		}
		finally
		{
			
		}
	}

	@Override
	public void refresh()
	{
		try
		{
			// Reset so the remote loaders run again after an earlier close, and a new search starts
			// at the first page; startLoading comes first so that endTask can stop it.
			closed = false;
			pageNum = 1;
			pageCount = 0;
			listView.startLoading();
			// Four is one endTask per loader: the two local loaders in one task and the two remote
			// loaders in the other.
			beginTask(4);
			loadLocalData();
			loadRemoteData();
		}
		catch(Exception e)
		{
			
		}
		finally
		{
			
		}
	}
 
	@Override
	public void init()
	{
		try
		{
			if(listView != null)
			{
				// Makes this form receive the view's close, "more" and item-click callbacks.
				listView.setListener(this);
			}
		}
		catch(Exception e)
		{
			
		}
		finally
		{
			
		}
	}

	@Override
	public View getView()
	{
		return listView;
	}
	
	public void setSearch(String searchValue)
	{
		try
		{
			keyword = null;
			// A null or empty value leaves keyword null, and the list view gets that null.
			if(!TextUtils.isEmpty(searchValue))
			{
				keyword = searchValue.trim();
			}
			if(listView != null)
			{
				listView.setSearch(keyword);
			}
		}
		catch(Exception e)
		{
			
		}
		finally
		{
			
		}
	}

	@Override
	public void onLAIViewClose()
	{
		// Set before closeForm so that remote loaders not yet started skip their calls and endTask
		// posts no "nothing found" message.
		closed = true;
		closeForm(true);
	}

	@Override
	public void onLAIViewMore()
	{
		// Locked so "more" cannot be tapped again while this page loads; endTask unlocks it once
		// the pending count reaches zero.
		listView.setLockMore(true);
		pageNum = (pageNum + 1);
		// Two matches the two remote loaders. loadRemoteMenus returns at once for pages above 1,
		// but its finally block still calls endTask, so the count still balances.
		beginTask(2);
		loadRemoteData();
	}

	@Override
	public <T> void onLAIViewItemClick(int ctrlType, T data)
	{
		if(data != null)
		{
			try
			{
				// Type 1 items are modules: moduleInstallTable rows from the local query or
				// EntityBeans from the remote menu search, and both are opened by name.
				if(1 == ctrlType)
				{
					if(data instanceof moduleInstallTable)
					{
						openModule(((moduleInstallTable) data).getName());
					}
					else if(data instanceof EntityBean)
					{
						openModule(((EntityBean) data).getString("name"));
					}
				}
				else if(2 == ctrlType)
				{
					phoneForm.clear();
					EntityBean bean = (EntityBean) data;
					if(bean != null)
					{
						if(!TextUtils.isEmpty(bean.getString("name")))
						{
							// Entry type 0 carries the whole bean; type 1 entries carry a number
							// from any of the three phone fields, and type 2 carries only the
							// mobile number.
							phoneForm.addItem(0, "发消息 " + bean.getString("name"), data);
						}
						if(!TextUtils.isEmpty(bean.getString("mphone")))
						{
							phoneForm.addItem(1, "打电话 " + bean.getString("mphone"), bean.getString("mphone"));
						}
						if(!TextUtils.isEmpty(bean.getString("tphone")))
						{
							phoneForm.addItem(1, "打电话 " + bean.getString("tphone"), bean.getString("tphone"));
						}
						if(!TextUtils.isEmpty(bean.getString("sphone")))
						{
							phoneForm.addItem(1, "打电话 " + bean.getString("sphone"), bean.getString("sphone"));
						}
						if(!TextUtils.isEmpty(bean.getString("mphone")))
						{
							phoneForm.addItem(2, "发短信 " + bean.getString("mphone"), bean.getString("mphone"));
						}
					}
					// Shown even when the bean has no name or numbers, in which case the form is
					// empty.
					FrameworkManager.getInstance().showForm(getContext(), phoneForm, FormLevel.PhoneForm);
				}
			}
			catch(Exception e)
			{
				
			}
			finally
			{
				
			}
		}
	}

	@Override
	public boolean handleMessage(Message msg)
	{
		try
		{
			if(msg != null)
			{
				switch(msg.what)
				{
					case 0:
					{
						// sendEmptyMessage leaves arg1 at 0, so the message posted by endTask
						// lands in this case.
						switch(msg.arg1)
						{
							case 0:
							{
								closeForm(true);
								// The toast names the search text, or shows "null" when the
								// keyword is null.
								Toast.makeText(getContext(), "未找到[" + keyword + "]的相关信息", Toast.LENGTH_SHORT).show();
								break;
							}
						}
						break;
					}
				}
			}
		}
		catch(Exception e)
		{
			
		}
		finally
		{
			
		}
		// Returning true tells the Handler the message was handled.
		return true;
	}
	
	/**
	 * Maps a remote address-book row onto the same keys addressToBean uses, so item clicks treat
	 * both contact sources alike; id is null because the row has no local record, and userid takes
	 * the remote id.
	 */
	private EntityBean convertBean(EntityBean eBean)
	{
		if(eBean != null)
		{
			try
			{
				EntityBean bean = new EntityBean();
				bean.put("id", null);
				bean.put("name", eBean.getString("name"));
				bean.put("userid", eBean.getString("id"));
				bean.put("mphone", eBean.getString("mobilephone"));
				bean.put("tphone", eBean.getString("officephone"));
				bean.put("sphone", eBean.getString("simplephone"));
				return bean;
			}
			catch(Exception e)
			{
				return null;
			}
			finally
			{
				
			}
		}
		return null;
	}
	
	/**
	 * Copies a local address row into a bean; the row's other3 field becomes the sphone key.
	 */
	private EntityBean addressToBean(addressTable bean)
	{
		if(bean != null)
		{
			try
			{
				EntityBean eBean = new EntityBean();
				eBean.put("id", bean.getId());
				eBean.put("name", bean.getName());
				eBean.put("userid", bean.getUserid());
				eBean.put("mphone", bean.getMobile());
				eBean.put("tphone", bean.getTel());
				eBean.put("sphone", bean.getOther3());
				return eBean;
			}
			catch(Exception e)
			{
				return null;
			}
			finally
			{
				
			}
		}
		return null;
	}
	
	/**
	 * Counts running load tasks across the background threads. refresh and onLAIViewMore count the
	 * loaders they start before starting them and each loader calls endTask in its finally block,
	 * so the count returns to zero only once every loader has finished.
	 */
	private synchronized void beginTask(int count)
	{
		pendingCount = (pendingCount + count);
	}
	
	/**
	 * The spinner is stopped and "more" unlocked only when the last pending task ends. "More"
	 * stays visible while pages remain, e.g. pageNum 2 with pageCount 3. An open form that lists
	 * nothing then closes with the "nothing found" toast.
	 */
	private synchronized void endTask()
	{
		pendingCount = (pendingCount - 1);
		if(pendingCount <= 0)
		{
			if(listView != null)
			{
				listView.stopLoading();
				// Pages remain while pageNum is below pageCount; with one page (pageNum 1,
				// pageCount 1) "more" is hidden.
				listView.setMoreVisible(pageNum < pageCount);
				listView.setLockMore(false);
				if(!closed && listView.getCount() == 0)
				{
					handler.sendEmptyMessage(0);
				}
			}
		}
	}
	
	/**
	 * Drops the first matching prefix from a fixed list by cutting off that prefix's character
	 * count, or returns the value unchanged when none matches.
	 */
	private String stripVerbPrefix(String value)
	{
		String result = value;
		if(result.startsWith("打开"))
		{
			result = result.substring(2, result.length());
		}
		else if(result.startsWith("请打开"))
		{
			result = result.substring(3, result.length());
		}
		else if(result.startsWith("加载"))
		{
			result = result.substring(2, result.length());
		}
		else if(result.startsWith("请加载"))
		{
			result = result.substring(3, result.length());
		}
		else if(result.startsWith("拉起"))
		{
			result = result.substring(2, result.length());
		}
		else if(result.startsWith("请拉起"))
		{
			result = result.substring(3, result.length());
		}
		else if(result.startsWith("查找"))
		{
			result = result.substring(2, result.length());
		}
		else if(result.startsWith("请查找"))
		{
			result = result.substring(3, result.length());
		}
		else if(result.startsWith("打电话给"))
		{
			result = result.substring(4, result.length());
		}
		else if(result.startsWith("打电话"))
		{
			result = result.substring(3, result.length());
		}
		return result;
	}
	
	//本地模块
	private void loadLocalModules()
	{
		try
		{
			// Only the local queries use the stripped key; both remote loaders send the keyword as
			// given.
			String key = stripVerbPrefix(keyword);
			if(!TextUtils.isEmpty(key))
			{
				QueryBuilder<moduleInstallTable, Integer> qb = LDBHelper.<moduleInstallTable>getQueryBuilder(getContext(), moduleInstallTable.class);
				if(qb != null)
				{
					Where<moduleInstallTable, Integer> where = qb.where();
					if(where != null)
					{
						where.and(where.eq("owner", FrameworkManager.getInstance().getUserName()),where.like("showname", "%" + key + "%"),where.isNotNull("mainmodulename"));
					}
					List<moduleInstallTable> list = LDBHelper.<moduleInstallTable>query(getContext(), moduleInstallTable.class, qb.prepare());
					if(list != null && list.size() > 0)
					{
						for(int i = 0;i < list.size();i++)
						{
							Bitmap icon = null;
							if(list.get(i).getIconfir() != null)
							{
								icon = BitmapFactory.decodeByteArray(list.get(i).getIconfir(), 0, list.get(i).getIconfir().length);
							}
							listView.addItem(1, list.get(i).getS1(), list.get(i).getShowname(), list.get(i).getStringother0(), icon, list.get(i));
							// Refreshing after each item lets hits appear as they arrive instead
							// of after the loop.
							listView.refresh();
						}
					}
				}
			}
		}
		catch(Exception e)
		{
		
		}
		finally
		{
			// Runs on every path, including an empty key or an exception, so the pending count
			// always drops by one for this loader.
			endTask();
		}
	}
	
	/**
	 * Looks up the head icon for a contact by name and decodes the first match; returns null for
	 * an empty name, no row, no stored bytes or any exception.
	 */
	private Bitmap loadIcon(String userName)
	{
		try
		{
			if(!TextUtils.isEmpty(userName))
			{
				QueryBuilder<addressHeadIconTable, String> qb = LDBHelper.<addressHeadIconTable>getQueryBuilder(getContext(), addressHeadIconTable.class);
				if(qb != null)
				{
					qb.where().eq("name", userName);
					addressHeadIconTable bean = LDBHelper.<addressHeadIconTable>queryForFirst(getContext(), addressHeadIconTable.class, qb.prepare());
					if(bean != null)
					{
						if(bean.getIcon() != null)
						{
							return BitmapFactory.decodeByteArray(bean.getIcon(), 0, bean.getIcon().length);
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			return null;
		}
		finally
		{
			
		}
		return null;
	}
	
	//本地通信录
	private void loadLocalContacts()
	{
		try
		{
			String key = stripVerbPrefix(keyword);
			if(!TextUtils.isEmpty(key))
			{
				QueryBuilder<addressTable, Integer> qb = LDBHelper.<addressTable>getQueryBuilder(getContext(), addressTable.class);
				if(qb != null)
				{
					Where<addressTable, Integer> where = qb.where();
					if(where != null)
					{
						where.and(where.eq("type", 1), where.like("name", "%" + key + "%"));
					}
					List<addressTable> list = LDBHelper.<addressTable>query(getContext(), addressTable.class, qb.prepare());
					if(list != null && list.size() > 0)
					{
						for(int j = 0;j < list.size();j++)
						{
							String phoneNums = "";
							if(!TextUtils.isEmpty(list.get(j).getMobile()))
							{
								phoneNums = list.get(j).getMobile();
							}
							if(!TextUtils.isEmpty(list.get(j).getTel()))
							{
								phoneNums += " " + list.get(j).getTel();
							}
							if(!TextUtils.isEmpty(list.get(j).getOther3()))
							{
								phoneNums += " " + list.get(j).getOther3();
							}
							// Contacts with no phone number at all are skipped. trim removes the
							// leading space when the mobile is empty, e.g. tel 123 and other3 456
							// give " 123 456", listed as "123 456".
							if(!TextUtils.isEmpty(phoneNums))
							{
								listView.addItem(2, list.get(j).getUserid(), list.get(j).getName(), phoneNums.trim(), loadIcon(list.get(j).getName()), addressToBean(list.get(j)));
								listView.refresh();
							}
						}
					}
				}
			}
		}
		catch(Exception e)
		{
		
		}
		finally
		{
			endTask();
		}
	}
	
	private void loadLocalData()
	{
		// Both local loaders run in turn on one task, and each calls endTask for itself.
		FrameworkManager.getInstance().doTask(new Runnable(){
			@Override
			public void run()
			{
				loadLocalModules();
				loadLocalContacts();
			}
		});
		
	}
	
	//远程模块
	private void loadRemoteMenus()
	{
		try
		{
			// Menus are not paged, so "more" (pageNum above 1) does not search them again.
			if(closed || pageNum > 1)
			{
				return;
			}
			// Any call of this name still in flight, such as one from an earlier search, is
			// cancelled before the new one is sent.
			FrameworkManager.getInstance().getClient().cancel("studiov2_app_searchMenuResource");
			String[] parameter = new String[]{FrameworkManager.getInstance().getResourceName(),keyword};
			EntityBean[] menus = FrameworkManager.getInstance().getClient().call("studiov2_app_searchMenuResource", EntityBean[].class, parameter);
			if(menus != null && menus.length > 0)
			{
				for(int i = 0;i < menus.length;i++)
				{
					// Only menus with a link template are listed, and each is first recorded as
					// installed for the current user.
					if(!TextUtils.isEmpty(menus[i].getString("linktemplate")))
					{
						FrameworkManager.getInstance().setModuleInstall(getContext(), menus[i].getString("name"), FrameworkManager.getInstance().getUserName(), menus[i]);
						listView.addItem(1, menus[i].getString("id"), menus[i].getString("showname"), menus[i].getString("title"), null, menus[i]);
						listView.refresh();
					}
				}
			}
			if(closed)
			{
				return;
			}
		}
		catch(Exception e)
		{
			
		}
		finally
		{
			endTask();
		}
	}
	
	//远程通信录
	private void loadRemoteContacts(int pageNum)
	{
		try
		{
			if(closed)
			{
				return;
			}
			SearchBuilder sb = new SearchBuilder();
			sb.setName("leapuseraddressbook");
			sb.addParameter("name", keyword);
			sb.setPageNum(pageNum);
			// Five contacts per page; the reply's page count is what decides whether "more" shows.
			sb.setPageSize(5);
			FrameworkManager.getInstance().getClient().cancel("studiov2_searchBookUsersByname");
			EntityBeanSet contacts = FrameworkManager.getInstance().getClient().call("studiov2_searchBookUsersByname", EntityBeanSet.class, new SearchBuilder[]{sb});
			if(contacts != null)
			{
				if(this.pageCount < contacts.getPageCount())
				{
					this.pageCount = contacts.getPageCount();
				}
				for(int i = 0;i < contacts.getSize();i++)
				{
					String phoneNums = "";
					if(!TextUtils.isEmpty(contacts.get(i).getString("mobilephone")))
					{
						phoneNums = contacts.get(i).getString("mobilephone");
					}
					if(!TextUtils.isEmpty(contacts.get(i).getString("officephone")))
					{
						phoneNums += " " + contacts.get(i).getString("officephone");
					}
					if(!TextUtils.isEmpty(contacts.get(i).getString("simplephone")))
					{
						phoneNums += " " + contacts.get(i).getString("simplephone");
					}
					if(!TextUtils.isEmpty(phoneNums))
					{
						listView.addItem(2, contacts.get(i).getString("id"), contacts.get(i).getString("name"), phoneNums.trim(), null, convertBean(contacts.get(i)));
						listView.refresh();
					}
				}
			}
		}
		catch(Exception e)
		{
			
		}
		finally
		{
			endTask();
		}
	}
	
	/**
	 * Runs menus and then contacts on one background task, so a new contact page always waits for
	 * the menu search to finish.
	 */
	private void loadRemoteData()
	{
		FrameworkManager.getInstance().doTask(new Runnable(){
			@Override
			public void run()
			{
				try
				{
					loadRemoteMenus();
					loadRemoteContacts(pageNum);
				}
				catch(Exception e)
				{
					
				}
			}
		});
	}

	@Override
	public Object onLFMsg(int msgID, Object... params)
	{
		// Message -10 (the form closes) marks the form closed, destroys the list view and returns
		// true; every other id returns null.
		if(msgID == GlobalEventCode.FormClose)
		{
			closed = true;
			if(listView != null)
			{
				// The view is destroyed here while loaders may still be running; closed keeps
				// endTask from posting the empty-result message after that.
				listView.destroy();
			}
			return true;
		}
		return null;
	}
	
	private void openModule(String moduleName)
	{
		try
		{
			// An empty or null name loads nothing.
			if(!TextUtils.isEmpty(moduleName))
			{
				LLoadHelper.getInstance().load(moduleName);
			}
		}
		catch(Exception e)
		{
			
		}
		finally
		{
			
		}
	}

	@Override
	public void refreshByTime()
	{
		
	}
	
}
