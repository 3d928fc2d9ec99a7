/*
 * An activity screen that shows one chat session's messages, kept in the application-wide
 * GlobalData, and sends the operator's text and images through ChatService. onCreate reads the
 * "Sessionid" extra, stores it as global().openChatSessionId and copies that session's displayable
 * messages into contacts, which backs the list adapter. It also registers a receiver whose
 * broadcasts append new messages or drive the visitor-typing preview, and onDestroy clears the id
 * and unregisters the receiver. Outgoing messages are built as ChatMessage objects, sent via
 * SendOperatorInput for global().visitorId's current session, and appended to contacts at once. A
 * TextWatcher resizes the input bar and the list as the text grows or shrinks.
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
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.Talrovan.DKB.R;
import com.BrinoRia.Enum.Act;
import com.BrinoRia.Enum.ChatInfoType;
import com.BrinoRia.Enum.SessionType;
import com.BrinoRia.ChatMessage;
import com.BrinoRia.SessionInfo;
import com.Utility.lib.FileUtil;
import com.Utility.lib.StringUtils;
import com.Utility.lib.DateUtil;
import com.Utility.lib.ImageUtil;
import com.Utility.lib.ErrorLogger;
import com.android.business.GlobalData;
import com.android.business.ChatSession;
import com.android.business.ChatRequest;
import com.android.business.ChatService;
import com.android.business.Constants;
import com.android.business.PermissionChecker;
import com.android.business.VisitorSession;

import java.io.File;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ActivityChat extends ActivityGroup {
	Context _context;

	private IntentFilter mIntentFilter;
	private MainBroadcastReceiver mReceiver;

	private TextView chatPreWords;
	private TextView chatPreWordsTip;
	private ListView chat_list;
	private chatArrayAdapter caAdapter;
	
	protected EditText txtChatInput;
	
	protected Editable txt;
	private TextView txtUserStatu;	
	private LinearLayout chat_prowords_bar;

	/**
	 * Rows appear on screen by being added here and then calling caAdapter.notifyDataSetChanged;
	 * onCreate, both update methods, the send button and onActivityResult all append to this one
	 * list.
	 */
	List<ChatMessage> contacts = new ArrayList<ChatMessage>();

	private String tag = this.getClass().getName();

	private GlobalData global() {
		return ((GlobalData) getApplicationContext());
	}
	
	
	protected ViewGroup.LayoutParams param_ctb;//chat top bar 的高度Layout
	protected int chat_list_height;//chatlist 的高度
	protected int ScreenHeight;//手机屏幕高度
	protected LinearLayout layout_chat_input_bar;//输入框背景的linearlayout
	protected LinearLayout layout_chat_bottom_bar;//底部背景的linearlayout
	
	//attachment
	protected Hashtable<String, String> files = null;//attachement's file Name to be sent with real files
	
	
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			
			// The locale is forced before setContentView so that the layout and strings inflated
			// afterwards use it.
			Configuration config = new Configuration();
			config.locale = Locale.SIMPLIFIED_CHINESE;
			this.getResources().updateConfiguration(config,null);
			
			// Keep the screen on
			this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
					WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

			// Must run before every findViewById call below, which would otherwise return null.
			setContentView(R.layout.act_chat);

			// ADJUST_RESIZE shrinks the window when the soft keyboard opens instead of letting the
			// keyboard cover the input bar.
			this.getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

			RelativeLayout layout = (RelativeLayout) findViewById(R.id.chat_top_bar);
			layout_chat_input_bar = (LinearLayout) findViewById(R.id.chat_input_bar);
			layout_chat_bottom_bar = (LinearLayout) findViewById(R.id.chat_bottom_bar);
			
			chat_prowords_bar = (LinearLayout) findViewById(R.id.chat_Preword_bar);
			// Hidden until ShowVisitorEntering reports that the visitor is typing.
			chat_prowords_bar.setVisibility(View.GONE);
			chatPreWords = (TextView)findViewById(R.id.chat_PreWord);
			chatPreWordsTip = (TextView)findViewById(R.id.chat_PreWordTip);					
			txtUserStatu = (TextView) findViewById(R.id.txtUserStatu);

			// Setup the ListView
			chat_list = (ListView) findViewById(R.id.chat_list_contains);
			// The list's height is set by hand to the screen height minus the top-bar and
			// bottom-bar heights.
			ViewGroup.LayoutParams  layoutParams = chat_list.getLayoutParams();//chatlist的layoutparams
			
            //TOP Bar HEIGHT
            param_ctb = layout.getLayoutParams();
            
            //BOTTOM Bar HEIGHT
            ViewGroup.LayoutParams cbb = layout_chat_bottom_bar.getLayoutParams();
            
            //屏幕高度
            ScreenHeight = chat_list_height = StringUtils.getScreenHeight(this);
            
            //chat list view height
            chat_list_height = chat_list_height - param_ctb.height - cbb.height;
            layoutParams.height = chat_list_height;
            //chat main panel
            chat_list.setLayoutParams(layoutParams);
			
			
			Intent intent = getIntent();
			String sessionid = intent.getStringExtra("Sessionid");
			// When viewing chat history, the whole bottom bar (input and send) is hidden, leaving
			// the screen read-only.
			if(intent.hasExtra("Record"))//查看聊天记录
			{
				layout_chat_bottom_bar.setVisibility(View.GONE);
			}
			// Set even when the id is empty; the receiver compares incoming session ids against
			// this value.
			global().openChatSessionId = sessionid;
			// Without a session id no adapter is created and the list stays empty.
			if (!StringUtils.isEmpty(sessionid)) {
				if (global().chatRooms.containsKey(sessionid)) {
					ChatSession cs = global().chatRooms.get(sessionid);//根据sessionid获取session里的chatsession关联的chatmessage
					for (ChatMessage tempm : cs.messages) {
						// Messages of unknown type are never shown, here or in the later updates.
						if(tempm.infoType != ChatInfoType.unknown)
						{
							contacts.add(tempm);
						}
					}
				}
				
				// caAdapter is created only here, also before the session's first message
				// arrived; updateChatPanel fills it then.
				caAdapter = new chatArrayAdapter(this, R.id.chat_list_contains, contacts, global());
				chat_list.setAdapter(caAdapter);
			}
			
			if (!StringUtils.isEmpty(sessionid)) {
				// Looks for the visitor whose last session is the one being opened, to put that
				// visitor's name in the title.
				if(global().privateChats!=null&&!global().privateChats.isEmpty())
				{
					Iterator<String> it = global().privateChats.keySet().iterator();
					while(it.hasNext())
					{
						String key = it.next();
						VisitorSession vs = global().privateChats.get(key);
						if(vs!=null&&vs.lastSessionInfo!=null&&vs.lastSessionInfo.sessionId.equals(sessionid))
						{
							String visitorname;
							// Insider chats show the stored name as is; other sessions go through
							// StringUtils.getDisplayName with the visitor id.
							if(vs.lastSessionInfo.sessionType==SessionType.InsiderChat)
							{
								visitorname = vs.lastSessionInfo.visitorName;
							}
							else
							{
								visitorname = StringUtils.getDisplayName(vs.lastSessionInfo.visitorName,vs.lastSessionInfo.visitorId,global());
							}
							// Long names are cut to ten characters plus "...": "abcdefghijklm" (13
							// characters) becomes "abcdefghij...".
							if(visitorname.length()>10){
								visitorname=visitorname.substring(0, 10)+"...";
							}
							txtUserStatu.setText(visitorname);
							// Only the first matching visitor is used.
							break;
						}
					}
				}
			}
			
			Button sendButton = (Button) findViewById(R.id.chat_send_btn);
			sendButton.setOnClickListener(new ChatOnClickListener());

			// Any one of these actions reaches MainBroadcastReceiver; which branch runs depends on
			// the action and the "ACT" extra.
			mIntentFilter = new IntentFilter();
			mIntentFilter.addAction("com.Talrovan.DKB.ActivityChat");
			mIntentFilter.addAction("com.Talrovan.DKB.ActivityReplay");
			mIntentFilter.addAction("com.Talrovan.DKB.Main.logoff");
			mIntentFilter.addAction("com.android.business.SynchDataCallBack");
			mIntentFilter.addAction("com.Talrovan.DKB.Close");
			
			mReceiver = new MainBroadcastReceiver();
			// From API 33 the export flag can be passed; RECEIVER_NOT_EXPORTED limits delivery to
			// broadcasts from this app.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				registerReceiver(mReceiver, mIntentFilter, Context.RECEIVER_NOT_EXPORTED);
			} else {
				registerReceiver(mReceiver, mIntentFilter);
			}
			txtChatInput = (EditText)findViewById(R.id.chat_input);
			txtChatInput.addTextChangedListener(new EditChangedListener());
            
			// Cached Editable; afterTextChanged refreshes it on every edit.
			txt = txtChatInput.getText();
		} catch (Exception err) {
			// Any failure above is only logged, so the screen may appear partly set up.
			Log.e("DKB", String.valueOf(err));
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Recorded in GlobalData on every start so shared code can tell which screen is in front.
		global().currentActivityName = this.getClass().getName();
		Log.i(tag, "CurrentActivityName_" + global().currentActivityName);
		Log.i(tag, "onStart");
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		Log.i(tag, "onRestart");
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
		// Cleared so the shared state no longer names this session as the open chat.
		global().openChatSessionId = "";
		if (mReceiver != null) {
			unregisterReceiver(mReceiver);
		}
		Log.i(tag, "onDestroy");
	}

	/**
	 * Appends messages of the given session that contacts does not hold yet; contains relies on
	 * ChatMessage equality, so repeated calls add nothing twice.
	 */
	public void updateChatPanel(String sessionId) {
		if (global().chatRooms.containsKey(sessionId)) {
			ChatSession cs = global().chatRooms.get(sessionId);
			if (!cs.messages.isEmpty()) {
				for (ChatMessage tempm : cs.messages) {
					// Only messages not already in contacts are appended, so calling this
					// repeatedly adds nothing twice. As in onCreate, unknown types are never shown.
					if (!contacts.contains(tempm) && tempm.infoType != ChatInfoType.unknown) {
						if(!tempm.infoType.equals(ChatInfoType.operatormsg)){
							contacts.add(tempm);							
						}else{
							// An operator message is shown only when it is addressed to this user
							// and sent by someone else: with currentUserId "7", a receiverId of
							// "#3#7#" contains "#7#" and passes.
							if (tempm.receiverId.indexOf("#"+global().currentUserId+"#") > -1&&!tempm.senderId.equals(global().currentUserId)) {
								contacts.add(tempm);
							}
						}						
					}
				}
				caAdapter.notifyDataSetChanged();
				// Scrolls the list toward the newest row after every update, even when nothing was
				// added.
				chat_list.setSelection(caAdapter.getCount());
			}
		}
	}
	
	/**
	 * Unlike updateChatPanel, works on whichever session is open and applies no type rule: every
	 * new displayable message not sent by the current user is added.
	 */
	public void updateChatInfo() {
		String sessionId = global().openChatSessionId;
		if (global().chatRooms.containsKey(sessionId)) {
			ChatSession cs = global().chatRooms.get(sessionId);
			if (!cs.messages.isEmpty()) {
				for (ChatMessage tempm : cs.messages) {
					if (!contacts.contains(tempm) && tempm.infoType != ChatInfoType.unknown) {
						if(!tempm.senderId.equals(global().currentUserId))//仅显示其他坐席的内部聊天
						{
							contacts.add(tempm);
						}						
					} 
				}
				caAdapter.notifyDataSetChanged();
				chat_list.setSelection(caAdapter.getCount());
			}
		}
	}
	
	/**
	 * Sends nothing, silently, unless global().visitorId is set; the request goes to that
	 * visitor's last session, which must exist in privateChats.
	 */
	void SendOperatorInput(String input, ChatMessage cm) {
		try {
			if (!StringUtils.isEmpty(global().visitorId)) {
				if(input==null){
					input="";
				}
				
				// Every occurrence is rewritten, so the outgoing content carries no literal
				// "<iframe" tag.
				input = input.replace("<iframe","<xiframe");	
				
				VisitorSession vss = global().privateChats.get(global().visitorId);
				SessionInfo si = vss.lastSessionInfo;
				
				ChatRequest cr = new ChatRequest();
				//如果是访客聊天，则发送常规的operatorsendmsg 
				if (si.sessionType == SessionType.Default) {
					cr.command = "operatorsendmsg";
				} 
				//否则发送内部聊天
				else {
					cr.command = "operatorsendinsidermsg";
				}
				
				// files holds whatever onActivityResult stored last and is null until the first
				// activity result arrives.
				cr.files = files;
				
				cr.sessionId = si.sessionId;
				cr.content = input;
				
				// The local message gets the same session id as the request so it belongs to the
				// session it was sent to.
				cm.sessionId = si.sessionId;
				ChatService.getInstance().send(cr);
			}
		} catch (Exception err) {
			ErrorLogger.getInstance().log(tag + "_SendOperatorInput", err);
		}
	}

	private Hashtable SendFiles(String input) {
		int i = 0;
		Hashtable files = new Hashtable();
		Hashtable resultFiles = new Hashtable();
		ArrayList filePaths = new ArrayList();
		Pattern p_pattern = Pattern.compile("(.+?)\"");
		Matcher urlMatcher = p_pattern.matcher(input);
		while (urlMatcher.find()) {
			if (!filePaths.contains(urlMatcher.group(1))) {
				filePaths.add(urlMatcher.group(1));
			}
		}
		if (filePaths.size() > 0) {
			for (i = 0; i < filePaths.size(); i++) {
				String currentFilePath = filePaths.get(i).toString();
                while (currentFilePath.startsWith("/") && currentFilePath.length() > 1) {
                    currentFilePath = currentFilePath.substring(1);
                }

				File innerFile = new File(URLDecoder.decode(currentFilePath));
				if (innerFile.exists() && innerFile.getName().endsWith(".jpg")
						|| innerFile.getName().endsWith(".jpeg")
						|| innerFile.getName().endsWith(".gif")
						|| innerFile.getName().endsWith(".png")) {
					files.put(filePaths.get(i).toString(), innerFile.getName());
				} else {
					Matcher urlBackSlash = Pattern.compile("/*").matcher(
							input);
					input = urlBackSlash.replaceAll(currentFilePath);
				}
			}
		}
		if (files != null && files.size() > 0) {
			Iterator iter = files.keySet().iterator();
			int tempi = 0;
			while (iter.hasNext()) {
				Object okey = iter.next();
				input = input.replace(okey.toString(), "{%f" + tempi + "%}");
				resultFiles.put("f" + tempi, files.get(okey.toString()));
				tempi++;
			}
		}
		return resultFiles;
	}

	// --------------------onClick Event

	public void Chat_Back_Handler(View v) {
		// The back control in the layout simply does what the system back key does.
		this.onBackPressed();
	}

	public void Chat_Detail_handler(View v) {

	}

	class ChatOnClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			try {
				// The operator can only send to the visitor currently selected in GlobalData; with
				// none, an error toast is shown.
				VisitorSession vs = global().privateChats.get(global().visitorId);
				if (vs == null) {
					Toast.makeText(ActivityChat.this, R.string.alert_err,
							Toast.LENGTH_LONG).show();
					return;
				}
				
				// A user whose role has permission Constants.k30 but whose id is not among the
				// session's "#id#" operator ids is refused with String85 and nothing is sent.
				if(PermissionChecker.hasPermission(global().findMemberById(StringUtils.toInt(global().statusMap.get(global().currentUserId).roleId)).getPermissions(), Constants.k30)
						&&vs.lastSessionInfo.operatorIds.indexOf("#"+global().currentUserId+"#")==-1)
				{
					Toast.makeText(ActivityChat.this, R.string.String85,
							Toast.LENGTH_LONG).show();
					return;
				}
				
				Editable iptchat = txtChatInput.getText();
				txtChatInput.setText("");
				ChatMessage chatMessage = new ChatMessage();
				
				chatMessage.infoType = ChatInfoType.operatormsg;
				chatMessage.content = iptchat.toString();
				chatMessage.replyId = "";
				chatMessage.receiverId = global().visitorId;
				chatMessage.senderId = global().currentUserId;
				// The current user must have an entry in statusMap; its name is shown as the
				// sender.
				chatMessage.senderName = global().statusMap.get(global().currentUserId).name;
				chatMessage.act = Act.osend;
				SendOperatorInput(iptchat.toString(), chatMessage);

				// Added locally right after sending, whatever the outcome of the send.
				contacts.add(chatMessage);
				caAdapter.notifyDataSetChanged();
				chat_list.setSelection(caAdapter.getCount());
			} catch (Exception err) {
				ErrorLogger.getInstance().log(tag + "ChatOnClickListener", err);
			}
		}
	}

	class MainBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				// Close finishes the screen; every other action is handled below by the extras it
				// carries.
				if (intent.getAction().equals("com.Talrovan.DKB.Close")) {
					((Activity) context).finish();
				} else if (intent.getAction().equals(
						"com.Talrovan.DKB.ActivityReplay")) {
					// Text delivered by this broadcast is appended after whatever is already
					// typed, and only when both "Data" and "OID" are present.
					if (intent.getStringExtra("Data") != null
							&& intent.getStringExtra("OID") != null) {
						String ipt = txtChatInput.getText()
								+ intent.getStringExtra("Data");
						txtChatInput.setText(ipt);
					}
				} else if (intent.getStringExtra("ACT") != null) {
					String Act = intent.getStringExtra("ACT");
					// This action skips the session check below and refreshes the open session's
					// insider chat.
					if(Act.equals("DoUPDATECHATINFO"))
					{
						updateChatInfo();//获取内部聊天记录
					}
					else
					{
						String sid = intent.getStringExtra("sessionid");
						// Every other ACT is ignored unless its sessionid is the session open on
						// this screen.
						if (!global().openChatSessionId.equals(sid)) {
							Log.d(tag,
									"MainBroadcastReceiver_CurrentChatSessionID!="
											+ sid);
							return;
						}
						if (Act.equals("logoff")) {
							// On log-off the adapter is emptied.
							caAdapter.clear();
						} else if (Act.equals("DoVISITORMSG")) {//访客消息
							// A new visitor message clears the typing preview, since the typed
							// text has now arrived as a real message.
							updateChatPanel(sid);
							ClearVisitorEntering();
						} else if (Act.equals("DoVISITEROFFLINE")) {
							updateChatPanel(sid);
						}else if(Act.equals("DoVISITEREENTERTEXT")){//访客说话中
							String infotext = intent.getStringExtra("infotext");
							ShowVisitorEntering(infotext);
							
						}else if(Act.equals("DoVISITERESTOPENTER")){//访客停止说话
							HideVisitorEntering();
						}else if(Act.equals("DoOPERATORINNERMSG")){//客服内部消息
							updateChatPanel(sid);
							ClearVisitorEntering();
						}
					}
				}
			} catch (Exception err) {
				ErrorLogger.getInstance().log(tag + "_onReceive", err);
			}
		}
		
		/**
		 * Only the tip is hidden; the preview bar and its last text stay visible.
		 */
		private void HideVisitorEntering() {
			if(chatPreWordsTip.getVisibility()!=View.GONE){
				chatPreWordsTip.setVisibility(View.GONE);	
			}								
		}
		private void ClearVisitorEntering() {
			if(!chatPreWords.getText().equals("")){
				chatPreWords.setText("");
			}						
		}

		private void ShowVisitorEntering(String infotext) {
			if(chatPreWordsTip.getVisibility()!=View.VISIBLE){
				chatPreWordsTip.setVisibility(View.VISIBLE);	
			}								
			if(chat_prowords_bar.getVisibility()!=View.VISIBLE){
				chat_prowords_bar.setVisibility(View.VISIBLE);	
			}	
			
			// The literal text "null" leaves the previous preview text in place.
			if(!infotext.equals("null")){
				chatPreWords.setText(infotext);
			}			
		}
	}
	
	// Grows the input bar when the text gets long and shrinks it back when it gets short
    class EditChangedListener implements TextWatcher{  
        
        private CharSequence temp;//监听前的文本   
        private int editStart;//光标开始位置   
        private int editEnd;//光标结束位置   
        /**
         * The text length past which the input area grows; at exactly 15 characters neither branch
         * below runs.
         */
        private final int charMaxNum = 15 ;//最大字符数   
   
        @Override   
        public void beforeTextChanged(CharSequence s, int start, int count,   
                int after) { 
        	temp = s;   
        	//view的高度   
            try {
				// The first height seen while the input is still unchanged becomes the baseline; a
				// 0 height (not yet laid out) is retried on the next edit.
				if(inptheightStart==0)
				{
					inptheightStart = txtChatInput.getHeight();	
				}
			} catch (Exception e) {	
				Log.i(tag,String.valueOf(e));
			}			
        }   
        @Override   
        public void onTextChanged(CharSequence s, int start, int before, int count) {   
        	temp = s;
       }   
        @Override   
        public void afterTextChanged(Editable s) {   
        	//计算文本长度 
        	try {
				txt = txtChatInput.getText();
				inptheight = txtChatInput.getHeight();
				// Grows the bars only while the input still has its baseline height: typing the
				// 16th character adds 70 pixels to both bars and shrinks the list to match.
				if (txt.length() > charMaxNum && inptheightStart==inptheight) {//到达限制的最大字符数，动态改变input view
					ViewGroup.LayoutParams  cbb = layout_chat_bottom_bar.getLayoutParams();
		            cbb.height = layout_chat_bottom_bar.getHeight()+70;
					layout_chat_bottom_bar.setLayoutParams(cbb);
					
					ViewGroup.LayoutParams  cib = layout_chat_input_bar.getLayoutParams();
					cib.height = layout_chat_input_bar.getHeight()+70;
					layout_chat_input_bar.setLayoutParams(cib);
					
		            //chat list height 
		            ViewGroup.LayoutParams  layoutParams = chat_list.getLayoutParams();
		            // The list height is recomputed from the screen height minus the top bar and
		            // the new input-bar height.
		            chat_list_height = ScreenHeight - param_ctb.height - cib.height;
		            layoutParams.height = chat_list_height;
		            //chat main panel
		            chat_list.setLayoutParams(layoutParams);
		            
				}else if(txt.length()<charMaxNum&&inptheight>inptheightStart){
					
					ViewGroup.LayoutParams  cbb = layout_chat_bottom_bar.getLayoutParams();
		            cbb.height = layout_chat_bottom_bar.getHeight()-70;
					layout_chat_bottom_bar.setLayoutParams(cbb);
					
					ViewGroup.LayoutParams  cib = layout_chat_input_bar.getLayoutParams();
					cib.height = layout_chat_input_bar.getHeight()-70;
					layout_chat_input_bar.setLayoutParams(cib);
					
		            //chat list height 
		            ViewGroup.LayoutParams  layoutParams = chat_list.getLayoutParams();
		            chat_list_height = ScreenHeight - param_ctb.height - cib.height;
		            layoutParams.height = chat_list_height;
		            //chat main panel
		            chat_list.setLayoutParams(layoutParams);
				}
			} catch (Exception e) {
				
			}
        }   
    } 
	
	protected int inptheight = 0; // 文本框的高度
	/**
	 * 0 means the input's baseline height has not been measured yet.
	 */
	protected int inptheightStart = 0; // 文本框的高度

	/**
	 * These codes tell onActivityResult which picker produced the result.
	 */
	private final int REQUEST_CODE_PICK_IMAGE = 1001;
	private final int REQUEST_CODE_CAPTURE_CAMEIA = 1002;
	private final int REQUEST_CODE_CHAT_REPLAY = 1003;
	
	public void onClick_Replay_handler(View v)
	{
		Intent replay = new Intent(this, ActivityReplay.class);
		startActivity(replay);
	}
	
	public void onClinck_Picture_handler(View v) {
		// Lets the user choose any image; the chosen item comes back in onActivityResult under
		// REQUEST_CODE_PICK_IMAGE.
		Intent intent = new Intent(Intent.ACTION_PICK, null);
		intent.setType("image/*");
		startActivityForResult(intent, REQUEST_CODE_PICK_IMAGE);
	}

	public void onClinck_Photo_handler(View v) {
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			// No output URI is passed, so the camera returns its picture as a Bitmap in the
			// result's "data" extra.
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			startActivityForResult(intent, REQUEST_CODE_CAPTURE_CAMEIA);

		} else {
			Toast.makeText(getApplicationContext(), R.string.alert_SDcard,
					Toast.LENGTH_LONG).show();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A new table is made on every result, replacing the attachment that the next
		// SendOperatorInput call will send.
		files = new Hashtable<String, String>();
		String dataFilePath="";
		if (data != null) {

			if (requestCode == REQUEST_CODE_PICK_IMAGE) {
				Uri photoUri = data.getData();
				// The chosen image's path is stored under the key "f0".
				dataFilePath = ImageUtil.getPath(this, photoUri);
				files.put("f0", dataFilePath);
			}
			else if (requestCode == REQUEST_CODE_CAPTURE_CAMEIA) {
				 try {  
					 // Only a result with no data URI is handled; then the Bitmap is saved under
					 // storagePath plus folderName, whose folders are created first when missing.
					 if (data.getData() == null) {    
						 Bundle bundle = data.getExtras();    
						 if (bundle == null) {       
							 Toast.makeText(getApplicationContext(), R.string.Main1, Toast.LENGTH_LONG).show();      
							 return;     
						 }     
						 Bitmap photo = (Bitmap)bundle.get("data");//get bitmap     
						 dataFilePath = global().settings.storagePath; 
						 if (FileUtil.exists(dataFilePath)==false){
							 FileUtil.createDirectory(dataFilePath);
						 } 
						 dataFilePath = dataFilePath+global().settings.folderName+"/"; 
						 if (FileUtil.exists(dataFilePath)==false){
							 FileUtil.createDirectory(dataFilePath);
						 }
						 // The file name is the current time as 14 digits in yyyyMMddHHmmss
						 // format, plus ".jpg".
						 dataFilePath = dataFilePath+DateUtil.format("yyyyMMddHHmmss",DateUtil.calendar.getTime())+".jpg";
						 ImageUtil.saveBitmap(photo, dataFilePath);		            
						 files.put("f0", dataFilePath);
					 }
				 }catch(Exception e) {      
					 ErrorLogger.getInstance().log(tag+"onActivityResult",e);
				 }
	         }
			try {
				// An empty path (no usable result) sends nothing.
				if(!dataFilePath.isEmpty()){
					String input="<img src=\""+dataFilePath+"\" border=\"0\">";
					ChatMessage chatMessage = new ChatMessage();					
					chatMessage.infoType = ChatInfoType.operatormsg;
					
					chatMessage.content = input;
					chatMessage.filePath = dataFilePath;
					chatMessage.replyId = "";
					chatMessage.receiverId = global().visitorId;
					chatMessage.senderId = global().currentUserId;
					chatMessage.senderName = global().statusMap.get(global().currentUserId).name;
					chatMessage.act = Act.osend;
					
					// The local message shows the real path, while the sent text refers to the
					// file by the placeholder {%f0%}, matching the key "f0" under which the path
					// was put into files.
					SendOperatorInput("<img src=\"{%f0%}\" border=\"0\">", chatMessage);
					contacts.add(chatMessage);
					caAdapter.notifyDataSetChanged();
					chat_list.setSelection(caAdapter.getCount());
				}
			} catch (Exception err) {
				ErrorLogger.getInstance().log(tag + "ChatOnClickListener", err);
			}
		}
	}
}
