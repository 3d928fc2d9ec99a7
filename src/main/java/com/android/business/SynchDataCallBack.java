/*
 * Receives lists of sync packets and error strings through the SynchData.DataCallback interface
 * and applies them to the shared GlobalData application object: session, chat, operator-status and
 * group stores. Dataload walks each list in order and, based on the packet's act string, sends it
 * to one private handler. Each handler updates GlobalData and then sends intents so that screens
 * can refresh. DataErr turns error strings into pause and resume broadcasts or warning toasts.
 * Group-chat system messages are parsed from delimited content strings into CategoryInfo and
 * GroupMember records. When group data is missing, a worker thread fetches it over HTTP and posts
 * the result to a Handler, which parses it into the store and rebroadcasts every open group chat.
 */
package com.android.business;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.Talrovan.DKB.R;
import com.BrinoRia.ChatMessage;
import com.BrinoRia.CategoryInfo;
import com.BrinoRia.Enum.Act;
import com.BrinoRia.Enum.ChatInfoType;
import com.BrinoRia.Enum.OperatorStatus;
import com.BrinoRia.Enum.Remind;
import com.BrinoRia.Enum.VisitorStatus;
import com.BrinoRia.GroupMember;
import com.BrinoRia.OperatorListParser;
import com.BrinoRia.Operator;
import com.BrinoRia.SessionInfo;
import com.BrinoRia.SessionMessage;
import com.BrinoRia.SyncPacket;
import com.Utility.lib.ErrorLogger;
import com.Utility.lib.HttpRequest;
import com.Utility.lib.StringUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpResponse;

public class SynchDataCallBack implements SynchData.DataCallback
{
	/**
	 * Holds the runtime class name. It serves as the prefix of ErrorLogger tags and as the action
	 * of the internal broadcasts (DoUPDATEVISITORS, DoUPDATEGROUP, DoGROUPCHATMSG and others), so
	 * receivers of those broadcasts must filter on this same string.
	 */
	private  String className=getClass().getName();
	/**
	 * Created in the constructor, so it is bound to the looper of the thread that built this
	 * object. The worker thread in loadGroupData reaches it only through handler messages, so the
	 * Toasts and store updates happen on that looper thread.
	 */
	private Handler handler;
	/**
	 * Holds the GlobalData passed to the constructor as a plain Context. getGlobalData casts it
	 * back through getApplicationContext.
	 */
	private Context context;
	/**
	 * Casts the application context to GlobalData on every call. All state that this class reads
	 * and writes lives on that one object.
	 */
	private GlobalData getGlobalData(){ 
		return ((GlobalData)context.getApplicationContext());
	}
	
	/**
	 * Must run on a thread that has a Looper, normally the main thread, because the no-argument
	 * Handler below binds to the current thread's looper when it is created.
	 */
	public SynchDataCallBack(GlobalData globalData)
	{
		context=globalData;
		this.handler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				// msg.obj is Object[]{status, payload}. "err" shows login1, and "ok" with bytes
				// reloads the group data. A Header not ending in "ok", or a body that fails to
				// parse, shows login16, and a null obj shows login17.
				if(msg.obj!=null){
					Object[] objects = (Object[])msg.obj;
					if(objects[0].equals("err")){
						String emsg=context.getString(R.string.login1);
						Toast.makeText(context, emsg, Toast.LENGTH_LONG).show();
					}
					else if(objects[0].equals("ok")&&objects[1]!=null){
						// The body bytes are decoded with the platform default charset before they
						// are parsed.
						String d=new String((byte[])objects[1]);
						try{
							// OperatorListParser leaves its results in static fields, which are
							// read right after this call. The store fields then point at those
							// same list objects.
							OperatorListParser.parse(d);
							getGlobalData().dataStore.categories=OperatorListParser.categories;
							getGlobalData().dataStore.members=OperatorListParser.groupMembers;
							
							// For each entry in groupChats, sends one DoGROUPCHATMSG broadcast
							// carrying the visitorId of that chat's last message. A chat with a
							// null lastMessage throws here, and the catch below shows login16 even
							// though the store was already replaced.
							for(String key : getGlobalData().groupChats.keySet()){
								Intent Intent=new Intent();
								Intent.setAction(className);
								Intent.putExtra("ACT", "DoGROUPCHATMSG");
								Intent.putExtra("visitorid", getGlobalData().groupChats.get(key).lastMessage.visitorId);
								getGlobalData().sendBroadcast(Intent);
							}
						}catch(Throwable e){
							Log.e("login", String.valueOf(e));
							Toast.makeText(context, context.getString(R.string.login16), Toast.LENGTH_LONG).show();
						}
					}
					else if(!objects[0].toString().endsWith("ok")){
						Toast.makeText(context, context.getString(R.string.login16), Toast.LENGTH_LONG).show();
					}
				}
				else {
					String emsg=context.getString(R.string.login17);
					Toast.makeText(context, emsg, Toast.LENGTH_LONG).show();
				}
			}
		};
		
	}
	@Override
	public void Dataload(List<SyncPacket> lsp)//数据加载接口
	{
		try{
			// A delivered list means the connection works again, so a pause set by
			// DataErr("Network err") is cleared and Network_ok is broadcast. isPaused keeps this
			// to one broadcast per outage instead of one per list.
			if(getGlobalData().isPaused){
				getGlobalData().isPaused=false;
				Intent viewIntent = new Intent();
				viewIntent.setAction("com.Talrovan.DKB.Main.Network_ok");
				getGlobalData().sendBroadcast(viewIntent);
			}
			// lsp must not be null. A null list throws at the for-each and is caught and logged
			// below.
			for (SyncPacket sp : lsp) { 
				String ACT = sp.act;
				
				// The null check runs first, so calling equals on ACT in the later branches never
				// throws.
				if(ACT==null||ACT.equals("RESET"))
				{
					//重设系统不处理
				}
				else if(ACT.equals("SITEDATA"))
				{
					handleSiteData(sp);
				}
				else if(ACT.equals("NEWSESSION"))
				{
					handleNewSession(sp);
				}
				else if(ACT.equals("NEWTRACK"))
				{
					handleNewTrack(sp);
				}
				else if(ACT.equals("VISITERSTATUS"))
				{
					handleVisitorStatus(sp);
				}
				else if(ACT.equals("OPERATORSTATUS"))
				{
					handleOperatorStatus(sp);
				}
				else if(ACT.equals("OPERATORLOGIN"))
				{
					handleOperatorLogin(sp);
				}
				else if(ACT.equals("OPERATORLOGOFF"))
				{
					handleOperatorLogoff(sp);
				}
				else if(ACT.equals("OPERATORFORCEDOFFLINE"))
				{
					//强行下线不处理
				}
				else if(ACT.equals("CHATREQUEST"))
				{
					handleChatRequest(sp);
				}
				else if(ACT.equals("CHATBEGIN"))
				{
					handleChatBegin(sp);
				}
				else if(ACT.equals("UPDATEVISITORS"))
				{
					handleUpdateVisitors(sp);
				}
				else if(ACT.equals("VISITEROFFLINE"))
				{
					handleVisitorOffline(sp);
				}
				else if(ACT.equals("UPDATECHATINFO"))
				{
					handleUpdateChatInfo(sp);
				}
				else if(ACT.equals("VISITERENDCHAT"))
				{
					handleVisitorEndChat(sp);
				}
				else if(ACT.equals("VISITEREENTERTEXT"))
				{
					handleVisitorEnterText(sp);
				}
				else if(ACT.equals("VISITERESTOPENTER"))
				{
					handleVisitorReenter(sp);
				}
				else if(ACT.equals("UPDATAOPERATORINFO"))
				{
					
				}
				else if(ACT.equals("VISITORTIMEOUTCLOSED"))
				{
					handleVisitorTimeoutClosed(sp);
				}
				else if(ACT.equals("INSIDERCHATREQUEST"))
				{
					handleInsiderChatRequest(sp);
				}
				else if(ACT.equals("VISITORMSG"))
				{
					handleVisitorMsg(sp);
				}
				else if(ACT.equals("VINVITEVIDEO"))
				{
					//不处理视频邀请
				}
				else if(ACT.equals("VINVITEAUDIO"))
				{
					//不处理音频邀请
				}
				else if(ACT.equals("VCANCELVIDEO"))
				{
					//不处理视频请求取消消息
				}
				else if(ACT.equals("VREFUSEVIDEO"))
				{
					//不处理视频请求拒绝消息
				}
				else if(ACT.equals("VACCEPTVIDEO"))
				{
					//不处理视频接受消息
				}
				else if(ACT.equals("VFINISHVIDEO"))
				{
					//不处理视频结束消息
				}
				else if(ACT.equals("OPERATORINNERMSG"))
				{
					handleOperatorInnerMsg(sp);
				}
				else if(ACT.equals("NEWS"))
				{
					handleNews(sp);
				}
				else if(ACT.equals("SYSMSG"))
				{
					handleSysMsg(sp);
				}
				else if(ACT.equals("CHATDISTRIBUTE"))
				{
					handleChatDistribute(sp);
				}
				else if(ACT.equals("GROUPCHATMSG"))
				{
					handleGroupChatMsg(sp);
				}
			}
		}catch(Exception e){
			ErrorLogger.getInstance().log(className+"_SynchDataCallBack_Dataload",e);
			Log.e(className, "_SynchDataCallBack_Dataload", e.fillInStackTrace());
		}
		return; 
	}
	@Override
	public void DataErr(String msg)//数据加载错误接口
	{
		try{
			Log.d(className, "DataErr:"+msg);
			if(msg.equals("repeat log"))//重复登陆
			{
				// The repeat-login broadcast is sent only while the operator's status is not
				// OffLine.
				if(getGlobalData().settings.status!=OperatorStatus.OffLine)
				{
					Intent viewIntent = new Intent();
					viewIntent.setAction("com.Talrovan.DKB.Main.repeat");
					getGlobalData().sendBroadcast(viewIntent);
				}
			}
			else if(msg.equals("not login"))
			{
			}
			else if(msg.equals("Network err"))
			{
				{
					// isPaused makes this a one-shot: repeated network errors broadcast
					// Network_err once, until Dataload clears the flag on the next delivered list.
					if(!getGlobalData().isPaused){
						getGlobalData().isPaused=true;
						Intent viewIntent = new Intent();
						viewIntent.setAction("com.Talrovan.DKB.Main.Network_err");
						getGlobalData().sendBroadcast(viewIntent);
					}
				}
			}
			else if(msg.equals("connect err"))
			{
				
			}
			else if(msg.equals("server reset"))
			{
				
			}
			else if(msg.equals("parm err"))
			{
				// Parameter errors show the Main9 string as a long toast.
				String emsg=getGlobalData().getString(R.string.Main9);
				Toast.makeText(getGlobalData(),emsg, Toast.LENGTH_LONG).show();
			}
		}
		catch(Exception e){
			ErrorLogger.getInstance().log(className+"_DataErr",e);
			Log.e(className, "_DataErr", e.fillInStackTrace());
		}	
	}
	
	/**
	 * Handles the single chatMessage first and then the chatMessages list. Each message is stored
	 * through addGroupChatInfoItem before handleChatInfo applies it to the group store or
	 * announces it.
	 */
	private void handleGroupChatMsg(SyncPacket sp){
		if(sp==null)return;
		try {
			// A null or empty category list starts an asynchronous reload that this method does
			// not wait for. The messages below are therefore handled against the current store.
			// For operator messages that means no broadcast here, and the Handler rebroadcasts
			// every group chat once the reload parses.
			if(getGlobalData().dataStore.categories==null||getGlobalData().dataStore.categories.size()==0){
				loadGroupData();
			}
			if(sp.chatMessage!=null){
				getGlobalData().addGroupChatInfoItem(sp.chatMessage);
				handleChatInfo(sp.chatMessage);
			}
			if(sp.chatMessages!=null){
				for (ChatMessage chatmsg1 : sp.chatMessages) { 
					getGlobalData().addGroupChatInfoItem(chatmsg1);
					handleChatInfo(chatmsg1);
				}
			}
		}
		catch(Exception e){ 
			ErrorLogger.getInstance().log(className+"_DoVISITERESTOPENTER",e);
			Log.e(className, "_DoVISITERESTOPENTER", e.fillInStackTrace());
		}
	}
	
	/**
	 * Applies group-management system messages to the category and member lists and broadcasts
	 * DoUPDATEGROUP. Operator messages get a DoGROUPCHATMSG broadcast instead, and other info
	 * types do nothing. Most acts read comma-separated fields from content, with ids parsed by
	 * StringUtils.toInt and names URL-decoded as UTF-8.
	 */
	private void handleChatInfo(ChatMessage chatmsg){
		if(chatmsg!=null&&chatmsg.infoType==ChatInfoType.systemmsg){
			// Invite content is a list of member entries before the first '#', separated by '|',
			// each written "userId,roleId". The group id comes from sessionId. For example,
			// content "12,1|15,2#x" with sessionId "7" adds member 12 with role 1 and member 15
			// with role 2 to group 7, both with empty names. Nothing is added when group 7 is not
			// in the store.
			if(chatmsg.act==Act.oinvitejoingroup){
				String[] t=chatmsg.content.split("#",-1);
				int groupid=StringUtils.toInt(chatmsg.sessionId);
				// Once the group is found, the DoUPDATEGROUP broadcast below is sent even if no
				// entry was valid.
				if(getGlobalData().findCategory(groupid)!=null){
					// The pipe is escaped because split takes a regular expression. Limit -1 keeps
					// trailing empty pieces, and those then fail the kv.length check and are
					// skipped.
					String[] _t=t[0].split("\\|",-1);
					List<GroupMember> vsink = new ArrayList<GroupMember>();
					for(String i:_t){
						String[] kv=i.split(",",-1);
						if(kv.length==2){
							int userid=StringUtils.toInt(kv[0]);
							int roleid=StringUtils.toInt(kv[1]);
							GroupMember gm=new GroupMember();
							gm.operatorId=userid;
							gm.roleId=roleid;
							gm.name="";
							gm.groupId=groupid;
							getGlobalData().dataStore.members.add(gm);
						}
					}
					Intent Intent=new Intent();
					Intent.setAction(className);
					Intent.putExtra("ACT", "DoUPDATEGROUP");
					getGlobalData().sendBroadcast(Intent);
				}
			}else if (chatmsg.act==Act.ocreategroup){
				try {
					// Content is "groupId,name,desc,roleId#userId,nick" with exactly one '#'.
					// Name, description and nick are URL-decoded as UTF-8. For example,
					// "7,Sales,Team,1#12,Ann" creates group 7 with role 1 and adds member 12, the
					// creator, who owns it and gets that role.
					String[] t=chatmsg.content.split("#",-1);
					if(t.length==2){
						String categoryinfo="";
						String memberinfo="";
						categoryinfo=t[0];
						memberinfo=t[1];
						
						// A plain split drops trailing empty strings, so an empty last field
						// shortens the array. For example, "7,Sales,Team," gives three parts and
						// fails the length check, and nothing is added.
						String[] _t=categoryinfo.split(",");
						String[] _mt=memberinfo.split(",");
						// At least four category fields and two member fields are required. Any
						// extra fields are ignored.
						if(_t.length>3&&_mt.length>1){
							CategoryInfo ci=new CategoryInfo();
							ci.id=StringUtils.toInt(_t[0]);
							ci.name=URLDecoder.decode(_t[1], "utf-8");
							ci.description=URLDecoder.decode(_t[2], "utf-8");
							ci.roleId=StringUtils.toInt(_t[3]);
							GroupMember gm=new GroupMember();
							gm.operatorId=StringUtils.toInt(_mt[0]);
							gm.name=URLDecoder.decode(_mt[1], "utf-8");
							gm.roleId=ci.roleId;
							gm.groupId=ci.id;
							ci.ownerId=gm.operatorId;
							
							getGlobalData().dataStore.categories.add(ci);
							getGlobalData().dataStore.members.add(gm);
							Intent Intent=new Intent();
							Intent.setAction(className);
							Intent.putExtra("ACT", "DoUPDATEGROUP");
							getGlobalData().sendBroadcast(Intent);
						}
					}
				} catch (UnsupportedEncodingException e) {
					// Malformed percent escapes make URLDecoder throw IllegalArgumentException.
					// That exception is not caught here and reaches the catch in
					// handleGroupChatMsg, so no group is added and no broadcast is sent.
					e.printStackTrace();
				}
			}else if (chatmsg.act==Act.oeditgroup){
				try {
					// Content is "groupId,name,desc" and may carry more fields. For example,
					// "7,New%20Name,Desc" passes group 7, "New Name" and "Desc" to updateCategory.
					String[] t=chatmsg.content.split(",");
					if(t.length>2){
						int groupid=StringUtils.toInt(t[0]);
						String groupname=URLDecoder.decode(t[1], "utf-8");
						String des=URLDecoder.decode(t[2], "utf-8");
						getGlobalData().updateCategory(groupid, groupname, des);
						Intent Intent=new Intent();
						Intent.setAction(className);
						Intent.putExtra("ACT", "DoUPDATEGROUP");
						getGlobalData().sendBroadcast(Intent);
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}else if (chatmsg.act==Act.oupdategroupmember){
				try {
					String[] t=chatmsg.content.split(",");
					// Requires at least four fields but reads only the first three: group id, user
					// id and the URL-decoded nickname, which setItemValue applies.
					if(t.length>3){
						int groupid=StringUtils.toInt(t[0]);
						int userid=StringUtils.toInt(t[1]);
						String nickname=URLDecoder.decode(t[2], "utf-8");
						getGlobalData().setItemValue(groupid,userid,nickname);
						Intent Intent=new Intent();
						Intent.setAction(className);
						Intent.putExtra("ACT", "DoUPDATEGROUP");
						getGlobalData().sendBroadcast(Intent);
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}else if (chatmsg.act==Act.oremovefromgroup){
				try {
					// Requires at least four fields. The member is looked up by user id through
					// findItemById, and the one match it returns, if any, is removed from members.
					String[] t=chatmsg.content.split(",");
					if(t.length>3){
						int groupid=StringUtils.toInt(t[0]);
						int userid=StringUtils.toInt(t[1]);
						String nickname=URLDecoder.decode(t[2], "utf-8");
						String eub=t[3];
						GroupMember gm=getGlobalData().findItemById(userid);
						if(gm!=null)getGlobalData().dataStore.members.remove(gm);

						Intent Intent=new Intent();
						Intent.setAction(className);
						Intent.putExtra("ACT", "DoUPDATEGROUP");
						getGlobalData().sendBroadcast(Intent);
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}else if (chatmsg.act==Act.odissolvegroup){
				// Requires at least three fields, but only the group id is used. Only the category
				// entry is removed from the store, and the broadcast goes out even when no
				// category matched.
				String[] t=chatmsg.content.split(",");
				if(t.length>2){
					int groupid=StringUtils.toInt(t[0]);
					CategoryInfo c=getGlobalData().findCategory(groupid);
					if(c!=null)getGlobalData().dataStore.categories.remove(c);

					Intent Intent=new Intent();
					Intent.setAction(className);
					Intent.putExtra("ACT", "DoUPDATEGROUP");
					getGlobalData().sendBroadcast(Intent);
				}
			}else if (chatmsg.act==Act.oexitgroup){
				// Uses the same rule as removal: four fields are required, the member is found by
				// user id alone, and the broadcast is sent whether or not a member was found.
				String[] t=chatmsg.content.split(",");
				if(t.length>3){
					int groupid=StringUtils.toInt(t[0]);
					int userid=StringUtils.toInt(t[1]);
					GroupMember gm=getGlobalData().findItemById(userid);
					if(gm!=null)getGlobalData().dataStore.members.remove(gm);

					Intent Intent=new Intent();
					Intent.setAction(className);
					Intent.putExtra("ACT", "DoUPDATEGROUP");
					getGlobalData().sendBroadcast(Intent);
				}
			}
		}else if(chatmsg.infoType==ChatInfoType.operatormsg){
			// Operator messages are announced only once group data is loaded. Until then, the
			// Handler's reload path sends DoGROUPCHATMSG for every entry in groupChats.
			if(
					getGlobalData().dataStore.categories==null||
					getGlobalData().dataStore.categories.size()==0
			){
				return;
			}
			Intent Intent=new Intent();
			Intent.setAction(className);
			Intent.putExtra("ACT", "DoGROUPCHATMSG");
			Intent.putExtra("visitorid", chatmsg.visitorId);
			getGlobalData().sendBroadcast(Intent);
		}
	}
	
	/**
	 * Requests the group list from mws/groupchatmanage.aspx under baseUrl, with act=load, the site
	 * id, the login name and the current operator id, on a new thread. The outcome reaches the
	 * Handler only as a message. Each call starts its own thread, so several packets that find an
	 * empty store can start several loads.
	 */
	private void loadGroupData(){
		try{
			new Thread(){
				@Override
				public void run() {
					try {
						// Starts as null, so a null response is treated the same as a missing "r"
						// header.
						Header[] maddtat = null;
						HttpRequest dk=new HttpRequest();
						String siteid=getGlobalData().settings.siteId;
						dk.setUrl(getGlobalData().settings.baseUrl+"mws/groupchatmanage.aspx");
						dk.addParam("act","load");
						dk.addParam("siteid",siteid);
						dk.addParam("username",getGlobalData().settings.loginName);
						dk.addParam("operatorid",getGlobalData().currentUserId);
						dk.execute();
						HttpResponse response= dk.getResponse();
						if(response!=null)maddtat=response.getHeaders("r");
						Message msg = handler.obtainMessage();
						// A null response or an empty header array is posted as "err", which the
						// Handler shows as login1.
						if(maddtat==null||maddtat.length==0){
							msg.obj=new Object[]{"err","r null"};
							handler.sendMessage(msg);
						}else{
							// Success depends only on the first "r" response header. Its string
							// form must end with "ok", and then the body bytes go to the handler.
							// An exception in this thread is logged and posts a message with no
							// obj, which shows login17.
							if(maddtat!=null&&maddtat[0].toString().endsWith("ok")){
								msg.obj=new Object[]{"ok",dk.getResponseBytes()};
								handler.sendMessage(msg);
							}
							else{
								// The Header object itself is posted, so the Handler's equals
								// checks against "err" and "ok" do not match a String. Only its
								// endsWith test on the header's string form applies.
								msg.obj=new Object[]{maddtat[0],""};
								handler.sendMessage(msg);
							}
						}
					} catch (Exception e) {
						Log.e("run", String.valueOf(e));
						handler.sendEmptyMessage(0);
					}
				}
			}.start(); 
			
		}
		catch(Exception e){ 
			e.printStackTrace();
			ErrorLogger.getInstance().log(className+"_Submit",e);
		}
	}
	
	/**
	 * Sends DoVISITERESTOPENTER with the session id to the chat screen's action. Packets without a
	 * chatMessage are ignored, and a null sessionId on the message throws and is logged.
	 */
	private void handleVisitorReenter(SyncPacket sp){
		try
		{
			if(sp.chatMessage!=null)
			{
				ChatMessage chatmsg = sp.chatMessage; 
				// Forward only when the message belongs to the open session. A non-empty
				// openChatSessionId is required, so an empty sessionId never matches.
				if(sp.chatMessage.sessionId.equals(getGlobalData().openChatSessionId)&&!getGlobalData().openChatSessionId.equals(""))
				{
					Intent Intent=new Intent();
					Intent.setAction("com.Talrovan.DKB.ActivityChat");
					Intent.putExtra("ACT", "DoVISITERESTOPENTER");
					Intent.putExtra("sessionid", chatmsg.sessionId);
					getGlobalData().sendBroadcast(Intent);
				}
			}
		}
		catch(Exception e){ 
			ErrorLogger.getInstance().log(className+"_DoVISITERESTOPENTER",e);
			Log.e(className, "_DoVISITERESTOPENTER", e.fillInStackTrace());
		}
	}
	/**
	 * Uses the same open-session check as handleVisitorReenter, and also passes the message
	 * content as the infotext extra.
	 */
	private void handleVisitorEnterText(SyncPacket sp){
		try
		{ 
			if(sp.chatMessage!=null)
			{
				ChatMessage chatmsg = sp.chatMessage;
				if(sp.chatMessage.sessionId.equals(getGlobalData().openChatSessionId)&&!getGlobalData().openChatSessionId.equals(""))
				{
					Intent Intent=new Intent();
					Intent.setAction("com.Talrovan.DKB.ActivityChat");
					Intent.putExtra("ACT", "DoVISITEREENTERTEXT");
					Intent.putExtra("sessionid", chatmsg.sessionId);
					Intent.putExtra("infotext", chatmsg.content);
					getGlobalData().sendBroadcast(Intent);
				}
			}
		}
		catch(Exception e){
			ErrorLogger.getInstance().log(className+"_DoVISITEREENTERTEXT",e);
			Log.e(className, "_DoVISITEREENTERTEXT", e.fillInStackTrace());
		}
	}
	/**
	 * Stores the updated session, then broadcasts DoUPDATEVISITORS for its visitor. The log line
	 * calls status.name(), so a null status throws after the broadcast has gone out and ends up in
	 * the catch.
	 */
	private void handleVisitorStatus(SyncPacket sp){
		try
		{ 
			if(sp.session!=null)
			{
				getGlobalData().addSessionInfo(sp.session); 
				Intent Intent=new Intent();
				Intent.setAction(className);
				Intent.putExtra("ACT", "DoUPDATEVISITORS");
				Intent.putExtra("visitorid", sp.session.visitorId);
				getGlobalData().sendBroadcast(Intent);
				
				Log.d(className, "VISITERSTATUS\ufffd\u00ff\ufffd\ufffd\u043b\ufffd\u05f4\u032c  |visitorid:"+sp.session.visitorId+" |status:"+sp.session.status.name());
			}
		}
		catch(Exception e){
			ErrorLogger.getInstance().log(className+"_DoVISITERSTATUS",e);
			Log.e(className, "_DoVISITERSTATUS", e.fillInStackTrace());
		}
	}
	/**
	 * Stores each listed operator in statusMap under its id, so a later entry replaces an earlier
	 * one with the same id. There is no try here, so a null operators list throws up to Dataload's
	 * catch and the rest of the list is skipped.
	 */
	private void handleOperatorStatus(SyncPacket sp){
		if(sp!=null)
		{
			for (Operator m : sp.operators) { 
				getGlobalData().statusMap.put(m.id,m);
				if(m.id.equals(getGlobalData().currentUserId))
				{
				}
			}
		}
	}
	/**
	 * Stores the operator's new entry in statusMap under its id.
	 */
	private void handleOperatorLogin(SyncPacket sp){
		if(sp!=null&&sp.operator!=null)
		{
			getGlobalData().statusMap.put(sp.operator.id,sp.operator);
			if(!sp.operator.id.equals(getGlobalData().currentUserId)&&sp.operator.status!=OperatorStatus.Hiding)
			{
			}
		}
	}
	/**
	 * Updates statusMap for the operator in the packet and stores any attached chat messages.
	 * Sessions carried in the packet are not stored.
	 */
	private void handleOperatorLogoff(SyncPacket sp){
		if(sp!=null)
		{
			if(sp.operator!=null)
			{
				getGlobalData().statusMap.put(sp.operator.id,sp.operator);
				if(!sp.operator.id.equals(getGlobalData().currentUserId)){
				}
			}
			if(sp.sessions!=null&&sp.sessions.size()>0)
			{
			}
			//消息区消息更新
			if(sp.chatMessages!=null&&sp.chatMessages.size()>0)
			{
				for (ChatMessage chatmsg1 : sp.chatMessages) { 
					getGlobalData().addChatInfoItem(chatmsg1);
				}
			}
		}
	}
	/**
	 * Shows the system-message toast for news with newsType -1, or when the login name appears in
	 * the semicolon-separated receivers.
	 */
	private void handleNews(SyncPacket sp){
		try
		{
			if(sp.news!=null)
			{
				if(sp.news.newsType==-1)
				{
					showRemind(Remind.ReceiveSystemMsg);
				}
				else if(sp.news.receivers!=null&&(";"+sp.news.receivers+";").indexOf(";"+getGlobalData().settings.loginName+";")>-1)
				{
					showRemind(Remind.ReceiveSystemMsg);
				}
				Log.d(className, "DoNEWS\u03f5\u0373\ufffd\ufffd\u03e2  |visitorid:"+sp.news.visitorId+" |newstype:"+sp.news.newsType);
			}
		}
		catch(Exception e){ 
			ErrorLogger.getInstance().log(className+"_DoNEWS",e);
			Log.e(className, "_DoNEWS", e.fillInStackTrace());
		}
	}
	private void handleSysMsg(SyncPacket sp){}
	/**
	 * Stores the distributed messages, tells the dialog tab with DoCHATDISTRIBUTE and then stores
	 * the session. Sound, vibration and the NewChat toast follow only when the session is assigned
	 * to the current user.
	 */
	private void handleChatDistribute(SyncPacket sp){
		try
		{
			if(sp.chatMessages!=null&&sp.chatMessages.size()>0)
			{
				for (ChatMessage chatmsg1 : sp.chatMessages) { 
					//添加chatinfo
					getGlobalData().addChatInfoItem(chatmsg1);
					
				}
			}
			if(sp.session!=null){
				Intent viewIntent = new Intent();
				viewIntent.setAction("com.Talrovan.DKB.TabDialog");
				viewIntent.putExtra("ACT", "DoCHATDISTRIBUTE");	
				viewIntent.putExtra("visitorid", sp.session.visitorId);
				getGlobalData().sendBroadcast(viewIntent);		
					
				getGlobalData().addSessionInfo(sp.session); 
				// equals is called on operatorId, so a session with a null operatorId throws and
				// is logged, and no alert is raised.
				if(sp.session.operatorId.equals(getGlobalData().currentUserId))
				{
					getGlobalData().playVisitorMsgSound();
					getGlobalData().vibrateOnAlert();
					
					showRemind(Remind.NewChat);
				}
				Log.d(className, "DoCHATDISTRIBUTE\ufffd\u0536\ufffd\ufffd\ufffd\ufffd\ufffd\u053b\ufffd  |visitorid:"+sp.session.visitorId+" |status:"+sp.session.status.name());
			}
			
		}
		catch(Exception e){
			ErrorLogger.getInstance().log(className+"_DoCHATDISTRIBUTE",e);
			Log.e(className, "_DoCHATDISTRIBUTE", e.fillInStackTrace());
		}
	}
	
	/**
	 * Stores every message and sends a single DoUPDATECHATINFO broadcast for the whole list if any
	 * message has a visitor id and belongs to the open chat session. Sessions in the packet are
	 * merged after the messages.
	 */
	private void handleUpdateChatInfo(SyncPacket sp){
		try
		{
			if(sp.chatMessages!=null&&sp.chatMessages.size()>0)
			{
				boolean isNewMsg = false;
				for (ChatMessage chatmsg1 : sp.chatMessages) { 
					//添加chatinfo
					getGlobalData().addChatInfoItem(chatmsg1);
					// sessionId is read only when visitorId is non-empty, because the
					// isNullOrEmpty check short-circuits first.
					if(!StringUtils.isNullOrEmpty(chatmsg1.visitorId) &&
							chatmsg1.sessionId.equals(getGlobalData().openChatSessionId)){
						isNewMsg=true;
					}
				}
				if(isNewMsg){
					Intent Intent=new Intent();
					Intent.setAction(className);
					Intent.putExtra("ACT", "DoUPDATECHATINFO");
					getGlobalData().sendBroadcast(Intent);
				}
			}
			if(sp.sessions!=null){
				getGlobalData().addSessionInfos(sp.sessions);
			}
			
		}
		catch(Exception e){ 
			ErrorLogger.getInstance().log(className+"_DoUPDATECHATINFO",e);
			Log.e(className, "_DoUPDATECHATINFO", e.fillInStackTrace());
		}
	}
	/**
	 * Stores the session first. The visitor-list broadcast goes out only when its status is Leave,
	 * while the chat screen gets DoVISITEROFFLINE for every packet that carries a session.
	 */
	private void handleVisitorOffline(SyncPacket sp){
		try
		{ 
			if(sp.session!=null)
			{
				getGlobalData().addSessionInfo(sp.session);
				
				if(sp.session.status==VisitorStatus.Leave){
					Intent Intent=new Intent();
					Intent.setAction(className);
					Intent.putExtra("ACT", "DoVISITEROFFLINE");
					Intent.putExtra("visitorid", sp.session.visitorId);
					getGlobalData().sendBroadcast(Intent);
				}

				Intent Intent=new Intent();
				Intent.setAction("com.Talrovan.DKB.ActivityChat");
				Intent.putExtra("ACT", "DoVISITEROFFLINE");
				Intent.putExtra("sessionid", sp.session.sessionId);
				getGlobalData().sendBroadcast(Intent);
				
				Log.d(className, "DoVISITEROFFLINE\ufffd\u00ff\ufffd\ufffd\ubfea  |visitorid:"+sp.session.visitorId+" |status:"+sp.session.status.name());
			}
			// The attached message is stored after the broadcasts, whether or not the packet had a
			// session.
			if(sp.chatMessage!=null)
			{
				ChatMessage chatmsg = sp.chatMessage; 
				getGlobalData().addChatInfoItem(chatmsg);
			}
		}
		catch(Exception e){
			ErrorLogger.getInstance().log(className+"_DoVISITEROFFLINE",e);
			Log.e(className, "_DoVISITEROFFLINE", e.fillInStackTrace());
		}
	}
	
	/**
	 * For each session, sends DoVISITORTIMEOUTCLOSED to the visit, leave and dialog tabs, the same
	 * three broadcasts as a timeout close. Unlike handleVisitorTimeoutClosed, it stores neither
	 * the sessions nor the messages.
	 */
	private void handleVisitorEndChat(SyncPacket sp){
		try
		{
			if(sp.chatMessages!=null&&sp.chatMessages.size()>0)
			{
			}
			if(sp.sessions!=null&&sp.sessions.size()>0)
			{
				for (SessionInfo dss : sp.sessions) { 
					Intent in1=new Intent();
					in1.setAction("com.Talrovan.DKB.TabVisit");
					in1.putExtra("ACT", "DoVISITORTIMEOUTCLOSED");
					in1.putExtra("visitorid", dss.visitorId); 
					getGlobalData().sendBroadcast(in1);
					
					Intent in=new Intent();
					in.setAction("com.Talrovan.DKB.TabLeave");
					in.putExtra("ACT", "DoVISITORTIMEOUTCLOSED");
					in.putExtra("visitorid", dss.visitorId); 
					getGlobalData().sendBroadcast(in);
					
					Intent viewIntent = new Intent();
					viewIntent.setAction("com.Talrovan.DKB.TabDialog");
					viewIntent.putExtra("ACT", "DoVISITORTIMEOUTCLOSED");
					viewIntent.putExtra("visitorid", dss.visitorId);
					getGlobalData().sendBroadcast(viewIntent);
					Log.d(className, "DoCHATDISTRIBUTE\ufffd\u0536\ufffd\ufffd\ufffd\ufffd\ufffd\u053b\ufffd  |visitorid:"+dss.visitorId+" |status:"+dss.status.name());
				}
			}
		}
		catch(Exception e){ 
			ErrorLogger.getInstance().log(className+"_DoVISITERENDCHAT",e);
			Log.e(className, "_DoVISITERENDCHAT", e.fillInStackTrace());
		}
	}
	/**
	 * Stores the messages and then the sessions, and only after that sends the three tab
	 * broadcasts for each session.
	 */
	private void handleVisitorTimeoutClosed(SyncPacket sp){
		try
		{
			if(sp.chatMessages!=null&&sp.chatMessages.size()>0)
			{
				for (ChatMessage chatmsg1 : sp.chatMessages) { 
					getGlobalData().addChatInfoItem(chatmsg1);
				}
			}
			
			// A non-null but empty list still goes to addSessionInfos and sends no broadcast.
			if(sp.sessions!=null)
			{
				getGlobalData().addSessionInfos(sp.sessions);
				for (SessionInfo dss : sp.sessions) { 
					Intent in1=new Intent();
					in1.setAction("com.Talrovan.DKB.TabVisit");
					in1.putExtra("ACT", "DoVISITORTIMEOUTCLOSED");
					in1.putExtra("visitorid", dss.visitorId); 
					getGlobalData().sendBroadcast(in1);
					
					Intent in=new Intent();
					in.setAction("com.Talrovan.DKB.TabLeave");
					in.putExtra("ACT", "DoVISITORTIMEOUTCLOSED");
					in.putExtra("visitorid", dss.visitorId); 
					getGlobalData().sendBroadcast(in);
					
					Intent viewIntent = new Intent();
					viewIntent.setAction("com.Talrovan.DKB.TabDialog");
					viewIntent.putExtra("ACT", "DoVISITORTIMEOUTCLOSED");
					viewIntent.putExtra("visitorid", dss.visitorId);
					getGlobalData().sendBroadcast(viewIntent);
					
					Log.d(className, "\ufffd\ufffd\u02b1\ufffd\ufffd\u00fb\ufffd\u0575\ufffd\ufffd\u00ff\ufffd\ufffd\ufffd\u03e2\ufffd\ufffd\u02b1\ufffd\u0631\ufffd  |visitorid:"+dss.visitorId+" |status:"+dss.status.name());
				}
			}
		}
		catch(Exception e){
			ErrorLogger.getInstance().log(className+"_DoVISITORTIMEOUTCLOSED",e);
			Log.e(className, "_DoVISITORTIMEOUTCLOSED", e.fillInStackTrace());
		}
	}
	/**
	 * Each stored message sends its own DoUPDATEVISITORS broadcast, so a list of three messages
	 * for one visitor sends three broadcasts.
	 */
	private void handleChatBegin(SyncPacket sp){
		try
		{
			if(sp.chatMessages!=null&&sp.chatMessages.size()>0)
			{
				for (ChatMessage chatmsg1 : sp.chatMessages) { 
					//添加chatinfo
					getGlobalData().addChatInfoItem(chatmsg1);
					Intent in1=new Intent();
					in1.setAction(className);
					in1.putExtra("ACT", "DoUPDATEVISITORS");
					in1.putExtra("visitorid", chatmsg1.visitorId); 
					getGlobalData().sendBroadcast(in1);
				}
			}
			if(sp.session!=null)
			{
				getGlobalData().addSessionInfo(sp.session);
				// Only the operator the chat is assigned to gets the NewChat toast.
				if(sp.session.operatorId.equals(getGlobalData().currentUserId))
				{
					//提示
					showRemind(Remind.NewChat);
				}
			}
		}
		catch(Exception e){
			ErrorLogger.getInstance().log(className+"_DoCHATBEGIN",e);
			Log.e(className, "_DoCHATBEGIN", e.fillInStackTrace());
		}
	}
	/**
	 * Merges a site snapshot in a fixed order: sessions, operator statuses, chat messages, then
	 * session messages. DoUPDATEVISITORS is sent only when sessions is non-empty, and then once
	 * per key of privateChats rather than once per session.
	 */
	private void handleSiteData(SyncPacket sp){
		try{
			getGlobalData().addSessionInfos(sp.sessions);
			if(sp.operators!=null&&sp.operators.size()>0)
			{
				for (Operator l : sp.operators) { 
					getGlobalData().statusMap.put(l.id,l);
				}
			}
			if(sp.chatMessages!=null&&sp.chatMessages.size()>0)
			{
				for (ChatMessage chatmsg : sp.chatMessages) { 
					getGlobalData().addChatInfoItem(chatmsg); 
				}
			}
			if(sp.sessionMessages!=null&&sp.sessionMessages.size()>0){
				for (SessionMessage dss : sp.sessionMessages) { 
					getGlobalData().addSessionMessage(dss);
				}
			}
			if(sp.sessions!=null&&!sp.sessions.isEmpty()){
		    	for(String key:getGlobalData().privateChats.keySet()){
					Intent in1=new Intent();
					in1.setAction(className);
					in1.putExtra("ACT", "DoUPDATEVISITORS");
					in1.putExtra("visitorid", key); 
					getGlobalData().sendBroadcast(in1);
		       }
		    }
		}
		catch(Exception e){
			ErrorLogger.getInstance().log(className+"_DoSITEDATA",e);
			Log.e(className, "_DoSITEDATA", e.fillInStackTrace());
		}
	}
	/**
	 * Stores the session, shows the VisitorEnterWebsite toast, posts a notification carrying the
	 * session id and the main screen's action, and then broadcasts DoUPDATEVISITORS.
	 */
	private void handleNewSession(SyncPacket sp){
		try{
			if(sp.session!=null)
			{
				getGlobalData().addSessionInfo(sp.session); 
				//提示
				showRemind(Remind.VisitorEnterWebsite);
				//通知
				getGlobalData().showNotificationTo(getGlobalData().getString(R.string.Main5),
						getGlobalData().getString(R.string.Main18),
						sp.session.sessionId,
						"com.Talrovan.DKB.Main");
				//添加visitor
				Intent in=new Intent();
				in.setAction(className);
				in.putExtra("ACT", "DoUPDATEVISITORS");
				in.putExtra("visitorid", sp.session.visitorId); 
				getGlobalData().sendBroadcast(in);
				Log.d(className, "\ufffd\u00b5\ufffd\u04bb\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd  |visitorid:"+sp.session.visitorId+" |status:"+sp.session.status.name());
			}
			// Session messages are stored even when the packet has no session.
			if(sp.sessionMessages!=null&&sp.sessionMessages.size()>0)
			{
				for (SessionMessage ds : sp.sessionMessages) { 
					getGlobalData().addSessionMessage(ds);
				}
			}
		}
		catch(Exception e){
			ErrorLogger.getInstance().log(className+"_DoNEWSESSION",e);
			Log.e(className, "_DoNEWSESSION", e.fillInStackTrace());
		}
	}
	/**
	 * Does the same as handleNewSession, without the toast and the notification.
	 */
	private void handleNewTrack(SyncPacket sp){
		try
		{ 
			if(sp.session!=null)
			{ 
				getGlobalData().addSessionInfo(sp.session);
				//添加visitor
				Intent in=new Intent();
				in.setAction(className);
				in.putExtra("ACT", "DoUPDATEVISITORS");
				in.putExtra("visitorid", sp.session.visitorId); 
				getGlobalData().sendBroadcast(in);
	
				Log.d(className, "\ufffd\u00b9\ucf23  |visitorid:"+sp.session.visitorId+" |status:"+sp.session.status.name());
			}
			if(sp.sessionMessages!=null&&sp.sessionMessages.size()>0)
			{
				for (SessionMessage ds : sp.sessionMessages) { 
					getGlobalData().addSessionMessage(ds);
				}
			}
		}
		catch(Exception e){ 
			ErrorLogger.getInstance().log(className+"_DoNEWTRACK",e);
			Log.e(className, "_DoNEWTRACK", e.fillInStackTrace());
		}
	}
	/**
	 * Sound, vibration and DoCHATREQUEST happen only when a session is present. The
	 * VisitorEnterChatQueue toast shows for every CHATREQUEST packet, even one with no session and
	 * no messages.
	 */
	private void handleChatRequest(SyncPacket sp){
		try
		{
			if(sp.chatMessages!=null&&sp.chatMessages.size()>0)
			{
				for (ChatMessage chatmsg1 : sp.chatMessages) { 
					getGlobalData().addChatInfoItem(chatmsg1);
					Intent in1=new Intent();
					in1.setAction(className);
					in1.putExtra("ACT", "DoUPDATEVISITORS");
					in1.putExtra("visitorid", chatmsg1.visitorId); 
					getGlobalData().sendBroadcast(in1);
				}
			}
			if(sp.session!=null)
			{
				getGlobalData().playVisitorMsgSound();
				getGlobalData().vibrateOnAlert();
				Intent in=new Intent();
				in.setAction(className);
				in.putExtra("ACT", "DoCHATREQUEST");
				in.putExtra("visitorid", sp.session.visitorId); 
				Log.d(className, "\ufffd\u00ff\u0374\udabe\udeb6\u053b\ufffd\ufffd\ufffd\ufffd\ufffd  |visitorid:"+sp.session.visitorId+" |status:"+sp.session.status.name());
				getGlobalData().sendBroadcast(in);
				getGlobalData().addSessionInfo(sp.session);
				
			}
			//提示收到客户请求
			showRemind(Remind.VisitorEnterChatQueue);
		}
		catch(Exception e){ 
			ErrorLogger.getInstance().log(className+"_DoCHATREQUEST",e);
			Log.e(className, "_DoCHATREQUEST", e.fillInStackTrace());
		}
	}
	/**
	 * Stores the session and broadcasts DoUPDATEVISITORS, then stores any attached messages. No
	 * sound, vibration or toast is raised.
	 */
	private void handleUpdateVisitors(SyncPacket sp){
		try
		{
			if(sp.session!=null)
			{
				getGlobalData().addSessionInfo(sp.session);
				//添加visitor
				Intent in=new Intent();
				in.setAction(className);
				in.putExtra("ACT", "DoUPDATEVISITORS");
				in.putExtra("visitorid", sp.session.visitorId); 
				getGlobalData().sendBroadcast(in);
				Log.d(className, "\ufffd\ufffd\ufffd\u00b7\u00ff\ufffd\ufffd\ufffd\u03e2 |visitorid:"+sp.session.visitorId+" |status:"+sp.session.status.name());
			}
			if(sp.chatMessages!=null&&sp.chatMessages.size()>0 )
			{
				for (ChatMessage chatmsg1 : sp.chatMessages) { 
					getGlobalData().addChatInfoItem(chatmsg1); 
				}
			}
		}
		catch(Exception e){
			ErrorLogger.getInstance().log(className+"_DoUPDATEVISITORS",e);
			Log.e(className, "_DoUPDATEVISITORS", e.fillInStackTrace());
		}
	}
	//座席内部消息接收
	private void handleOperatorInnerMsg(SyncPacket sp){ 
		// The message is stored even when it is not addressed to this operator.
		if(sp!=null&&sp.chatMessage!=null)
		{
			//添加chatinfo
			ChatMessage chatmsg = sp.chatMessage; 
			getGlobalData().addChatInfoItem(chatmsg);

			// receiverId holds ids wrapped in '#'. For example, with "#12#15#", user 12 matches
			// "#12#", but user 1 does not, since "#1#" is absent. A message whose visitorId equals
			// the current user's id raises no alert.
			if(chatmsg.receiverId.indexOf("#"+getGlobalData().currentUserId+"#")>-1 && !sp.chatMessage.visitorId.equals(getGlobalData().currentUserId))
			{
				// The chat screen is told only when this message belongs to the open session
				// (openChatSessionId).
				if(chatmsg.sessionId.equals(getGlobalData().openChatSessionId)){
				
				
					Intent Intent=new Intent();
					Intent.setAction("com.Talrovan.DKB.ActivityChat");
					Intent.putExtra("ACT", "DoOPERATORINNERMSG");
					Intent.putExtra("sessionid", sp.chatMessage.sessionId);
					getGlobalData().sendBroadcast(Intent);
				}
				
				
				getGlobalData().playVisitorMsgSound();
				getGlobalData().vibrateOnAlert();
				Intent viewIntent = new Intent();
				viewIntent.setAction("com.Talrovan.DKB.TabDialog");
				viewIntent.putExtra("ACT", "DoOPERATORINNERMSG");
				// The dialog tab receives the whole receiverId string as its visitorid extra.
				viewIntent.putExtra("visitorid",sp.chatMessage.receiverId);
				getGlobalData().sendBroadcast(viewIntent);
				
				showRemind(Remind.ReceiveOperaotrMsg);
			}
		}
	}
	/**
	 * Always stores the message and the session when present. The alerts depend on the session's
	 * visitorId.
	 */
	private void handleInsiderChatRequest(SyncPacket sp){ 
		if(sp!=null)
		{
				//添加chatinfo
				if(sp.chatMessage!=null)
				{
					getGlobalData().addChatInfoItem(sp.chatMessage);
				}
				//添加visitor
				if(sp.session!=null)
				{
					getGlobalData().addSessionInfo(sp.session);
					// Uses the same '#'-wrapped rule as inner messages: visitorId "#12#15#" makes
					// users 12 and 15 hear the sound, get the vibration, receive
					// DoINSIDERCHATREQUEST and see the NewChat toast.
					if(sp.session.visitorId.indexOf("#"+getGlobalData().currentUserId+"#")>-1)
					{
						getGlobalData().playNewVisitorSound();
						getGlobalData().vibrateOnNewMessage();
						Intent in=new Intent();
						in.setAction(className);
						in.putExtra("ACT", "DoINSIDERCHATREQUEST");
						in.putExtra("visitorid", sp.session.visitorId); 
						getGlobalData().sendBroadcast(in);
						Log.d(className, "\ufffd\u06b2\ufffd\ufffd\u053b\ufffd\ufffd\ufffd\ufffd\ufffd |visitorid:"+sp.session.visitorId+" |status:"+sp.session.status.name());
						showRemind(Remind.NewChat);
					}
				}
		}
	}
	/**
	 * Stores the visitor's message and then notifies in three ways. The chat screen and a
	 * notification are used only when the message belongs to the open session. The dialog tab is
	 * told every time. Sound, vibration and toast come only when receiverId equals the current
	 * user's id exactly, unlike the '#'-wrapped match used for operator messages.
	 */
	private void handleVisitorMsg(SyncPacket sp){ 
		try
		{
				//添加chatinfo
				if(sp.chatMessage!=null)
				{
					ChatMessage chatmsg = sp.chatMessage;
					getGlobalData().addChatInfoItem(chatmsg); 
					if(chatmsg.sessionId.equals(getGlobalData().openChatSessionId))
					{
						Intent Intent=new Intent();
						Intent.setAction("com.Talrovan.DKB.ActivityChat");
						Intent.putExtra("ACT", "DoVISITORMSG");
						Intent.putExtra("sessionid", sp.chatMessage.sessionId);
						getGlobalData().sendBroadcast(Intent);
						getGlobalData().showNotification(getGlobalData().getString(R.string.Main5),
								getGlobalData().getString(R.string.Main21),
								chatmsg.sessionId
								);
					} 
					Intent viewIntent = new Intent();
					viewIntent.setAction("com.Talrovan.DKB.TabDialog");
					viewIntent.putExtra("ACT", "DoVISITORMSG");
					viewIntent.putExtra("visitorid", sp.chatMessage.visitorId);
					getGlobalData().sendBroadcast(viewIntent);
					
					if(sp.chatMessage.receiverId.equals(getGlobalData().currentUserId))
					{
						getGlobalData().playVisitorMsgSound();
						getGlobalData().vibrateOnAlert();
						
						//提示
						showRemind(Remind.ReceiveVisitorMsg);
					}
				}
		}
		catch(Exception e){
			ErrorLogger.getInstance().log(className+"_DoVISITORMSG",e);
			Log.e(className, "_DoVISITORMSG", e.fillInStackTrace());
		}
	}
	/**
	 * Maps a Remind value to its string resource and shows it as a long toast. s stays 0 for any
	 * value not listed, and 0 is never a valid resource id, so those reminds show nothing. A null
	 * remind throws on equals and is caught and logged.
	 */
	private void showRemind(Remind remind){
		try{
			int s=0;
			if(remind.equals(Remind.VisitorEnterWebsite)){ 
				s=R.string.Main18;
			}else if(remind.equals(Remind.VisitorEnterChatQueue)){
				s=R.string.Main19;
			}else if(remind.equals(Remind.NewChat)){ 
				s=R.string.Main20;
			}else if(remind.equals(Remind.ReceiveVisitorMsg)){
				s=R.string.Main21;
			}else if(remind.equals(Remind.ReceiveOperaotrMsg)){
				s=R.string.Main23;
			}else if(remind.equals(Remind.OperatorOnLine)){
				s=R.string.Main24;
			}else if(remind.equals(Remind.OperatorOffLine)){
				s=R.string.Main25;
			}else if(remind.equals(Remind.ReceiveSystemMsg)){
				s=R.string.Main22; 
			}
			
			if(s!=0){
				String msg=getGlobalData().getString(s);
				Toast.makeText(getGlobalData(),msg, Toast.LENGTH_LONG).show();
			}
		}catch(Exception e){
			ErrorLogger.getInstance().log(className+"_StatusRemind",e);
			Log.e(className, "_StatusRemind", e.fillInStackTrace());
		}
		
	}
}
