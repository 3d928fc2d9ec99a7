/*
 * Shows the visitor list as a ListActivity whose adapter is backed by global().blockedList, the
 * same list object that the adapter's add, remove and clear change. Broadcast intents are
 * dispatched first by action and then by the ACT extra. They add, remove or rebuild rows, and they
 * stop or restart a background check. That check runs on a Timer thread every 3 s and collects
 * sessions that have left or been idle for over 30 minutes. It posts each key to a Handler, so the
 * removal and the TabLeave broadcast happen on the thread that built the activity. The receiver
 * lives from onCreate to onDestroy, while the timer stops in onStop and restarts only on a
 * HidenNotification intent.
 */
package com.Talrovan.DKB.Visit;

import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.Talrovan.DKB.R;
import com.BrinoRia.Enum.VisitorStatus;
import com.Utility.lib.ErrorLogger;
import com.Utility.lib.StringUtils;
import com.android.business.GlobalData;
import com.android.business.VisitorSession;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class TabVisit extends ListActivity
{
	private String tag = getClass().getName(); 
	private ArrayList<View> arrayList; 
	private LinearLayout layout; 
	/**
	 * The timer and its task are replaced together, because a cancelled Timer cannot take new
	 * tasks, so each restart builds a new Timer and a new visitTask.
	 */
	Timer timer; 
	visitTask lTask; 
	VisitArrayAdapter dialog_adapter; 
	private MainBroadcastReceiver mReceiver; 
	private IntentFilter mIntentFilter; 
	
	private GlobalData global()
	{
		return(GlobalData)getApplicationContext();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Log.d(tag, "onCreate");
		
		// The adapter keeps global().blockedList as its data, so its add, remove and clear below
		// edit that shared list directly.
		dialog_adapter = new VisitArrayAdapter(this, R.layout.tab_visit, global());
		setListAdapter(dialog_adapter);
		
		mIntentFilter = new IntentFilter();
		mIntentFilter.addAction("com.Talrovan.DKB.Main.logoff"); 
		mIntentFilter.addAction("com.Talrovan.DKB.TabVisit"); 
		mIntentFilter.addAction("com.android.business.SynchDataCallBack"); 
		mIntentFilter.addAction("com.Talrovan.DKB.Refresh");
		mIntentFilter.addAction("com.Talrovan.DKB.Main.repeat");
		mIntentFilter.addAction("com.Talrovan.DKB.GlobalData"); 
		mReceiver = new MainBroadcastReceiver();
		// Registered here and removed only in onDestroy, so the list keeps changing while the
		// activity is stopped.
		this.registerReceiver(mReceiver, mIntentFilter);  
		
		//定期检测访客是否超时已离开
		lTask = new visitTask();
		timer = new Timer(true);
		// The first check runs 3 s after creation and then every 3 s; true makes the timer thread
		// a daemon.
		timer.schedule(lTask, 3000, 3000);
		
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
		Log.d(tag, "CurrentActivityName_" + global().currentActivityName);
		Log.d(tag, "onStart");
	}
	@Override
	protected void onRestart()
	{
		super.onRestart();
		Log.d(tag, "onRestart");
	}
	@Override
	protected void onResume()
	{
		super.onResume();
		Log.d(tag, "onResume");
	}
	@Override
	protected void onPause()
	{
		super.onPause();
		Log.d(tag, "onPause");
	}
	@Override
	protected void onStop()
	{
		super.onStop();
		Log.d(tag, "onStop");
		// The check stops here, and neither onStart nor onResume restarts it; only a
		// HidenNotification intent does.
		if (timer != null)
		{
			timer.cancel();
			timer = null;
		}
		if (lTask != null)
		{
			lTask.cancel();
			lTask = null;
		}
	}
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// The null checks make this repeat of the onStop cleanup harmless when onStop already ran.
		if (timer != null)
		{
			timer.cancel();
			timer = null;
		}
		if (lTask != null)
		{
			lTask.cancel();
			lTask = null;
		}
		this.unregisterReceiver(mReceiver);
		
		Log.d(tag, "onDestroy");
	}
	
	//刷新访客列表
	public void refreshVistList()
	{	
		try
		{
			// Rebuilds from scratch: clearing first keeps keys unique, then every session with
			// session info not in Leave is added back, without the id check updateVistList applies.
			dialog_adapter.clear();			
			if (!global().privateChats.isEmpty())
			{
				for (String obj_key : global().privateChats.keySet())
				{
					if (global().privateChats.get(obj_key).lastSessionInfo != null
							&& !global().privateChats.get(obj_key).lastSessionInfo.status.equals(VisitorStatus.Leave))
						dialog_adapter.add(obj_key);					
				}
			}
			dialog_adapter.notifyDataSetChanged();
		} catch (Exception e)
		{
			Log.d(tag, "refreshVistList", e);
		}
	}
	
	
	public void updateVistList(String chat_key)
	{
		// Keys already listed are skipped, so the list holds each key at most once.
		if (global().blockedList.contains(chat_key)) return;
		
		VisitorSession vs = global().privateChats.get(chat_key);
		// A session without session info or a session id is never listed.
		if (vs.lastSessionInfo == null || StringUtils.isEmpty(vs.lastSessionInfo.sessionId)) return;
		
		dialog_adapter.add(chat_key);
		// An empty constraint makes the filter keep every listed key that still has a session, and
		// then redraw.
		dialog_adapter.getFilter().filter("");
	}
	
	//移除访客记录
	public void removeVist(String chat_key)
	{
		// Only listed keys are removed; any other key is ignored, so a repeated or late removal
		// does nothing.
		if (!global().blockedList.contains(chat_key)) return;
		
		dialog_adapter.remove(chat_key);
		dialog_adapter.getFilter().filter("");
	}
	
	/**
	 * Adds every session through updateVistList's checks; a null or empty map adds nothing.
	 */
	public void setVistList()
	{
		if (global().privateChats == null) return;
		if (global().privateChats.isEmpty()) return;
		
		for (String obj_key : global().privateChats.keySet())
		{
			updateVistList(obj_key);
		}
	}

	
	// 定期检测访客是否超时已离开
	class visitTask extends TimerTask
	{
		public void run()
		{
			try
			{
				// With nothing listed, no session is checked at all, even a stale one.
				if (global().blockedList.size() > 0)
				{
					List<String> el_list = new ArrayList<String>();
					
					// Runs on the timer thread and walks every session in the map, whether listed
					// or not.
					for (String obj_key : global().privateChats.keySet())
					{
						VisitorSession vs = global().privateChats.get(obj_key);
						// A session without session info is never listed, so it is not checked.
						if (vs.lastSessionInfo == null)
							continue;
						if (vs.lastSessionInfo.status == VisitorStatus.Leave)
							el_list.add(obj_key);
						else
						{	
							Date lastActive = vs.lastSessionInfo.lastActive;
							Date now = new Date();
							// Example: a session last active 31 minutes ago gives 1,860,000 ms,
							// which is over the 1,800,000 ms limit, so its key is collected;
							// exactly 30 minutes is not.
							long timeSpan = now.getTime() - lastActive.getTime();
							// 半个小时
							if (timeSpan > 1000 * 60 * 30)
								el_list.add(obj_key);
						}
					}	
					
					// Each collected key goes to the handler, which removes it and broadcasts on
					// its own thread; this thread pauses 10 ms between posts.
					for (String obj_key : el_list)
					{
						Log.d("visitTask", obj_key + " leave");
						Message msg = new Message();
						msg.obj = obj_key;
						handler.sendMessage(msg);
						Thread.sleep(10);
					}
				}
				
				Log.d(tag, "visitTask_visitIDList" + global().blockedList.size());
			} catch (Throwable t)
			{
				Log.e(tag, t.toString());
			}
		}
	};
	
	/**
	 * Created while the activity is constructed, so it runs messages on that thread's looper.
	 */
	VisitHander handler = new VisitHander();

	class VisitHander extends Handler
	{
		public void handleMessage(Message msg)
		{
			// removeVist drops the key only if it is listed, but the TabLeave broadcast is sent
			// for every key that is posted.
			String chat_key = (String) msg.obj;
			removeVist(chat_key);
			Intent done_intent = new Intent();
			done_intent.setAction("com.Talrovan.DKB.TabLeave");
			done_intent.putExtra("ACT", "DoVISITEROFFLINE");
			done_intent.putExtra("visitorid", chat_key);
			global().sendBroadcast(done_intent);
		}
	}	
	
	class MainBroadcastReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String mAction = intent.getAction();

			try
			{
				// Refresh and Main.repeat are matched by action first, so their ACT extra is never
				// read; every other action in the filter is dispatched by ACT.
				if (mAction != null && mAction.equals("com.Talrovan.DKB.Refresh"))
				{
					refreshVistList();
				}
				else if (mAction != null && mAction.equals("com.Talrovan.DKB.Main.repeat"))
				{
					// Main.repeat stops the check the same way ShowNotification does; only
					// HidenNotification restarts it.
					if (timer != null)
					{
						timer.cancel();
						timer = null;
					}
					
					if (lTask != null)
					{
						lTask.cancel();
						lTask = null;
					}
				}
				else if (intent.getStringExtra("ACT") != null)
				{
					String act = intent.getStringExtra("ACT");
					String operate = intent.getStringExtra("visitorid");

					// Clearing the adapter also empties global().blockedList.
					if (act.equals("logoff"))
					{
						// 注销系统，清空数据
						dialog_adapter.clear();
					}
					else if (act.equals("DoVISITEROFFLINE"))
					{
						removeVist(operate);
					}
					else if (act.equals("DoVISITORTIMEOUTCLOSED"))
					{
						removeVist(operate);
					}
					else if (act.equals("DoUPDATEVISITORS"))
					{
						// OnlyVisit, Waiting and Chatting add the key, and Leave removes it; any
						// other status, missing session info or unknown key changes nothing.
						if (global().privateChats.containsKey(operate))
						{
							VisitorSession vs = global().privateChats
									.get(operate);
							if (vs.lastSessionInfo != null)
							{
								if (vs.lastSessionInfo.status == VisitorStatus.OnlyVisit)
									updateVistList(operate);
								else if (vs.lastSessionInfo.status == VisitorStatus.Leave)
									removeVist(operate);
								else if (vs.lastSessionInfo.status == VisitorStatus.Waiting
										|| vs.lastSessionInfo.status == VisitorStatus.Chatting)
									updateVistList(operate);
							}
						}
					}
					else if (act.equals("DoINSIDERCHATREQUEST"))
					{
						updateVistList(operate);
					}
					else if (act.equals("ShowNotification"))
					{
						if (timer != null)
						{
							timer.cancel();
							timer = null;
						}
						
						if (lTask != null)
						{
							lTask.cancel();
							lTask = null;
						}
						
					}
					else if (act.equals("HidenNotification"))
					{						
						// The restart runs its first check after 1 ms, then every 3 s; a running check
						// is cancelled first.
						if (timer != null)
							timer.cancel();
						lTask = new visitTask();
						timer = new Timer(true);
						timer.schedule(lTask, 1, 3000);
						
					}
				}
			} catch (Exception e)
			{
				ErrorLogger.getInstance().log(tag + "_onReceive", e);
			}

		}
	}
	

	/**
	 * Returns false for every key, back included, without calling the superclass method.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)
		{
		}
		return false;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

}
