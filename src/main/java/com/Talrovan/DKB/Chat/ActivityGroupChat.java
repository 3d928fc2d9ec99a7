/*
 * Shows a group chat screen for the session id passed in the "Sessionid" extra. It records that id
 * as openGroupSessionId in the shared GlobalData, fills the list from that session's stored
 * messages and registers a receiver for chat, quick reply, logoff, sync and close broadcasts.
 * Pressing send, or a quick reply broadcast, builds a ChatMessage, sends a "sendgroupmsg"
 * ChatRequest through ChatService and appends the message to the list. A "DoGROUPCHATMSG"
 * broadcast makes updateChatInfo pull newly stored messages of the open session into the list.
 * onDestroy undoes both the session record and the receiver registration.
 */
package com.Talrovan.DKB.Chat;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityGroup;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Editable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.Talrovan.DKB.R;
import com.BrinoRia.Enum.Act;
import com.BrinoRia.Enum.ChatInfoType;
import com.BrinoRia.ChatMessage;
import com.BrinoRia.GroupMember;
import com.BrinoRia.CategoryInfo;
import com.Utility.lib.ErrorLogger;
import com.Utility.lib.StringUtils;
import com.android.business.GlobalData;
import com.android.business.GroupChatHistory;
import com.android.business.ChatRequest;
import com.android.business.ChatService;

import java.io.File;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 小组聊天界面
 */
public class ActivityGroupChat extends ActivityGroup
{
	/* UI控件 */
	private ListView chat_list;
	private TextView txtUserStatu;

	/**
	 * Created in onCreate only when the intent carried a non-empty session id. The update, send
	 * and logoff paths all call it afterwards.
	 */
	private groupArryAdapter caAdapter; // 消息适配器
	/**
	 * Backing list handed to caAdapter. Every path that shows a message adds to it and then calls
	 * notifyDataSetChanged.
	 */
	List<ChatMessage> contacts = new ArrayList<ChatMessage>();
	private String tag = getClass().getName();
	private LinearLayout chat_prowords_bar;
	private TextView chatPreWords;

	private TextView chatPreWordsTip;
	private MainBroadcastReceiver mReceiver;
	private IntentFilter mIntentFilter;

	/**
	 * The application object is cast to GlobalData, which holds the state shared across screens:
	 * the open session, stored group chats, users and categories.
	 */
	private GlobalData global()
	{
		return (GlobalData) getApplicationContext();
	}

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		try
		{
			// Forces the resources to Simplified Chinese before setContentView, so the layout
			// inflated below loads its strings in that locale.
			Configuration configuration = new Configuration();
			configuration.locale = Locale.SIMPLIFIED_CHINESE;
			getResources().updateConfiguration(configuration, null);

			getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);// 设置屏幕常亮
			setContentView(R.layout.act_chat);

			this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);// 输入法弹出时调整布局

			RelativeLayout topbar = (RelativeLayout) findViewById(R.id.chat_top_bar);
			LinearLayout bottombar = (LinearLayout) findViewById(R.id.chat_bottom_bar);

			chat_prowords_bar = (LinearLayout) findViewById(R.id.chat_Preword_bar);
			chat_prowords_bar.setVisibility(View.GONE);
			chatPreWords = (TextView) findViewById(R.id.chat_PreWord);
			chatPreWordsTip = (TextView) findViewById(R.id.chat_PreWordTip);

			this.txtUserStatu = (TextView) findViewById(R.id.txtUserStatu);

			/* 初始化控件 */
			ImageView img = (ImageView) findViewById(R.id.chat_img_replay);
			img.setVisibility(View.GONE);
			// act_chat's picture and photo buttons are bound to ActivityChat's handlers
			findViewById(R.id.chat_img_picture).setVisibility(View.GONE);
			findViewById(R.id.chat_img_photo).setVisibility(View.GONE);
			chat_list = (ListView) findViewById(R.id.chat_list_contains);

			/* 调整list高度 */
			android.view.ViewGroup.LayoutParams layout = chat_list.getLayoutParams();
			// The list gets the screen height minus the top and bottom bar heights, e.g. 1920 -
			// 120 - 100 = 1700 px. This only gives a sensible value when both bars declare
			// explicit pixel heights in the layout.
			ViewGroup.LayoutParams topbarlayout = topbar.getLayoutParams();
			ViewGroup.LayoutParams bottombarlayout = bottombar.getLayoutParams();

			/* list */
			layout.height = StringUtils.getScreenHeight(this) - topbarlayout.height - bottombarlayout.height;
			chat_list.setLayoutParams(layout); // 使设置好的布局参数应用到控件中

			/* 当前会话信息 */
			Intent intent = getIntent();
			String sessionid = intent.getStringExtra("Sessionid");
			// Sending, the receiver and updateChatInfo read openGroupSessionId back, and onDestroy
			// resets it to "".
			global().openGroupSessionId = sessionid;// 记录当前会话id

			// Without a session id no adapter is set and the list stays empty.
			if (!StringUtils.isNullOrEmpty(sessionid))
			{
				if (global().groupChats.containsKey(sessionid))
				{
					for (ChatMessage cm : global().groupChats.get(sessionid).messages)
					{
						// Messages of unknown info type are dropped. The rest keep their stored
						// order.
						if (cm.infoType != ChatInfoType.unknown)
							contacts.add(cm);
					}
				}

				caAdapter = new groupArryAdapter(this, R.id.chat_list_contains, contacts, global());

				chat_list.setAdapter(caAdapter); // 设置聊天窗口内容
			}

			// When the session id, read as a number, matches a category, that category's name
			// becomes the title text.
			CategoryInfo info = global().findCategory(StringUtils.toInt(sessionid));

			if (info != null)
			{
				this.txtUserStatu.setText(info.name);
			}

			Button btn = (Button) findViewById(R.id.chat_send_btn);
			btn.setOnClickListener(new ChatOnClickListener());
			mIntentFilter = new IntentFilter();
			mIntentFilter.addAction("com.Talrovan.DKB.ActivityChat");// 聊天事件
			mIntentFilter.addAction("com.Talrovan.DKB.ActivityReplay"); // 选中快捷回复中的某项
			mIntentFilter.addAction("com.Talrovan.DKB.Main.logoff");
			// Only these five actions reach the receiver. It is registered here and unregistered
			// in onDestroy.
			mIntentFilter.addAction("com.android.business.SynchDataCallBack");
			mIntentFilter.addAction("com.Talrovan.DKB.Close");

			mReceiver = new MainBroadcastReceiver();
			registerReceiver(mReceiver, mIntentFilter);
		}
		catch (Exception ex)
		{
			Log.e("DKB", String.valueOf(ex));
		}
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		// Records this class as the current activity in GlobalData each time the screen becomes
		// visible.
		global().currentActivityName = getClass().getName();// 记录当前类名
		Log.i(tag, "CurrentActivityName_" + global().currentActivityName);
		Log.i(tag, "onStart");
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		Log.i(tag, "onRestart");
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		Log.i(tag, "onResume");
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		Log.i(tag, "onPause");
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		Log.i(tag, "onStop");
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Clearing openGroupSessionId marks that no group session is open.
		global().openGroupSessionId = "";
		if (this.mReceiver != null)
			unregisterReceiver(mReceiver);
		Log.i(tag, "onDestroy");
	}

	/* 更新聊天界面数据 */
	public void updateChatPanel(String sessionid)
	{
		// Appends this session's messages that are not yet shown. It skips unknown types and any
		// message whose receiverId, split on '|', has no second field or has a second field equal
		// to the current user id. For example, "Ann|7" is added unless currentUserId is "7", and
		// "Ann" alone is skipped. The list then scrolls to the end.
		if (global().groupChats.containsKey(sessionid))
		{
			GroupChatHistory info = global().groupChats.get(sessionid);
			if (!info.messages.isEmpty())
			{
				for (ChatMessage item : info.messages)
				{
					String[] values = null;
					if (item.receiverId != null && !item.receiverId.equals(""))
						values = item.receiverId.split("\\|", -1);

					// contains compares with ChatMessage.equals, so rescanning the whole history
					// does not add items already in the list.
					if (!this.contacts.contains(item) && item.infoType != ChatInfoType.unknown && values != null && values.length > 1 && !values[1].equals(global().currentUserId))
						this.contacts.add(item);
				}
				caAdapter.notifyDataSetChanged();
				// Selecting the position equal to the count scrolls to the last row.
				chat_list.setSelection(caAdapter.getCount()); // 设置显示聊天窗口聊据底部
			}
		}
	}

	/**
	 * Same filtering as updateChatPanel, but for the session held in openGroupSessionId.
	 */
	public void updateChatInfo()
	{
		// Called by the receiver on "DoGROUPCHATMSG". It rescans the full stored history each time
		// and relies on contains to add only new items.
		String sessionId = global().openGroupSessionId;
		if (global().groupChats.containsKey(sessionId))
		{
			GroupChatHistory info = global().groupChats.get(sessionId);
			if (!info.messages.isEmpty())
			{

				for (ChatMessage item : info.messages)
				{
					String[] values = null;
					if (item.receiverId != null && !item.receiverId.equals(""))
						values = item.receiverId.split("\\|", -1);

					if (!this.contacts.contains(item) && item.infoType != ChatInfoType.unknown && values != null && values.length > 1 && !values[1].equals(global().currentUserId))
						this.contacts.add(item);
				}
				caAdapter.notifyDataSetChanged();
				chat_list.setSelection(caAdapter.getCount()); // 设置显示聊天窗口聊据底部
			}
		}
	}

	/* 坐席输入 */
	void SendOperatorInput(String txt, ChatMessage cContacts, GroupMember gMember)
	{
		try
		{
			// Nothing is sent while no group session is open.
			if (!StringUtils.isNullOrEmpty(global().openGroupSessionId))
			{
				if (txt == null)
					txt = "";
				// Rewrites "<iframe" to "<xiframe" so the sent content carries no iframe tag under
				// that name.
				txt = txt.replace("<iframe", "<xiframe");
				ChatRequest request = new ChatRequest();
				request.command = "sendgroupmsg";
				request.files = new Hashtable();
				// SendFiles fills request.files with picture paths and returns the text with those
				// references turned into {%fN%} tags. Both come from this one call, so the tags
				// match the keys.
				request.content = SendFiles(txt, request.files);
				request.sessionId = global().openGroupSessionId;
				request.memberId = gMember.id;// id
				// memberName joins name and operatorId with '|', the same shape the update methods
				// split receiverId on.
				request.memberName = gMember.name + "|" + gMember.operatorId;// name

				ChatService.getInstance().send(request);// 发送消息
			}
		}
		catch (Exception ex)
		{
			ErrorLogger.getInstance().log(tag + "_SendOperatorInput", ex);
		}
	}

	/**
	 * Collects each distinct text between "file:" and the next double quote, e.g.
	 * "///sdcard/a.png". Fills fileIds with keys "f0", "f1", ... mapped to file paths and returns
	 * the text with each picture's reference replaced by its tag. Key numbering follows Hashtable
	 * iteration order, not order of appearance.
	 */
	private String SendFiles(String txt, Hashtable fileIds)
	{
		Hashtable dicFiles = new Hashtable();

		/* 文件替换 */
		ArrayList<String> filelist = new ArrayList<String>();
		Pattern p = Pattern.compile("file:(.+?)\"");// 按指定模式在字符串查找
		Matcher m = p.matcher(txt);
		while (m.find())
		{
			if (!filelist.contains(m.group(1)))
				filelist.add(m.group(1));
		}
		if (filelist.size() > 0)
		{
			for (int i = 0; i < filelist.size(); i++)
			{
				String path = filelist.get(i).toString();
				// Leading slashes are stripped but a single character is kept. For example,
				// "///sdcard/a.png" becomes "sdcard/a.png" and "/" stays "/".
				while (path.startsWith("/") && path.length() > 1)
				{
					path = path.substring(1);
				}
				// URL escapes such as %20 are decoded before the file check.
				File file = new File(URLDecoder.decode(path));
				// Only existing files ending in .jpg, .jpeg, .gif or .png, compared
				// case-sensitively, become attachments.
				if (file.exists() && (file.getName().endsWith(".jpg") || file.getName().endsWith(".jpeg") || file.getName().endsWith(".gif") || file.getName().endsWith(".png")))
				{
					// ChatService reads the file from this path
					dicFiles.put("file:" + filelist.get(i).toString(), file.getPath());
				}
				else
				{
					p = Pattern.compile("file:" + Pattern.quote(filelist.get(i)));
					m = p.matcher(txt);
					txt = m.replaceAll(Matcher.quoteReplacement(path));
				}
			}
		}
		// Each attachment's "file:..." text is replaced everywhere by {%fN%}, and fileIds maps
		// "fN" to its path. For example, two pictures give {%f0%} and {%f1%} with keys f0 and f1.
		if (dicFiles != null && dicFiles.size() > 0)
		{
			int index = 0;
			for (Object key : dicFiles.keySet())
			{
				txt = txt.replace(key.toString(), "{%f" + index + "%}");// 替换成为标签
				fileIds.put("f" + index, dicFiles.get(key.toString()));
				index++;
			}
		}

		return txt;
	}

	/* 点击返回按钮 */
	public void Chat_Back_Handler(View v)
	{
		onBackPressed();
	}

	public void Chat_Detail_handler(View v)
	{

	}

	/* QIUCK REPLAY */
	public void onClick_Replay_handler(View v)
	{
		Intent intent = new Intent(this, ActivityReplay.class);
		startActivity(intent);
	}

	@Override
	protected void onActivityResult(int arg0, int arg1, Intent arg2)
	{
		super.onActivityResult(arg0, arg1, arg2);
	}

	/**
	 * Handles only the actions registered in onCreate. It dispatches on the action first, then on
	 * the "ACT" extra.
	 */
	class MainBroadcastReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context arg0, Intent arg1)
		{
			try
			{
				if (arg1.getAction().equals("com.Talrovan.DKB.Close"))
					((Activity) arg0).finish();
				else if (arg1.getAction().equals("com.Talrovan.DKB.ActivityReplay"))
				{
					// 发送选中的快捷回复
					String txt = arg1.getStringExtra("Data");
					String oid = arg1.getStringExtra("OID");
					// A quick reply is sent only when both the Data and OID extras are present,
					// the open session id parses to a non-zero group id, and the current user is
					// found as a member of that group.
					if (txt != null && oid != null)
					{
						int gid = StringUtils.toInt(global().openGroupSessionId);
						if (gid != 0)
						{
							GroupMember mItem = global().findItemByIds(gid, StringUtils.toInt(global().currentUserId));
							if (mItem != null)
							{
								ChatMessage cMessage = new ChatMessage();
								cMessage.infoType = ChatInfoType.operatormsg;
								cMessage.content = txt;
								cMessage.remark = "";
								cMessage.sessionId = global().visitorId;
								cMessage.receiverId = global().currentUserId;
								cMessage.senderName = global().statusMap.get(global().currentUserId).name;
								cMessage.act = Act.osend;
								SendOperatorInput(txt, cMessage, mItem);

								contacts.add(cMessage);
								caAdapter.notifyDataSetChanged(); // 添加信息
								chat_list.setSelection(caAdapter.getCount()); // 设置显示聊天窗口聊据底部
							}
						}
					}
				}
				/* 接受远程命令 */
				else
				{
					// Broadcasts without an ACT extra are ignored here.
					if (arg1.getStringExtra("ACT") != null)
					{
						String KEY = arg1.getStringExtra("ACT");

						// DoGROUPCHATMSG refreshes the open session whatever its sessionid extra
						// says. Every other ACT value must name the open session or is dropped.
						if (KEY.equals("DoGROUPCHATMSG"))
						{
							updateChatInfo();
						}
						else
						{
							String sessionid = arg1.getStringExtra("sessionid");
							String _currentid = global().openGroupSessionId;
							if (!_currentid.equals(sessionid))
							{
								Log.d(tag, "MainBroadcastReceiver_CurrentChatSessionID!=" + sessionid);
								return;
							}

							// logoff for the open session clears caAdapter.
							if (KEY.equals("logoff"))
								caAdapter.clear();
						}
					}
				}
			}
			catch (Exception ex)
			{
				ErrorLogger.getInstance().log(tag + "_onReceive", ex);
			}
		}

		private void HideVisitorEntering()
		{
			if (chatPreWordsTip.getVisibility() != View.GONE)
				chatPreWordsTip.setVisibility(View.GONE);
		}

		private void ClearVisitorEntering()
		{
			if (!chatPreWords.getText().equals(""))
				chatPreWords.setText("");
		}

		private void ShowVisitorEntering(String txt)
		{
			// The tip and the bar are made visible before any text is shown. The checks skip
			// redundant visibility calls.
			if (chatPreWordsTip.getVisibility() != View.VISIBLE)
				chatPreWordsTip.setVisibility(View.VISIBLE);

			if (chat_prowords_bar.getVisibility() != View.VISIBLE)
				chat_prowords_bar.setVisibility(View.VISIBLE);

			// The literal text "null" counts as no input and leaves the previous text in place.
			if (!txt.equals("null"))
				chatPreWords.setText(txt); // 客户输入
		}
	}

	class ChatOnClickListener implements View.OnClickListener // 发送按钮
	{
		@Override
		public void onClick(View v)
		{
			try
			{
				EditText ip = (EditText) findViewById(R.id.chat_input);
				Editable etb = ip.getText();
				// The box is cleared at once, before the group and membership checks below.
				ip.setText("");

				// Sending needs the open session id to parse to a non-zero group id and the
				// current user to be found in that group.
				int gid = StringUtils.toInt(global().openGroupSessionId);
				if (gid != 0)
				{
					GroupMember mItem = global().findItemByIds(gid, StringUtils.toInt(global().currentUserId));
					if (mItem != null)
					{
						ChatMessage cMessage = new ChatMessage();
						cMessage.infoType = ChatInfoType.operatormsg;
						cMessage.id = "";// 空值，没有服务器端的id号
						cMessage.content = etb.toString();
						cMessage.remark = "";
						cMessage.sessionId = "";// 消息会话id
						// The second field of receiverId is the member's operatorId, matching the
						// name|operatorId shape the update methods split.
						cMessage.receiverId = mItem.name + "|" + mItem.operatorId;// 接收者
						cMessage.senderName = global().statusMap.get(global().currentUserId).name; // 发送者
						cMessage.act = Act.osend;
						SendOperatorInput(etb.toString(), cMessage, mItem);
						contacts.add(cMessage);
						caAdapter.notifyDataSetChanged();
						chat_list.setSelection(caAdapter.getCount()); // 设置显示聊天窗口聊据底部
					}
				}

			}
			catch (Exception ex)
			{
				ErrorLogger.getInstance().log(tag + "ChatOnClickListener", ex);
			}
		}
	}
}
