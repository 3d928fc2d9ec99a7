/*
 * Runs the operator's main screen: a five-page ViewPager driven by three header tabs, an operator
 * status indicator, and the links between the chat service, app broadcasts and the UI. onCreate
 * starts ChatService and installs MessageCallBack, builds the pages in StartMain, registers
 * MainBroadcastReceiver, then Main_Init replays the saved status through Main_Hander. A status
 * change goes from the chooser dialog through Dialog_OnClick to ChatService. The service's replies
 * come back through MessageCallBack, which posts a ChatRequest to Main_Hander, and Main_Hander
 * updates the icon, the label and the saved settings. The logoff, repeat-login and quit paths all
 * end in DestroyMainView, which stops the service and clears the shared GlobalData state.
 */
package com.Talrovan.DKB;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.Talrovan.DKB.Dialog.TabDialog;
import com.Talrovan.DKB.Leave.TabLeave;
import com.Talrovan.DKB.Operators.OperatorList;
import com.Talrovan.DKB.Visit.TabVisit;
import com.BrinoRia.Enum.OperatorStatus;
import com.Utility.lib.ErrorLogger;
import com.Utility.lib.StringUtils;
import com.android.base.AppBroadcastReceiver;
import com.android.business.ChatRequest;
import com.android.business.ChatService;
import com.android.business.GlobalData;

import java.util.ArrayList;
import java.util.Timer;

public class Main extends ActivityGroup implements View.OnClickListener {
	private Context main_context;
	private LinearLayout linearLayout;
	private ViewPager pager;
	private ArrayList<View> ViewList;
	private IntentFilter mIntentFilter;
	private MainBroadcastReceiver mReceiver;
	private Handler handler;
	private ProgressDialog progressDialog;
	private TextView textView;

	/**
	 * Starts at 80 but StartMain overwrites it with 9% of the display height, and the tab
	 * TextViews are then made 10 px taller than that.
	 */
	private int linerlayout_height = 80;
	/**
	 * Prefix for every Log call and ErrorLogger key in this class.
	 */
	private String tag = getClass().getName();
	private Timer MainTimer = new Timer(true);

	private void Main_Init() {
		try {
			Message m = handler.obtainMessage();
			ChatRequest intend = new ChatRequest();
			intend.command = global().settings.status.name().toLowerCase();
			m.obj = intend;
			handler.sendMessage(m);
		} catch (Exception ex) {
			ErrorLogger.getInstance().logError(tag + "_Init", ex);
			Log.e(tag, "_Init", ex.fillInStackTrace());
		}
	}

	/**
	 * The application object is cast to GlobalData, so the manifest's application class must be
	 * GlobalData or a subclass, otherwise every caller hits a ClassCastException.
	 */
	private GlobalData global() {
		return (GlobalData) getApplicationContext();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.i(tag, "onCreate");
		super.onCreate(savedInstanceState);
		try {
			Log.i(tag, "onCreate_OperatorID:"+global().currentUserId);
			// When the shared state marks the app as foreground, the notification is hidden and
			// the package's launch activity is started with FLAG_ACTIVITY_CLEAR_TOP, which clears
			// any activities stacked above an existing instance of it.
			if (global().isForeground) {
				global().hideNotification();
				Intent intent = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
			//禁用屏幕锁
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			setContentView(R.layout.activity_main);
			//ChatService
			if (!ChatService.getInstance().isStarted) {
				ChatService.getInstance().start(global());
			}
			ChatService.getInstance().callback = new MessageCallBack();
			//Synch
			global().bindSynchService();
			//当前会话
			if (global().isLoggedIn) {
				global().isLoggedIn = false;
			}
			//动态页面
			StartMain();

			//广播接收
			{
				// The application context outlives this activity and is used later for toasts and
				// the chooser strings.
				main_context = getApplicationContext();
				mIntentFilter = new IntentFilter();
				// No branch in onReceive handles this action or ACTION_CLOSE_SYSTEM_DIALOGS; only
				// the base AppBroadcastReceiver.onReceive sees them.
				mIntentFilter.addAction("com.Talrovan.DKB.Main");
				mIntentFilter.addAction("com.Talrovan.DKB.Main.logoff");
				mIntentFilter.addAction("com.Talrovan.DKB.Main.repeat");
				mIntentFilter.addAction("com.Talrovan.DKB.Main.Network_err");
				mIntentFilter.addAction("com.Talrovan.DKB.Main.Network_ok");

				mIntentFilter.addAction("com.Talrovan.DKB.Close");
				mIntentFilter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
				mReceiver = new MainBroadcastReceiver();
				// Paired with unregisterReceiver in onDestroy.
				registerReceiver(mReceiver, mIntentFilter);
			}
			// Created on the main thread in onCreate, so messages posted to it from
			// MessageCallBack are handled on the main thread, where the views can be changed.
			handler = new Main_Hander();
			Main_Init();
			new Update(this);

		} catch (Exception ex) {
			ErrorLogger.getInstance().logError(tag + "_Init", ex);
			Log.e(tag, "_Init", ex.fillInStackTrace());
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Recorded on every start, so GlobalData always holds the name of the activity most
		// recently started.
		global().currentActivityName = this.getClass().getName();
		Log.i(tag, "onStart_" + global().currentActivityName);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		Log.i(tag, "onRestart");
		global().hideNotification();
		//各界面数据刷新
		Intent broadcast = new Intent();
		broadcast.setAction("com.Talrovan.DKB.Refresh");
		sendBroadcast(broadcast);
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.i(tag, "onResume");
	}
	@Override
	protected void onPause() {
		super.onPause();
		Log.i(tag, "onPause");
	}
	@Override
	protected void onStop() {
		super.onStop();
		Log.i(tag, "onStop");
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			// The default notification is put back only when the user setting asks for it.
			if (global().settings.isNotificationShow) {
				global().showDefaultNotification();
			}
			Log.i(tag, "onDestroy_ IsNotificationShow:" + global().settings.isNotificationShow);
			ErrorLogger.getInstance().log(tag + "_" + "onDestroy");
			unregisterReceiver(mReceiver);

		} catch (Exception ex) {
		}
	}

	@Override
	public void onBackPressed() {
		Log.i(tag, "onBackPressed");
		HideProgram();
	}
	/**
	 * Starts the home screen instead of finishing, so Main, its pages and the chat service stay
	 * alive in the background.
	 */
	public void HideProgram() {
		try {
			Intent home = new Intent(Intent.ACTION_MAIN);
			home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			home.addCategory(Intent.CATEGORY_HOME);
			startActivity(home);
		} catch (Exception ex) {
			ErrorLogger.getInstance().logError(tag + "_HideProgram", ex);
			Log.e(tag, "_HideProgram", ex.fillInStackTrace());
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		QuitDialog();
		return false;
	}

	/**
	 * Builds the header and the pages. The header height is 9% of the display height, e.g. 1280 px
	 * gives 115 after int truncation. Each tab is a third of the display width, e.g. 720 px gives
	 * 240. Pages 0 and 4 are TabNull fillers, and the real pages are 1 to 3, so tab i always maps
	 * to page i+1.
	 */
	protected void StartMain() {
		try {
			pager = (ViewPager) this.findViewById(R.id.vp_contains);
			linearLayout = (LinearLayout) findViewById(R.id.mian);

			LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			linearParams.height =(int)(getWindowManager().getDefaultDisplay().getHeight()*0.09);
			linerlayout_height = linearParams.height;
			linearLayout.setLayoutParams(linearParams);


			try {
				Display display = getWindowManager().getDefaultDisplay();
				int width = display.getWidth() / 3;
				for (int i = 0; i < 3; i++) {
					// The first three children of the header layout must be TextViews; anything
					// else throws here and is caught by the inner catch below.
					textView = (TextView) linearLayout.getChildAt(i);
					textView.setWidth(width);
					textView.setWidth(width);
					textView.setHeight(linerlayout_height + 10);
					textView.setTextSize(20);
					textView.setGravity(Gravity.CENTER);
					// Replaces the layout ids with 0, 1 and 2; onClick switches on exactly these
					// values.
					textView.setId(i);
					textView.setPadding(5, 5, 5, 5);
					textView.setOnClickListener(this);
				}
				ViewList = new ArrayList<>();
				// Each page is the decor view of a child activity run by LocalActivityManager
				// under its own id; the two TabNull pages use different ids, so they are separate
				// instances.
				View view1 = getLocalActivityManager().startActivity("TabNull01", new Intent(this, TabNull.class)).getDecorView();
				View view2 = getLocalActivityManager().startActivity("TabDialog", new Intent(this, TabDialog.class)).getDecorView();
				View view3 = getLocalActivityManager().startActivity("TabVisit", new Intent(this, TabVisit.class)).getDecorView();
				View view4 = getLocalActivityManager().startActivity("TabLeave", new Intent(this, TabLeave.class)).getDecorView();
				View view5 = getLocalActivityManager().startActivity("TabNull02", new Intent(this, TabNull.class)).getDecorView();

				ViewList.add(view1);
				ViewList.add(view2);
				ViewList.add(view3);
				ViewList.add(view4);
				ViewList.add(view5);
			} catch (Exception ex) {
				ErrorLogger.getInstance().logError(tag + "_Init", ex);
				Log.e(tag, "_Init", ex.fillInStackTrace());
			}
			pager.setAdapter(new myPagerView());
			// Tab 0 is highlighted by hand because page 1 is selected before the page-change
			// listener is attached, so onPageSelected never runs for it.
			linearLayout.getChildAt(0).setBackgroundResource(R.drawable.title);
			((TextView) linearLayout.getChildAt(0)).setTextColor(getResources().getColorStateList(R.color.blue_1));
			pager.setCurrentItem(1);
			pager.setOnPageChangeListener(new OnPageChange_Handler());
		} catch (Exception ex) {
			ErrorLogger.getInstance().logError(tag + "_StartMain", ex);
			Log.e(tag, "_StartMain", ex.fillInStackTrace());
		}
	}
	/**
	 * Clears every tab to an empty BitmapDrawable with black text, then gives only the tab at
	 * position the title background and blue text. A position outside 0 to 2 leaves no tab
	 * highlighted.
	 */
	public void setBackgroud(int position)  
	{  
		for(int i = 0;i < 3;i ++)
		{  
			linearLayout.getChildAt(i).setBackgroundDrawable(new BitmapDrawable());

			if(i == position)
			{
				linearLayout.getChildAt(position).setBackgroundResource(R.drawable.title);
				((TextView) linearLayout.getChildAt(position)).setTextColor(getResources().getColorStateList(R.color.blue_1));
			}
			else
			{
				((TextView) linearLayout.getChildAt(i)).setTextColor(getResources().getColorStateList(R.color.black));
			}
		}  
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case 0:
				setBackgroud(0);
				pager.setCurrentItem(1);
				break;
			case 1:
				setBackgroud(1);
				pager.setCurrentItem(2);
				break;
			case 2:
				setBackgroud(2);
				pager.setCurrentItem(3);
				break;
		}
	}

	/**
	 * The cached View itself serves as the page key. instantiateItem adds it to the pager and
	 * destroyItem only removes it, so the view stays in ViewList and can be added again.
	 */
	class myPagerView extends PagerAdapter {
		@Override
		public int getCount() {
			return ViewList != null ? ViewList.size() : 0;
		}
		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}
		/**
		 * The default result is POSITION_UNCHANGED, so notifyDataSetChanged does not rebuild any
		 * page.
		 */
		@Override
		public int getItemPosition(Object object) {
			return super.getItemPosition(object);
		}
		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView(ViewList.get(position));
		}
		@Override
		public Object instantiateItem(View container, int position) {
			((ViewPager) container).addView(ViewList.get(position));
			return ViewList.get(position);
		}
	}

	class OnPageChange_Handler implements ViewPager.OnPageChangeListener {
		@Override
		public void onPageScrollStateChanged(int arg0) {
		}
		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}
		@Override
		public void onPageSelected(int arg0) {
			if (arg0 != ViewList.size()-1 && arg0 != 0) {
				setBackgroud(arg0-1);
			} else if (arg0 == 0) {
				pager.setCurrentItem(arg0+1);
			} else {
				pager.setCurrentItem(arg0-1);
			}
		}
	}

	class MainBroadcastReceiver extends AppBroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			super.onReceive(context, intent);
			String _action = intent.getAction();
			try {
				// Tells the boot broadcast receiver to close, finishes the receiving activity and
				// unbinds the sync service.
				if (_action.equals("com.Talrovan.DKB.Close")) {
					Log.d(_action, "MainBroadcastReceiver_com.Talrovan.DKB.Close");
					sendBroadcast(new Intent("BootBroadcast").setAction("com.android.base.BootBroadcast.Close"));
					((Activity) context).finish();
					global().unbindSynchService();
				} else if (_action.equals("com.Talrovan.DKB.Main.logoff")) {
					Log.d(_action, "MainBroadcastReceiver_com.Talrovan.DKB.Main.logoff");
					ChatRequest request = new ChatRequest();
					request.command = "logoff";
					ChatService.getInstance().send(request);
					sendBroadcast(new Intent("BootBroadcast").setAction("com.android.base.BootBroadcast.Close"));
					global().unbindSynchService();
				} else if (_action.equals("com.Talrovan.DKB.Main.repeat")) {
					Log.d(_action, "MainBroadcastReceiver_com.Talrovan.DKB.Main.repeat");
					// Shows the non-cancelable re-login dialog; leaving this screen is then left
					// to that dialog.
					sendBroadcast(new Intent("BootBroadcast").setAction("com.android.base.BootBroadcast.Close"));
					RepeatDialog();
					global().unbindSynchService();
				} else if (_action.equals("com.Talrovan.DKB.Main.Network_err")) {
					// The progress dialog is shown only while GlobalData.isPaused is true. Any
					// earlier one is dismissed first, so at most one is open.
					if (global().isPaused) {
						Log.d(_action, "MainBroadcastReceiver_com.Talrovan.DKB.Main.Network_err");
						if (progressDialog != null) progressDialog.dismiss();
						progressDialog = ProgressDialog.show(Main.this, getText(R.string.Main30), getText(R.string.Main31), true);
					}
				} else if (_action.equals("com.Talrovan.DKB.Main.Network_ok")) {
					// The progress dialog is dismissed only while isPaused is false.
					if (!global().isPaused) {
						Log.d(_action, "MainBroadcastReceiver_com.Talrovan.DKB.Main.Network_ok");
						if (progressDialog != null) progressDialog.dismiss();
					}
				}
			} catch (Exception ex) {
				ErrorLogger.getInstance().logError(tag + "_onReceive", ex);
				Log.e(_action, "_MainBroadcastReceiver", ex.fillInStackTrace());
			}
		}
	}

	/**
	 * Receives ChatService events. A logoff event ends this screen, and a status event is
	 * re-posted to handler for the UI thread. Events or commands that are null are dropped.
	 */
	class MessageCallBack implements ChatService.OperatorEventListener {
		@Override
		public void Dataload(ChatService.OperatorEvent Event) {
			if (Event == null || Event.command == null) return;
			try {
				Message m = handler.obtainMessage();
				if (Event.command.equals("logoff")) {
					// Dismisses the progress dialog opened by QuitDialog, if it is still showing.
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
					// Any result not ending in "ok" shows a failure toast, but teardown below
					// still runs.
					if (!Event.result.endsWith("ok")) {
						Log.d(tag, "MessageCallBack_logoff");
						Toast.makeText(main_context, R.string.Main2,Toast.LENGTH_LONG).show();
					}
					// extra "exit" comes from QuitDialog, and this branch also broadcasts Close
					// through close(). The other branch only finishes this activity. The
					// isLoggedIn check makes either teardown happen once.
					if (Event.extra != null && Event.extra.equals("exit")) {
						Log.d(tag, "MessageCallBack_exit");
						if (!global().isLoggedIn) {
							global().isLoggedIn = true;
							DestroyMainView(true, true);
							close();
						}
					} else {
						if (!global().isLoggedIn) {
							Log.d(tag, "MessageCallBack_logoff");
							global().isLoggedIn = true;
							DestroyMainView(true, true);
							finish();
						}
					}

					return;
				} else if (Event.command.equals("online")) {
					// Status changes confirmed by the service are wrapped in a ChatRequest and
					// handed to Main_Hander, which owns all header and settings updates.
					ChatRequest intend = new ChatRequest();
					intend.command = "online";
					m.obj = intend;
					handler.sendMessage(m);
				} else if (Event.command.equals("leave")) {
					ChatRequest intend = new ChatRequest();
					intend.command = "leave";
					m.obj = intend;
					handler.sendMessage(m);
				} else if (Event.command.equals("busy")) {
					ChatRequest intend = new ChatRequest();
					intend.command = "busy";
					m.obj = intend;
					handler.sendMessage(m);
				} else if (Event.command.equals("hiding")) {
					ChatRequest intend = new ChatRequest();
					intend.command = "hiding";
					m.obj = intend;
					handler.sendMessage(m);
				} else if (Event.command.equals("operatoraccept")) {
					if (Event.result.endsWith("ok")) {
						if (Event.extra != null) {
							if (Event.result.endsWith("chatingwithother")) {
								Event.result.split("|");
							}
						}
					}
				}else if (Event.command.equals("operatorrefuse")){

				}else if (Event.command.equals("operatorinsiderchat")){

				}else if (Event.command.equals("operatorinvitechat")){

				}else if (Event.command.equals("operatorsendmsg")){

				}else if (Event.command.equals("operatorendchat")){

				}else if (Event.command.equals("operatordirectchat")){
					if (Event.result.endsWith("ok")) {
						if (Event.result.startsWith("invitedby")) {
							Event.result.split("|");
						} else if (Event.result.startsWith("visitorleave")) {

						}
					}
				}
			} catch (Exception ex) {
				ErrorLogger.getInstance().logError("Main-MessageCallBack", ex);
				Log.e(tag, "MessageCallBack", ex.fillInStackTrace());
			}
		}
	}

	/**
	 * One shared instance serves the list items and both buttons. A list click (which >= 0) only
	 * remembers the index. The positive button (-1) acts on the remembered index. The negative
	 * button (-2) matches neither branch and does nothing. Indexes follow the chooser order: 0
	 * online, 1 busy, 2 hiding, 3 leave.
	 */
	private class Dialog_OnClick implements DialogInterface.OnClickListener {
		private int index;
		public Dialog_OnClick(int index) {
			this.index = index;
		}
		@Override
		public void onClick(DialogInterface dialog, int which) {
			try {
				if (which >= 0) {
					index = which;
				} else if (which == DialogInterface.BUTTON_POSITIVE) {
					if (index == 0) {
						OnLine_Action();
					} else if (index == 1) {
						Busy_Action();
					} else if (index == 2) {
						Hiding_Action();
					} else if (index == 3) {
						Leave_Action();
					}
				}
			} catch (Exception ex) {
				ErrorLogger.getInstance().logError("Main-onClick", ex);
				Log.e(tag, "onClick", ex.fillInStackTrace());
			}
		}
	}

	public void MoreSet_click_handler(View v) {
		Intent it = new Intent(Main.this, SetInfo.class);
		startActivity(it);
	}

	public void OperatorList_click_handler(View v) {
		Intent it = new Intent(this, OperatorList.class);
		startActivity(it);
	}

	/**
	 * Preselects the item for the current status and resets the shared listener's index to it, so
	 * pressing OK without picking anything resends the current status. For example Busy gives 1,
	 * and OK sends "busy". OffLine matches no branch and keeps 0, so online is preselected.
	 */
	public void ImgLogo_click_handler(View v) {
		try {
			final String[] items = {
					main_context.getString(R.string.Main11),
					main_context.getString(R.string.Main12),
					main_context.getString(R.string.Main13),
					main_context.getString(R.string.Main14) };

			int state = 0;
			if (global().settings.status == OperatorStatus.OnLine) {
				state = 0;
			} else if (global().settings.status == OperatorStatus.Busy) {
				state = 1;
			} else if (global().settings.status == OperatorStatus.Hiding) {
				state = 2;
			} else if (global().settings.status == OperatorStatus.Leave) {
				state = 3;
			}
			OperatorStateOnClick.index = state;

			new AlertDialog.Builder(Main.this)
					.setTitle(main_context.getString(R.string.Main10))
					.setSingleChoiceItems(items, state, OperatorStateOnClick)
					.setPositiveButton(main_context.getString(R.string.alert_confirm), OperatorStateOnClick)
					.setNegativeButton(main_context.getString(R.string.alert_cancel), OperatorStateOnClick).show();
		} catch (Exception ex) {
			ErrorLogger.getInstance().logError("Main-MessageCallBack", ex);
			Log.e(tag, "MessageCallBack", ex.fillInStackTrace());
		}
	}

	/**
	 * The starting index of 1 is always overwritten by ImgLogo_click_handler before the dialog is
	 * shown.
	 */
	private Dialog_OnClick OperatorStateOnClick = new Dialog_OnClick(1);
	/**
	 * Blank messages are dropped. Otherwise the text is sent as an operatoraccept request carrying
	 * the current user id.
	 */
	private void Accept_Action(String msg) {
		try {
			if (StringUtils.isEmpty(msg)) return;
			//发送应答信息
			ChatRequest dataSend = new ChatRequest();
			dataSend.command = "operatoraccept";
			dataSend.operatorId = global().currentUserId;
			dataSend.content = msg;
			ChatService.getInstance().send(dataSend);
		} catch (Exception ex) {
			ErrorLogger.getInstance().logError(tag + "_Accept_Action", ex);
			Log.e(tag, "_Accept_Action", ex.fillInStackTrace());
		}
	}
	/**
	 * Acts only while the status is OffLine: the notification is hidden and the login screen opens
	 * with request code 1.
	 */
	private void Login_Action() {
		try {
			if (global().settings.status == OperatorStatus.OffLine) {
				global().hideNotification();
				startActivityForResult(new Intent(this, login.class), 1);
			}
		} catch (Exception ex) {
			ErrorLogger.getInstance().logError("Main-Login_Action", ex);
			Log.e(tag, "Login_Action", ex.fillInStackTrace());
		}
	}
	/**
	 * Only sends the request. The header changes later, when the service's "online" event comes
	 * back through MessageCallBack and Main_Hander. An offline operator is sent to login instead.
	 */
	private void OnLine_Action() {
		try {
			if (global().settings.status != OperatorStatus.OffLine) {
				ChatRequest dataSend = new ChatRequest();
				dataSend.command = "online";
				ChatService.getInstance().send(dataSend);
			} else {
				Login_Action();
			}
		} catch (Exception ex) {
			ErrorLogger.getInstance().logError("Main-OnLine_Action", ex);
			Log.e(tag, "OnLine_Action", ex.fillInStackTrace());
		}
	}
	/**
	 * Like the other status actions, this only sends the command; the header and saved status are
	 * updated when the service echoes "busy" back.
	 */
	private void Busy_Action() {
		try {
			ChatRequest dataSend = new ChatRequest();
			dataSend.command = "busy";
			ChatService.getInstance().send(dataSend);
		} catch (Exception ex) {
			ErrorLogger.getInstance().logError("Main-Busy_Action", ex);
			Log.e(tag, "Busy_Action", ex.fillInStackTrace());
		}
	}
	private void Leave_Action() {
		try {
			ChatRequest dataSend = new ChatRequest();
			dataSend.command = "leave";
			ChatService.getInstance().send(dataSend);
		} catch (Exception ex) {
			ErrorLogger.getInstance().logError("Main-Leave_Action", ex);
			Log.e(tag, "Leave_Action", ex.fillInStackTrace());
		}
	}
	private void Hiding_Action() {
		try {
			ChatRequest dataSend = new ChatRequest();
			dataSend.command = "hiding";
			ChatService.getInstance().send(dataSend);
		} catch (Exception ex) {
			ErrorLogger.getInstance().logError("Main-Hiding_Action", ex);
			Log.e(tag, "Hiding_Action", ex.fillInStackTrace());
		}
	}
	/**
	 * Confirming sends logoff with extra "exit", so MessageCallBack later takes its exit branch,
	 * which tears down the view and broadcasts Close. The progress dialog opened here is the one
	 * that branch dismisses. If any step throws, close() is called directly.
	 */
	protected void QuitDialog() {
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(this.getResources().getString(R.string.alert1));
			builder.setTitle(this.getResources().getString(R.string.alert_title1));
			builder.setPositiveButton(this.getResources().getString(R.string.alert_confirm),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							try {
								dialog.dismiss();
								{//通知服务器下线
									ChatRequest dataSend = new ChatRequest();
									dataSend.command = "logoff";
									dataSend.extra = "exit";
									ChatService.getInstance().send(dataSend);
								}
								sendBroadcast(new Intent("BootBroadcast").setAction("com.android.base.BootBroadcast.Close"));
								global().disconnectSynch();

								progressDialog = ProgressDialog.show(Main.this, getText(R.string.Main32), getText(R.string.Main33), true);
							} catch (Exception ex) {
								ErrorLogger.getInstance().logError(tag + "_QuitDialog", ex);
								Log.e(tag, "_QuitDialog", ex.fillInStackTrace());
								close();
							}
						}
					});
			builder.setNegativeButton(this.getResources().getString(R.string.alert_cancel), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			builder.create().show();
		} catch (Exception ex) {
			ErrorLogger.getInstance().logError(tag + "_QuitDialog", ex);
			Log.e(tag, "QuitDialog", ex.fillInStackTrace());
		}
	}
	protected void RepeatDialog() {
		try {
			// The builder uses the context of the page view at index 2, the TabVisit page, so that
			// view must still exist when the dialog is built.
			AlertDialog.Builder builder = new AlertDialog.Builder(ViewList.get(2).getContext());
			builder.setMessage(global().getString(R.string.Main28));
			// Not cancelable, so the re-login button is the only way out.
			builder.setCancelable(false);
			builder.setTitle(global().getString(R.string.Main27));
			//再次登陆
			builder.setPositiveButton(this.getResources().getString(R.string.Main29),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							try {
								// Set before teardown so that a later logoff event in
								// MessageCallBack skips its own teardown.
								global().isLoggedIn = true;
								startActivity(new Intent(Main.this, login.class));
								DestroyMainView(true, true);
								finish();
							} catch (Exception ex) {
								ErrorLogger.getInstance().logError(tag + "_QuitDialog", ex);
								Log.e(tag, "_QuitDialog", ex.fillInStackTrace());
								close();
							}
						}
					});
			builder.create().show();
		} catch (Exception ex) {
			ErrorLogger.getInstance().logError(tag + "_QuitDialog", ex);
			Log.e(tag, "QuitDialog", ex.fillInStackTrace());
		}
	}
	/**
	 * Each status command sets the matching icon and label, then stores the status in the
	 * settings, saves them and refreshes them. The label ids match the chooser items, e.g.
	 * "hiding" uses Main13, the third item. A message with a null obj is ignored.
	 */
	class Main_Hander extends Handler {
		@Override
		public void handleMessage(Message msg) {
			ImageView imgState;
			ChatRequest intend = (ChatRequest) msg.obj;
			if (intend == null) return;
			if (intend.command != null && intend.command.equals("logoff") && !global().isLoggedIn) return;
			if (intend.command != null && intend.command.equals("leave")) {
				imgState = (ImageView) findViewById(R.id.imgState);
				imgState.setImageDrawable(getResources().getDrawable(R.drawable.leave));
				imgState.postInvalidate();
				TextView txt = (TextView) findViewById(R.id.txtUserStatu);
				txt.setText(R.string.Main14);
				txt.postInvalidate();
				global().settings.status = OperatorStatus.Leave;
				global().settings.save();
				global().settings.refresh();
			} else if (intend.command != null && intend.command.equals("online")) {
				imgState = (ImageView) findViewById(R.id.imgState);
				imgState.setImageDrawable(getResources().getDrawable(R.drawable.online));
				imgState.postInvalidate();
				TextView txt = (TextView) findViewById(R.id.txtUserStatu);
				txt.setText(R.string.Main11);
				txt.postInvalidate();
				global().settings.status = OperatorStatus.OnLine;
				global().settings.save();
				global().settings.refresh();
			} else if (intend.command != null && intend.command.equals("busy")) {
				imgState = (ImageView) findViewById(R.id.imgState);
				imgState.setImageDrawable(getResources().getDrawable(R.drawable.busy));
				imgState.postInvalidate();
				TextView txt = (TextView) findViewById(R.id.txtUserStatu);
				txt.setText(R.string.Main12);
				txt.postInvalidate();
				global().settings.status = OperatorStatus.Busy;
				global().settings.save();
				global().settings.refresh();
			} else if (intend.command != null && intend.command.equals("hiding")) {
				imgState = (ImageView) findViewById(R.id.imgState);
				imgState.setImageDrawable(getResources().getDrawable(R.drawable.hide));
				imgState.postInvalidate();
				TextView txt = (TextView) findViewById(R.id.txtUserStatu);
				txt.setText(R.string.Main13);
				txt.postInvalidate();
				global().settings.status = OperatorStatus.Hiding;
				global().settings.save();
				global().settings.refresh();
			}
		}
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if(this.getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE){
			
		}else if(this.getResources().getConfiguration().orientation==Configuration.ORIENTATION_PORTRAIT){

		}
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		try {
			// Only the first back event runs HideProgram and consumes nothing; repeats from a held
			// key go to the default handling.
			if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
				HideProgram(); return false;
			} else if (keyCode == KeyEvent.KEYCODE_HOME && event.getRepeatCount() == 0) {
				HideProgram();
			}
		} catch (Exception ex) {
			ErrorLogger.getInstance().logError(tag + "_onKeyDown", ex);
			Log.e(tag, "onKeyDown", ex.fillInStackTrace());
		}
		return super.onKeyDown(keyCode, event);
	}
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		Log.e("Himi", "ONSAVE");
	}
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		Log.e("Himi", "ONRESTORE");
	}

	/**
	 * Sets the in-memory status to OffLine without saving it. The service is stopped and released
	 * only if it was started. Sync is disconnected and GlobalData cleared. The pager, the page
	 * list and the header views are then dropped, so ViewList is null afterwards.
	 */
	private void DestroyMainView(boolean resetData, boolean resetID) {
		try {
			ErrorLogger.getInstance().log("Main_DestroyMainView");
			global().settings.status = OperatorStatus.OffLine;
			if (ChatService.getInstance() != null
					&& ChatService.getInstance().isStarted) {
				ChatService.getInstance().stop();
				ChatService.getInstance().release();
			}
			global().disconnectSynch();
			global().clearAll();
			if (pager != null) { pager.setAdapter(null); pager.removeAllViews(); pager  = null; }
			if (ViewList != null) {ViewList.clear(); ViewList = null;}
			if (linearLayout!=null)linearLayout.removeAllViews();
		} catch (Exception e) {
			ErrorLogger.getInstance().logError("Main_DestroyMainView", e);
			Log.e(tag, "DestroyMainView", e.fillInStackTrace());
		}
	}
	/**
	 * Broadcasts Close, which MainBroadcastReceiver handles by finishing the activity, then logs
	 * the last active time from GlobalData.
	 */
	public void close() {
		Intent broadcast = new Intent();
		broadcast.setAction("com.Talrovan.DKB.Close");
		sendBroadcast(broadcast);
		ErrorLogger.getInstance().log("\r\n _GetDataByteCount:" + global().lastActiveTime + "\r\n");
	}
}
