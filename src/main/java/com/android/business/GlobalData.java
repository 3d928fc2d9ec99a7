/*
 * Holds app-wide state for one process: login and session identifiers, chat messages grouped by
 * session or visitor, operator statuses, and a DataStore of group members and categories that many
 * screens read and change directly. onCreate allocates every collection, and clearAll empties them
 * later without nulling them, so callers may assume they exist. Incoming messages go through
 * addChatInfoItem, addGroupChatInfoItem, addSessionMessage and addSessionInfo, and formatChatInfo
 * turns a message into an HTML fragment. initGlobal must run before the sound methods, because the
 * SoundPool is only created there. All notifications share id 0, so each new one replaces the
 * last, and hideNotification clears any of them.
 */
package com.android.business;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.Log;

import com.Talrovan.DKB.R;
import com.BrinoRia.Enum.Act;
import com.BrinoRia.Enum.ChatInfoType;
import com.BrinoRia.CategoryInfo;
import com.BrinoRia.ChatGroup;
import com.BrinoRia.ChatMessage;
import com.BrinoRia.DataStore;
import com.BrinoRia.Department;
import com.BrinoRia.GroupMember;
import com.BrinoRia.NotifyItem;
import com.BrinoRia.Operator;
import com.BrinoRia.PeerInfo;
import com.BrinoRia.ReplyCategory;
import com.BrinoRia.SessionInfo;
import com.BrinoRia.SessionMessage;
import com.BrinoRia.service.SynchService;
import com.Utility.lib.DateUtil;
import com.Utility.lib.ErrorLogger;
import com.Utility.lib.StringUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

/**
 * A single instance lives for the whole process and acts as shared storage, so fields are public
 * and are changed in place by other classes.
 */
public class GlobalData extends Application {
	public long lastActiveTime = 0;  
	public boolean isForeground = true;
	public Context appContext = null;
	
	//当前界面类名。
	public String currentActivityName = "";
	
	public String appKey = "YOUR_APP_ID";

	
	public int notificationLevel=9;
	//后台
	public boolean isPaused = false;
	
	/**
	 * Matched against receiver lists as the token "#id#" in addChatInfoItem, so it must not itself
	 * contain '#'.
	 */
	public String currentUserId = "";
	/**
	 * Replaced with a fresh random UUID by refreshSessionId, which also copies it into
	 * settings.sessionId.
	 */
	public String sessionUuid = "";
	//当前连接地址
	public String serverUrl = "";
	//设备标识
	public String deviceToken = "";

	public boolean isLoggedIn = false;
	public String openChatSessionId = "";
	public String openGroupSessionId = "";
	
	//当前查看会员。
	public String visitorId="";
	public String visitorName="";
	
	//群组消息。
	public HashMap<String, GroupChatHistory> groupChats=null;
	
	//私聊消息。
	public HashMap<String, VisitorSession> privateChats = null;
	//客服状态
	public HashMap<String, Operator> statusMap = null;
	//群组聊天记录
	public HashMap<String, ChatSession> chatRooms =null;
	//群组
	public List<ChatGroup> chatItems = null;
	
	/**
	 * Lists keyed by string; only emptied here, by clearAll.
	 */
	public HashMap<String,List<ReplyCategory>> messageMap=null;
	
	public HashMap<String, List<NotifyItem>> notifyMap=null;
	
	//同步数据
	public DataStore dataStore = null;
	//成员列表
	public List<Department> members = null;
	
	//当前查看会请求处理。
	public PeerInfo currentPeer = null;
	// 黑名单ID
	public List<String> blockedList = null;
	
	//待接会话id
	public List<String> pendingList=null;
	
	
	/**
	 * Stays null until setSynchService is called; bindSynchService uses it to choose between a
	 * first bind and a restart.
	 */
	private SynchService synchService; 
	/**
	 * Kept after bindSynchService so that unbindSynchService passes the same connection object
	 * back to unbindService.
	 */
	private SynchConnection synchConnection;
	
	private String logTag = "GlobalData";
	public AppSettings settings;
    
	public SynchService getSynchService()
	{
		return synchService;		
	}
	public void setSynchService(SynchService service)
	{
		this.synchService=service;		
	}
	
	/**
	 * 颜色名称列表，以“|”分隔
	 */
	public String  colorNames = "Black|Blue|Purple|Green|Salmon|DarkCyan";

	private int notifyCount = 0;

	
	/**
	 * 获得一个群组聊天记录
	 * @param groupId
	 * @return
	 */
	public GroupChatHistory getGroupChat(String groupId)
	{
		// groupChats is null only before onCreate has run.
		if (groupChats==null)
		{
			return null;
		}
		if (groupChats.containsKey(groupId))
		{
			return groupChats.get(groupId);
		}
		else
		{
			return null;
		}
	}
	
	/**
	 * 依人员ID与组ID，查找组内人员。
	 * @param cid
	 * @param oid
	 * @return
	 */
	public GroupMember findItemByIds(int cid, int oid)
	{
		// Linear scan of dataStore.members where the first member matching both the group id and
		// the operator id wins; the result is null when nothing matches or there is no DataStore.
		if (dataStore != null) {
			for (GroupMember groupOperator : dataStore.members) {
				if (groupOperator.groupId == cid
						&& groupOperator.operatorId == oid) {
					return groupOperator;
				}
			}
			return null;
		} else {
			return null;
		}
	}
	
	
	/**
	 * Matches on the member's own id only, ignoring groupId, and returns the first match.
	 */
	public GroupMember findItemById(int p_Id) {
		if (dataStore != null) {
			for (GroupMember groupOperator : dataStore.members) {
				if (groupOperator.id==p_Id) {
					return groupOperator;
				}
			}
			return null;
		} else {
			return null;
		}
	}
	
	
	
	
	/**
	 *根据组与人员ID，设置值。
	 * @param cid
	 * @param iid
	 * @param itemValue
	 */
	public void setItemValue(int cid,int iid,String itemValue)
	{
		// Matches the member's own id, not operatorId, together with groupId; only the first match
		// is renamed, and nothing happens when none matches.
		if (dataStore != null) {
			for (GroupMember groupOperator : dataStore.members) {
				if (groupOperator.id==iid
						&& groupOperator.groupId==cid) {
					groupOperator.name=itemValue;
					break;
				}
			}
		} 
	}	
	
	/**
	 * 根据类ID，返回类属性信息。
	 * @param p_Id类Id
	 * @return
	 */
	public CategoryInfo findCategory(int p_Id) {

		// Returns the first category whose id matches, or null.
		if (dataStore != null) {
			for (CategoryInfo category : dataStore.categories) {
				if (category.id == p_Id) {
					return category;
				}
			}
			return null;
		} else {
			return null;
		}
	}

	/**
	 * 根据类ID，设置属性。
	 * @param catId 类ID。
	 * @param catText 类名称。
	 * @param catValue 类值
	 */
	public void updateCategory(int catId, String catText, String catValue) {
		// Both name and description of the first matching category are overwritten; an unknown id
		// changes nothing.
		if (dataStore != null) {
			for (CategoryInfo category : dataStore.categories) {
				if (category.id == catId) {
					category.name = catText;
					category.description = catValue;
					break;
				}
			}
		}
	}
    /**
     * Resolves a display name in three steps: category by id, then the member whose groupId is the
     * category id and whose operatorId is the category's ownerId, then the member's own name or,
     * if that is empty, the operator's name. Null when the category or the member is missing.
     */
    public String getItemText(int p_ctid) {
		String ret=null;
		
		CategoryInfo statusCat = findCategory(p_ctid);
		if (statusCat!=null)
		{
			GroupMember opStat=findItemByIds(statusCat.id, statusCat.ownerId);
			if (opStat!=null)
			{
				// statusMap is keyed by strings, so the numeric id is turned into its decimal
				// text; for example operatorId 7 looks up key "7".
				Operator op=statusMap.get(""+opStat.operatorId);
				if (StringUtils.isEmpty(opStat.name))
				{
					ret=op.name;
				}
				else
				{
					ret=opStat.name;
				}
			}
		}
		return ret;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Every collection is allocated here, which is what lets the other methods and clearAll
		// work on them without rebuilding them.
		privateChats=new HashMap<String, VisitorSession>();
		statusMap=new HashMap<String, Operator>();
		chatRooms=new HashMap<String, ChatSession>();
		chatItems=new ArrayList<ChatGroup>();
		groupChats = new HashMap<String, GroupChatHistory>();
		members = new ArrayList<Department>();
		messageMap=new HashMap<String, List<ReplyCategory>>();
		notifyMap=new HashMap<String, List<NotifyItem>>();
		currentPeer=null;
		settings = new AppSettings(this.getApplicationContext());
		appContext=this.getApplicationContext();
		blockedList=new ArrayList<String>();
		pendingList=new ArrayList<String>();
		dataStore=new DataStore();
    }

	/**
	 * 查找对象
	 * @param p_id
	 * @return
	 */
	public Department findMemberById(int p_id)
	{
		// Returns the first Department with a matching id, or null when the list is empty or has
		// no match.
		Department ret=null;
		if (members!=null && members.size()>0)
		{
			for (Department info : members) {
				if (info.id==p_id)
					{
					     ret=info;
					     break;
					}
			}
		}
		return ret;
	}
	
	/**
     * 绑定同步服务 
     */
    public void bindSynchService(){
    	// With no service yet, it is both started and bound; a started service keeps running after
    	// unbinding until stopService is called.
    	if (synchService==null)
    	{
	    	synchConnection=new SynchConnection(GlobalData.this);  
	    	
	    	Intent intent = new Intent(GlobalData.this, SynchData.class);
	    	startService(intent);
	    	bindService(intent, synchConnection, Context.BIND_AUTO_CREATE); 
    	}else
    	{
    		// Already connected: the existing service is restarted with start(true) instead of
    		// binding again.
    		synchService.start(true );
    	}
    }  
    
    //解绑定同步服务
    public void unbindSynchService()
    {
    	if (synchService!=null)
    	{
    		// Only attempted when a service reference exists, since unbinding a connection that
    		// was never bound throws.
    		this.unbindService(synchConnection);
    		this.stopService(new Intent(GlobalData.this, SynchData.class));
    	}
    	Log.d(logTag, "unbindService");
    }
    
    //取消连接服务
    public void disconnectSynch(){
    	if (synchService!=null)
    	{
    		// The service is stopped before its resources are released.
    		synchService.stop();
    		synchService.release();
    	}
    }
    
    //创建新的会话ID
    public void refreshSessionId() {
    	// Each call yields a new random id and overwrites the stored one.
    	this.sessionUuid=UUID.randomUUID().toString();
		settings.sessionId = this.sessionUuid;
	}
    
    
	//初始化全局变量
	public void initGlobal()
	{
		 // Sets a new session id first, then prepares the sounds; the play methods depend on this
		 // call.
		 Log.e(logTag, "GlobalInit");
		this.refreshSessionId();
		initSounds();
	}
	
	
	
    private SoundPool soundPool;
    private int newVisitorSoundId;
    private int visitorMsgSoundId;
	
	public void initSounds(){
		// The pool is built once, so repeated calls do not reload the sound files.
		if (soundPool == null) {
			// 初始化声音
			soundPool = new SoundPool(10, AudioManager.STREAM_SYSTEM, 5);
			
			//new visitor
			newVisitorSoundId=soundPool.load(appContext, R.raw.newvisitor, 0);
			// The ids returned by load are kept for play; the files load asynchronously.
			visitorMsgSoundId=soundPool.load(appContext, R.raw.visitormsg, 0);
		}
	}
	
	/**
	 * Vibrates once for the given number of milliseconds.
	 */
	public void vibrate(long p_milliseconds) {
		Vibrator vibrator = (Vibrator) this.appContext.getSystemService(Context.VIBRATOR_SERVICE);
		vibrator.vibrate( p_milliseconds );
	}
	
	public void vibrateDefault() {
		// One second.
		this.vibrate(1000);
	}
	
	//消息振动
	public void vibrateOnNewMessage()
	{
		// Runs only when enabled in settings; vibrateOnAlert follows the same pattern with its own
		// flag.
		if (settings.vibrateOnNewMessage)
		{
			vibrateDefault();
		}
		
	}

	//系统警告
	public void vibrateOnAlert()
	{
		if (settings.vibrateOnAlert)
		{
			vibrateDefault();
		}
	}
	
	public void playNewVisitorSound()
	{
		if (settings.playNewVisitorSound)
		{
			// Full volume on both channels, priority 0, no loop and normal rate; soundPool must
			// already exist, so initSounds has to run first.
			soundPool.play(newVisitorSoundId, 1, 1, 0, 0, 1);
		}
		
	}
	
	public void playVisitorMsgSound()
	{
		if (settings.playVisitorMsgSound)
		{
			soundPool.play(visitorMsgSoundId, 1, 1, 0, 0, 1);
		}
	}
	
    /**
     * 格式化聊天信息
     * @param p_item
     * @return
     * @throws UnsupportedEncodingException
     */
	public  String formatChatInfo(ChatMessage p_item) throws UnsupportedEncodingException {
		// Builds an HTML fragment for a chat view. Operator messages show the escaped sender name
		// and time above the message body. System messages are handled only for the five group
		// actions, each as a timestamped sysfont line. Any other type or action returns an empty
		// string.
		String ret = "";
		
		//客服信息
		if (p_item.infoType==ChatInfoType.operatormsg) {
			ret = "<p class=\"operatornamefont\"><b>" + htmlText(p_item.senderName)
					+ "</b> "
					+ DateUtil.format(DateUtil.TIME_FORMAT,
							p_item.time)
					+ "</p><div style=\"margin-left:5px\" class=\"operatorfont\">"
					+ p_item.content + "</div>";
		} else if (p_item.infoType==ChatInfoType.systemmsg) {
			String msg = "";
			
			if(p_item.act==Act.oinvitejoingroup)
			{
				//处理加入分组服务器代码为文字。
				String[] messageWords = p_item.content.split("#", -1);
				
				String names="";
				// With no '#' in the content, names stays empty and the text is formatted without
				// any names.
				if (messageWords.length>1)
				{
					String[] names2 = messageWords[1].split("\\|", -1);
					if(names2.length>0)
					{
						//对name进行解码
						for(int i=0;i<names2.length;i++)
						{
							// Decoding turns "%XX" sequences and '+' into characters; for example
							// "a+b" becomes "a b". Invalid escapes throw IllegalArgumentException,
							// which is not caught here.
							names2[i]=URLDecoder.decode(names2[i] , "utf-8");
						}
						// Escaping happens after decoding, so characters that were percent-encoded
						// are still shown as text and not markup.
						names=htmlText(StringUtils.join(",", names2));
					}
				} 
				
				// The localized template gets the sender name and the comma-joined names.
				msg = String.format(appContext.getResources().getString(R.string.groupchat1),htmlText(p_item.senderName),names);
				ret = "<p class=\"sysfont\"> "+DateUtil.format(DateUtil.TIME_FORMAT,p_item.time)+"&nbsp;&nbsp;"+msg+"</p>";
				
			}else
			if(p_item.act==Act.ocreategroup)
			{
				//处理新建分组服务器代码为文字。
				msg = String.format(appContext.getResources().getString(R.string.groupchat2),htmlText(p_item.senderName));
				ret = "<p class=\"sysfont\"> "+DateUtil.format(DateUtil.TIME_FORMAT,p_item.time)+"&nbsp;&nbsp;"+msg+"</p>";
			}else
			if(p_item.act==Act.oremovefromgroup)
			{
				// The content is comma-separated and its third field is the URL-encoded name of
				// the removed member; fewer than three fields throws
				// ArrayIndexOutOfBoundsException to the caller.
				String[] messageWords = p_item.content.split(",",-1);
				String name=URLDecoder.decode(messageWords[ 2 ] , "utf-8");
				msg = String.format(appContext.getResources().getString(R.string.groupchat5),htmlText(name),htmlText(p_item.senderName));
				ret = "<p class=\"sysfont\"> "+DateUtil.format(DateUtil.TIME_FORMAT,p_item.time)+"&nbsp;&nbsp;"+msg+"</p>";
			}else
			if(p_item.act==Act.odissolvegroup)
			{
				msg = String.format(appContext.getResources().getString(R.string.groupchat3),htmlText(p_item.senderName));
				ret = "<p class=\"sysfont\"> "+DateUtil.format(DateUtil.TIME_FORMAT,p_item.time)+"&nbsp;&nbsp;"+msg+"</p>";
			}else
			if(p_item.act==Act.oexitgroup)
			{
				msg = String.format(appContext.getResources().getString(R.string.groupchat4),htmlText(p_item.senderName));
				ret = "<p class=\"sysfont\"> "+DateUtil.format(DateUtil.TIME_FORMAT,p_item.time)+"&nbsp;&nbsp;"+msg+"</p>";
			}
		}
		return ret;
	}
	
	/**
	 * Returns null for null input; otherwise HTML special characters are escaped.
	 */
	private static String htmlText(String text) {
		return text == null ? null : TextUtils.htmlEncode(text);
	}
	
	/**
	 * 添加聊天信息
	 * @param p_message
	 */
	
	public void addChatInfoItem(ChatMessage p_message) {
		// Every message is first appended to its session's full list in chatRooms, creating the
		// session on first use. It is then also filed into one bucket. Messages addressed to the
		// current user go to the user's own list in senderMessages if the user sent them, and to
		// publicMessages if someone else did. Otherwise visitor messages go to publicMessages and
		// operator messages go to the sender's list. For example, with currentUserId "5",
		// receiverId "#3#5#" counts as addressed to the user.
		try {
			if (p_message != null) {
				
				
				ChatSession session=null;
				if (chatRooms.containsKey(p_message.sessionId)) {
					session= chatRooms.get(p_message.sessionId);
					session.messages.add(p_message);
				} else {
					session = new ChatSession(p_message.sessionId);					
					session.messages.add(p_message);
					this.chatRooms.put(p_message.sessionId, session);
					
				}
				
				//本人对本人聊天
				if(p_message.receiverId.indexOf("#"+this.currentUserId+"#")>-1
						&&p_message.senderId.equals(this.currentUserId)
						)
				{
					// Messages with an empty sender id are kept only in the full list.
					if (!StringUtils.isEmpty(p_message.senderId)) {
						List<ChatMessage> oList;
						if (session.senderMessages.get(p_message.senderId) != null) {
							oList = session.senderMessages.get(p_message.senderId);
						} else {
							oList = new ArrayList<ChatMessage>();
							session.senderMessages.put(p_message.senderId, oList);
						}
						oList.add(p_message);
					}
				}else	
					//自己对别人
				if(p_message.receiverId.indexOf("#"+this.currentUserId+"#")>-1
						&&!p_message.senderId.equals(this.currentUserId)
						)
				{
					session.publicMessages.add(p_message);
				}
				else 
					if (p_message.infoType==ChatInfoType.visitormsg){
					session.publicMessages.add(p_message);
					
				} else if(
						p_message.infoType==ChatInfoType.operatormsg
						&&!StringUtils.isEmpty(p_message.senderId)) {
					// Per-sender lists are created lazily, on the first message from that sender.
					List<ChatMessage> oList;
					if (session.senderMessages.get(p_message.senderId) != null) {
						oList = session.senderMessages.get(p_message.senderId);
					} else {
						oList = new ArrayList<ChatMessage>();
						session.senderMessages.put(p_message.senderId, oList);
					}
					oList.add(p_message);
				}
			}
		} catch (Exception ex) {
			 // Any failure, such as a null receiverId or senderId, is logged and ignored, so the
			 // message may already sit in the full list without being filed into a bucket.
			 ErrorLogger.getInstance().logError("GlobalData-AddChatInfoItem:", ex);
		}
	}
	
	/**
	 * 添加会话信息
	 * @param p_message
	 */
	public void addSessionMessage(SessionMessage p_message) {
		// 添加到消息历史
		if (p_message !=null) {
			// Messages are grouped per visitor id, and a VisitorSession is created on the first
			// message from that visitor.
			if (privateChats.containsKey(p_message.visitorId)) {
				privateChats.get(p_message.visitorId).messages.add(p_message);
			} else {
				VisitorSession session = new VisitorSession(p_message.visitorId);
				session.messages.add(p_message);
				privateChats.put(session.id, session);
			}
		}
	}
	
	/**
	 * 添加会话信息，并记为最新的会话信息。
	 * @param p_sessionInfo
	 */
	public void addSessionInfo(SessionInfo p_sessionInfo) {
		// Appends the info to the visitor's list and makes it the visitor's lastSessionInfo, so
		// the most recently added one wins even if it is older.
		if (p_sessionInfo !=null) {
			if (privateChats.containsKey(p_sessionInfo.visitorId)) {
				VisitorSession session=privateChats.get(p_sessionInfo.visitorId);
				session.sessionInfos.add(p_sessionInfo);
				session.lastSessionInfo=p_sessionInfo;
			} else {
				VisitorSession session = new VisitorSession(p_sessionInfo.visitorId);
				session.sessionInfos.add(p_sessionInfo);
				session.lastSessionInfo=p_sessionInfo;
				privateChats.put(session.id, session);
			}
		}
	}
	
	/**
	 * 添加组聊天信息。
	 * @param p_info
	 */
	 
	public void addGroupChatInfoItem(ChatMessage p_info) {
		try {
			if (p_info != null) {
				//得到群组聊天历史。
				GroupChatHistory history;
				// Existing history is reused; otherwise a new one is created and stored under the
				// message's session id. In both cases GroupChatHistory.addMessage receives this
				// application.
				if (groupChats!=null && groupChats.containsKey(p_info.sessionId)) {
					history= groupChats.get(p_info.sessionId);
					history.addMessage(p_info, GlobalData.this);
				} 
				else 
				{
					history=new GroupChatHistory(p_info.sessionId);
					history.addMessage(p_info, GlobalData.this);
					groupChats.put(p_info.sessionId, history);
				}
			}
		} catch (Exception ex) {
			Log.e(logTag, "AddGCChatInfoItem", ex.fillInStackTrace());
			// The exception is logged and ignored, so one bad message does not stop the caller.
			ErrorLogger.getInstance().logError(logTag+"_AddGCChatInfoItem", ex);
		}
	}

	
	/**
	 * 添加会话信息列表。
	 * @param list
	 */
	public void addSessionInfos(List<SessionInfo> list) {
		// Added in list order, so the last element ends up as each visitor's lastSessionInfo.
		if (list!=null && !list.isEmpty())
		{
			for (SessionInfo r : list) {
				this.addSessionInfo(r);
			}
		}
	}
	
	/**
	 * 清除所有全局数据
	 */
	public void clearAll()
	{
		// Collections are emptied but kept, and the DataStore is swapped for a new empty one. The
		// user id, session id, login flag and settings are left unchanged.
		visitorName="";
		visitorId="";
		if(this.privateChats!=null)this.privateChats.clear();
		if(this.blockedList!=null)this.blockedList.clear();
		if(this.pendingList!=null)this.pendingList.clear();
		if(this.statusMap!=null)this.statusMap.clear();
		if(this.chatRooms!=null)this.chatRooms.clear();
		if(this.chatItems!=null)this.chatItems.clear();
		if(this.members!=null)this.members.clear();
		if(this.currentPeer!=null)this.currentPeer=null;
		if(this.notifyMap!=null)this.notifyMap.clear();
		if(this.messageMap!=null)this.messageMap.clear(); 
		if(this.groupChats!=null)this.groupChats.clear();
		if(this.dataStore!=null)this.dataStore=new DataStore();
	}
	
	/**
	 * 根据搜索引擎标识返回对应图标，未知标识返回null。
	 */
	public Drawable getSearchEngineIcon( String key )
	{
		// Exact, case-sensitive match on a fixed set of keys; unknown keys give null, and a null
		// key throws NullPointerException.
		android.graphics.drawable.Drawable result = null;
		if( key.equals( "baidu" ) ) {
			result = getResources().getDrawable( R.drawable.search_engine_baidu );
		} else if( key.equals( "soso" ) ) {
			result = getResources().getDrawable( R.drawable.search_engine_soso );
		} else if( key.equals( "google" ) ) {
			result = getResources().getDrawable( R.drawable.search_engine_google );
		} else if( key.equals( "yahoo" ) ) {
			result = getResources().getDrawable( R.drawable.search_engine_yaho );
		} else if( key.equals( "bing" ) ) {
			result = getResources().getDrawable( R.drawable.search_engine_bing );
		} else if( key.equals( "sogou" ) ) {
			result = getResources().getDrawable( R.drawable.search_engine_sogou );
		} else if( key.equals( "youdao" ) ) {
			result = getResources().getDrawable( R.drawable.search_engine_youdao );
		} else if( key.equals( "360" ) ) {
			result = getResources().getDrawable( R.drawable.search_engine_360so );
		} else if( key.equals( "zhongsou" ) ) {
			result = getResources().getDrawable( R.drawable.search_engine_zhongsou );
		} else if( key.equals( "woso" ) ) {
			result = getResources().getDrawable( R.drawable.search_engine_woso );
		} else if( key.equals( "haosou" ) ) {
			result = getResources().getDrawable( R.drawable.search_engine_haosou );
		} else if( key.equals( "easou" ) ) {
			result = getResources().getDrawable( R.drawable.search_engine_easou );
		} else if( key.equals( "sm" ) ) {
			result = getResources().getDrawable( R.drawable.search_engine_sm );
		}
		return result;
	}
    
    public void hideNotification() 
    {
		// Id 0 is the only id used by the show methods, so this removes whichever notification is
		// showing.
		NotificationManager manager = (NotificationManager) getSystemService( Context.NOTIFICATION_SERVICE );
		manager.cancel(0);
		settings.notificationShown=false;			
		
		// The broadcast is sent only while the app is in the background.
		if(!this.isForeground){
			Intent mIntent = new Intent();
			mIntent.setAction("com.Talrovan.DKB.GlobalData");
			mIntent.putExtra("ACT", "HidenNotification");
			sendBroadcast(mIntent);        
		}
	}
    
    
	public void showDefaultNotification()
	{
		try {
			// The flag is set before posting, so it stays true even if building the notification
			// then fails.
			settings.notificationShown=true;
			NotificationManager manager = (NotificationManager) getSystemService( Context.NOTIFICATION_SERVICE );
			
			CharSequence title = getString(R.string.Main5);
			CharSequence text = getString(R.string.Main6);
						
			Notification notify = new Notification( R.drawable.ic_launcher , title , System.currentTimeMillis() );
			// Ongoing plus auto-cancel: the user cannot swipe it away, but tapping it removes it.
			notify.flags |=Notification.FLAG_ONGOING_EVENT;
			notify.flags |=Notification.FLAG_AUTO_CANCEL;
			notify.defaults=Notification.DEFAULT_LIGHTS;
			notify.ledARGB=Color.BLUE; 
			notify.ledOnMS=5000;
			
			Log.i(logTag, "ShowNotification_"+this.currentActivityName);
			// Tapping opens the Start activity; SINGLE_TOP reuses that activity when it is already
			// on top.
			Intent vIntent = new Intent( this , Class.forName("com.Talrovan.DKB.Start") );
			vIntent.setFlags( Intent.FLAG_ACTIVITY_SINGLE_TOP );  
			PendingIntent contextIntent = PendingIntent.getActivity( this, 0, vIntent, 0 );
			notify.setLatestEventInfo( this, title , text , contextIntent );
			manager.notify( 0 , notify );
		}
		catch (Exception e) {
			Log.e(logTag, "ShowNotification", e.fillInStackTrace());
			ErrorLogger.getInstance().logError(logTag+"_changeNotification", e);
		}				
	}
	
	//显示通知
	public void showNotification( CharSequence title , CharSequence text , String SessionId ) 
	{
		try {
			Intent mIntent = new Intent();
			mIntent.setAction("com.Talrovan.DKB.GlobalData");
			mIntent.putExtra("ACT", "ShowNotification");
			sendBroadcast(mIntent);
			
			settings.notificationShown=true;
			NotificationManager manager = (NotificationManager) getSystemService( Context.NOTIFICATION_SERVICE );
									
			Notification notify = new Notification( R.drawable.ic_launcher , title , System.currentTimeMillis() );
			notify.flags |=Notification.FLAG_ONGOING_EVENT;
			notify.flags |=Notification.FLAG_NO_CLEAR;
			notify.flags |=Notification.FLAG_SHOW_LIGHTS;
			
			
			notify.defaults=Notification.DEFAULT_LIGHTS;
			notify.defaults|=Notification.DEFAULT_SOUND;
			notify.defaults|=Notification.DEFAULT_VIBRATE;
			notify.ledARGB=Color.BLUE; 
			notify.ledOnMS=5000;

			Log.i(logTag, "ShowNotification_"+this.currentActivityName);
			Intent vIntent;
			if (this.currentActivityName.isEmpty()){
				vIntent = new Intent( this , Class.forName("com.Talrovan.DKB.Start") );
			}
			else
			{
				vIntent = new Intent( this , Class.forName("com.Talrovan.DKB.Chat.ActivityChat") );
			}
			vIntent.putExtra("Sessionid", SessionId);
			vIntent.setFlags( Intent.FLAG_ACTIVITY_SINGLE_TOP );  
			PendingIntent contextIntent = PendingIntent.getActivity( this, 0, vIntent, 0 );
			notify.setLatestEventInfo( this, title , text , contextIntent );
			manager.notify( 0 , notify );
		}
		catch (Exception e) {
			Log.e(logTag, "ShowNotification", e.fillInStackTrace());
			ErrorLogger.getInstance().logError(logTag+"_ShowNotification", e);
		}				
	}

	
	/**
	 * Same as showNotification, but with a recorded screen the target activity is the class named
	 * by ToClassName. An unknown name throws ClassNotFoundException, which is logged, and nothing
	 * is posted.
	 */
	public void showNotificationTo( CharSequence title , CharSequence text , String SessionId ,String ToClassName) 
	{
		try {
			Intent mIntent = new Intent();
			mIntent.setAction("com.Talrovan.DKB.GlobalData");
			mIntent.putExtra("ACT", "ShowNotification");
			sendBroadcast(mIntent);
			
			settings.notificationShown=true;
			NotificationManager manager = (NotificationManager) getSystemService( Context.NOTIFICATION_SERVICE );
									
			Notification notify = new Notification( R.drawable.ic_launcher , title , System.currentTimeMillis() );
			notify.flags |=Notification.FLAG_ONGOING_EVENT;
			notify.flags |=Notification.FLAG_NO_CLEAR;
			notify.flags |=Notification.FLAG_SHOW_LIGHTS;
			
			
			notify.defaults=Notification.DEFAULT_LIGHTS;
			notify.defaults|=Notification.DEFAULT_SOUND;
			notify.defaults|=Notification.DEFAULT_VIBRATE;
			notify.ledARGB=Color.BLUE; 
			notify.ledOnMS=5000;

			Log.i(logTag, "ShowNotification_"+this.currentActivityName);
			Intent vIntent;
			if (this.currentActivityName.isEmpty()){
				vIntent = new Intent( this , Class.forName("com.Talrovan.DKB.Start") );
			}
			else
			{
				vIntent = new Intent( this , Class.forName(ToClassName) );
			}
			vIntent.putExtra("Sessionid", SessionId);
			vIntent.setFlags( Intent.FLAG_ACTIVITY_SINGLE_TOP );  
			PendingIntent contextIntent = PendingIntent.getActivity( this, 0, vIntent, 0 );
			notify.setLatestEventInfo( this, title , text , contextIntent );
			manager.notify( 0 , notify );
		}
		catch (Exception e) {
			Log.e(logTag, "ShowNotification", e.fillInStackTrace());
			ErrorLogger.getInstance().logError(logTag+"_ShowNotification", e);
		}				
	}	
	
	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
		try
		{
			Log.i(logTag, "onLowMemory: ");
			ErrorLogger.getInstance().logMessage(logTag+"_onLowMemory");
		}catch(Exception ex)
		{
		}
	}
}
