/*
 * Shows the visitors whose last session has left, in a list tied to the shared pendingList through
 * LeaveArrayAdapter. Broadcasts drive the list: a refresh rebuilds it from privateChats,
 * per-visitor actions add or remove one id according to session status, and logoff clears it. A
 * daemon Timer runs LeaveTask every three seconds on its own thread. The task drops sessions idle
 * for more than ten minutes from privateChats and hands each id to a Handler, so the list itself
 * changes on the main thread. Some broadcasts and onStop stop the timer, and a HidenNotification
 * broadcast starts a new one.
 */
package com.Talrovan.DKB.Leave;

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

import com.Talrovan.DKB.R;
import com.BrinoRia.Enum.VisitorStatus;
import com.Utility.lib.ErrorLogger;
import com.android.business.GlobalData;
import com.android.business.VisitorSession;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 主界面已离开访客列表，定时检查全局数据刷新列表
 * 
 */
public class TabLeave extends ListActivity {
	private String tag = getClass().getName();

	/**
	 * Its backing list is global().pendingList, so its add, remove and clear edit that shared
	 * list.
	 */
	LeaveArrayAdapter dialog_adapter;

	private MainBroadcastReceiver mReceiver;

	private IntentFilter mIntentFilter;

	/**
	 * A cancelled Timer accepts no new tasks, so every restart needs both a new Timer and a new
	 * LeaveTask.
	 */
	Timer timer;

	LeaveTask lTask;

	/**
	 * Created along with the activity, so it is bound to the main thread's looper and runs
	 * removals there.
	 */
	leaveHander handler = new leaveHander();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		dialog_adapter = new LeaveArrayAdapter(this, R.layout.tab_visit, global());
		setListAdapter(dialog_adapter);
		mIntentFilter = new IntentFilter();
		mIntentFilter.addAction("com.Talrovan.DKB.Main.logoff");
		mIntentFilter.addAction("com.Talrovan.DKB.TabLeave");
		mIntentFilter.addAction("com.android.business.SynchDataCallBack");
		mIntentFilter.addAction("com.Talrovan.DKB.Refresh");
		mIntentFilter.addAction("com.Talrovan.DKB.Main.repeat");
		mIntentFilter.addAction("com.Talrovan.DKB.GlobalData");
		mReceiver = new MainBroadcastReceiver();
		// The receiver stays registered until onDestroy, so broadcasts keep updating the list
		// while the activity is stopped.
		this.registerReceiver(mReceiver, mIntentFilter);
		lTask = new LeaveTask();
		timer = new Timer(true);
		// The first check runs after three seconds and then every three seconds; the true argument
		// makes the timer thread a daemon.
		timer.schedule(lTask, 3000, 3000);
	}

	private GlobalData global() {
		return ((GlobalData) this.getApplicationContext());
	}

	@Override
	protected void onStart() {
		super.onStart();
		Log.d(tag, "CurrentActivityName_" + global().currentActivityName);
		Log.d(tag, "onStart");
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		Log.d(tag, "onRestart");
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.d(tag, "onResume");
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.d(tag, "onPause");
	}

	@Override
	protected void onStop() {
		super.onStop();
		Log.d(tag, "onStop");
		// onStop cancels the checks; onStart does not restart them, and only a HidenNotification
		// broadcast does.
		if (null != timer) {
			timer.cancel();
			timer = null;
		}
		if (null != lTask) {
			lTask.cancel();
			lTask = null;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The null checks let this run whether or not onStop already cancelled the timer.
		this.unregisterReceiver(mReceiver);
		if (null != timer) {
			timer.cancel();
			timer = null;
		}
		if (null != lTask) {
			lTask.cancel();
			lTask = null;
		}
		Log.d(tag, "onDestroy");
	}

	public void refreshVistList() {
		try {
			// Clearing the adapter empties pendingList, which is rebuilt with only Leave visitors.
			// Sessions without sessionInfo are skipped.
			dialog_adapter.clear();
			if (!global().privateChats.isEmpty()) {
				for (String Chats : global().privateChats.keySet()) {
					VisitorSession visitorsession = global().privateChats.get(Chats);
					if (visitorsession.lastSessionInfo != null && visitorsession.lastSessionInfo.status.equals(VisitorStatus.Leave)) {
						dialog_adapter.add(Chats);
					}
				}
			}
			dialog_adapter.notifyDataSetChanged();
		} catch (Exception ex) {
			Log.d(tag, "refreshVistList", ex);
		}
	}

	// 接收消息时，检查是否需要添加新的访客
	public void updateVistList(String id) {
		// Only ids not already listed are added, so repeated broadcasts add no duplicates; the
		// empty-constraint filter then collects ids present in privateChats and refreshes the
		// view.
		if (!global().pendingList.contains(id)) {
			dialog_adapter.add(id);
			dialog_adapter.getFilter().filter("");
		}
	}

	public void removeVistlist(String id) {
		if (global().pendingList.contains(id)) {
			// Removing through the adapter takes the id out of pendingList.
			dialog_adapter.remove(id);
			dialog_adapter.getFilter().filter("");
		}
	}

	// 将全局数据中的全部访客加入列表
	public void setVistList() {
		// Each id goes through updateVistList, so ids already listed are skipped and every added
		// id triggers a filter run.
		if (null != global().privateChats && !global().privateChats.isEmpty()) {
			for (String _id : global().privateChats.keySet()) {
				this.updateVistList(_id);
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returns false for every key without calling the superclass, so Activity's default key
		// handling does not run from here; the back-key branch is empty.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {

		}
		return false;
	}

	class MainBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			try {
				// Refresh and repeat are matched on the intent action; any other broadcast is
				// handled only through its ACT extra.
				if (null != action && action.equals("com.Talrovan.DKB.Refresh")) {
					refreshVistList();
				} else if (null != action && action.equals("com.Talrovan.DKB.Main.repeat")) {
					if (null != timer) {
						timer.cancel();
						timer = null;
					}
					if (null != lTask) {
						lTask.cancel();
						lTask = null;
					}
				} else if (null != intent.getStringExtra("ACT")) {
					String ACT = intent.getStringExtra("ACT");
					String id = intent.getStringExtra("visitorid");
					// A logoff empties pendingList through the adapter.
					if (intent.getStringExtra("ACT").equals("logoff")) {
						dialog_adapter.clear();
					} else if (ACT.equals("DoVISITORTIMEOUTCLOSED")) {
						updateVistList(id);
					} else if (ACT.equals("DoVISITEROFFLINE")) {
						updateVistList(id);
					} else if (ACT.equals("DoUPDATEVISITORS")) {
						// The status decides: Leave adds the id, while OnlyVisit, Waiting and
						// Chatting remove it; any other status leaves the list unchanged.
						if (global().privateChats.containsKey(id)) {
							final VisitorSession visitor = global().privateChats.get(id);
							if (null != visitor.lastSessionInfo) {
								if (visitor.lastSessionInfo.status == VisitorStatus.OnlyVisit)
									removeVistlist(id);
								else if (visitor.lastSessionInfo.status == VisitorStatus.Leave)
									updateVistList(id);
								else if (visitor.lastSessionInfo.status == VisitorStatus.Waiting
								        || visitor.lastSessionInfo.status == VisitorStatus.Chatting)
									removeVistlist(id);
							}
						}
					} else if (ACT.equals("ShowNotification")) {
						// While a notification shows, the periodic check is stopped.
						if (null != timer) {
							timer.cancel();
							timer = null;
						}
						if (null != lTask) {
							lTask.cancel();
							lTask = null;
						}
					} else if (ACT.equals("HidenNotification")) {
						// Restarts checking almost at once (1 ms), then every 3 s; a running check is
						// cancelled first.
						if (null != timer)
							timer.cancel();
						lTask = new LeaveTask();
						timer = new Timer(true);
						timer.schedule(lTask, 1, 3000);
					}
				}
			} catch (Exception err) {
				ErrorLogger.getInstance().log(tag + "_onReceive", err);
			}
		}
	}

	// 每3秒检查全局数据，10分钟未更新的访客从全局数据中删除并移出列表
	class LeaveTask extends TimerTask {
		@Override
		public void run() {
			try {
				// Checks run only while the list holds ids, but they scan every session in
				// privateChats.
				if (global().pendingList.size() > 0) {
					List<String> LeaveIDList = new ArrayList<String>();
					for (String _key : global().privateChats.keySet()) {
						VisitorSession visitorsession = global().privateChats.get(_key);
						// A session without sessionInfo has no time to check and is skipped.
						if (visitorsession.lastSessionInfo == null)
							continue;
						Date visitorTime = visitorsession.lastSessionInfo.lastActive;
						Date now = new Date();
						// 600000 ms is ten minutes: a session last active eleven minutes ago gives
						// 660000 and is dropped.
						if (now.getTime() - visitorTime.getTime() > 600000L) {
							LeaveIDList.add(_key);
						}
					}
					// Removal waits until the scan ends, so privateChats is not changed while its
					// key set is iterated. The list change is posted to the handler because the
					// adapter has to be changed on the main thread.
					for (String id : LeaveIDList) {
						global().privateChats.remove(id);
						Message msg = new Message();
						msg.obj = id;
						handler.sendMessage(msg);
					}
				}
				Log.d(tag, "LeaveTask_LeaveIDList" + global().pendingList.size());
			} catch (Throwable ex) {
				Log.e(tag, ex.toString());
			}
		}
	}

	class leaveHander extends Handler {
		@Override
		public void handleMessage(Message msg) {
			// msg.obj carries a visitor id sent by LeaveTask.
			String id = (String) msg.obj;
			removeVistlist(id);
		}
	}

}
