/*
 * Renders the chat dialog list. Each item string is either a group key "<group id>|..." or a
 * visitor id keyed into global.privateChats. getView resolves each item against the shared
 * GlobalData and fills a row with name, time, message count and a short preview; an item that no
 * longer resolves is drawn as a blank View. Rows carry their session id in view tags.
 * DialogOnClickListener reads those tags to open the private or group chat screen.
 * StopDialogOnClickListener reads the stop button's tag to either end the chat or broadcast that
 * the visitor went offline.
 */
package com.Talrovan.DKB.Dialog;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.Talrovan.DKB.Chat.ActivityChat;
import com.Talrovan.DKB.Chat.ActivityGroupChat;
import com.Talrovan.DKB.R;
import com.BrinoRia.Enum.SessionType;
import com.BrinoRia.Enum.VisitorStatus;
import com.BrinoRia.CategoryInfo;
import com.BrinoRia.ChatMessage;
import com.BrinoRia.SessionInfo;
import com.Utility.lib.DateUtil;
import com.Utility.lib.ErrorLogger;
import com.Utility.lib.StringUtils;
import com.android.business.ChatRequest;
import com.android.business.ChatSession;
import com.android.business.Constants;
import com.android.business.GlobalData;
import com.android.business.GroupChatHistory;
import com.android.business.PermissionChecker;
import com.android.business.ResourceLookup;
import com.android.business.VisitorSession;

import java.util.Date;
import java.util.List;

public class DialogArrayAdapter extends ArrayAdapter<String>{
	  
	 /**
	  * Class name, used as the log tag and as the prefix of the names passed to ErrorLogger.
	  */
	 private String tag = this.getClass().getName();
	 /**
	  * One holder shared by every row: getView refills it from the current row's views on each
	  * call, so its fields only describe the row drawn last.
	  */
	 ViewHolder vh=new ViewHolder();
	 /**
	  * The same list handed to ArrayAdapter, so add and remove on the adapter change what getItem
	  * reads here.
	  */
	 private List<String> arryDialogItem;
	 private int resourceId;
	 Context _context;
	 private GlobalData global;
	 /**
	  * Both listeners are created once and shared by all rows; they find the session to act on
	  * from the clicked view's tags, not from a list position.
	  */
	 private DialogOnClickListener DialogOnClick=new DialogOnClickListener();
	 private StopDialogOnClickListener StopDialogOnClick=new StopDialogOnClickListener();
	 
	 /**
	  * AM/PM labels are passed to DateUtil.formatTime; Res_Count is a format string that takes the
	  * message count.
	  */
	 private String Res_AM;
	 private String Res_PM;
	 private String Res_Count;
	 
	 /**
	  * The three strings are looked up once here rather than on every getView call.
	  */
	 public DialogArrayAdapter(Context context, int textViewResourceId,List<String> objects,GlobalData global) {
		 super(context, textViewResourceId,objects);
		 this.global=global;
		 arryDialogItem = objects;
		 this._context = context;
		 this.resourceId = textViewResourceId;	
		 
		 Res_AM=getContext().getString(R.string.AM);
		 Res_PM=getContext().getString(R.string.PM);
		 Res_Count=getContext().getString(R.string.dialog_Counts);
	}
	@Override
	 public String getItem(int position){
		 return arryDialogItem.get(position);
	 }
	@SuppressWarnings("deprecation")
	@Override
	 public View getView(int position, View convertView, ViewGroup parent){
		RelativeLayout view = null;
		CategoryInfo c = new CategoryInfo();
		final String strID=this.getItem(position);
		try {
			if(null == strID || strID == null){
		    	return new View(_context);
		    }
			// The -1 limit keeps trailing empty fields, so "g1|group" gives ["g1","group"] and
			// even "g1|" gives two fields; both are treated as group keys with groupid "g1". A
			// string with no '|' gives one field and is looked up as a private chat.
			String[] sArray=strID.toString().split("\\|", -1);
			String groupid="";
			if(sArray.length>1){
				groupid=sArray[0];
				c = global.dataStore.getCategory(groupid);
				if(null == c || c == null ){
			    	return new View(_context);
			    }
			}else{
				if(!global.privateChats.containsKey(strID)){
					return new View(_context);
				}
			}
	        LayoutInflater inflater=LayoutInflater.from(getContext());	        
	        // A blank View handed back for an unresolved entry is no row, so a new row is inflated.
	        if (!(convertView instanceof RelativeLayout)) {
	        	 try{
	            // Inflating with the parent and false gives the row layout params without adding
	            // it to the parent; the ListView adds it.
	            view=(RelativeLayout)inflater.inflate(resourceId, parent, false);
	            // The row click listener is only set on fresh rows; recycled rows already carry
	            // it.
	            view.setOnClickListener(DialogOnClick);
	        	 }catch (Exception e){
	                 ErrorLogger.getInstance().log(tag+"_getView",e);
	         		 Log.e(tag,"_getView", e.fillInStackTrace());
	        	 }
	        }else{
	        	view=(RelativeLayout)convertView;}
	        if (view!=null) {	        	
	        	   vh.ip_location=(TextView)view.findViewById(R.id.IPlocation);
	        	   vh.last_time=(TextView)view.findViewById(R.id.time);	        	   
	        	   vh.message_count=(TextView)view.findViewById(R.id.message_count);
	               vh.visit_message=(TextView)view.findViewById(R.id.message);
	               vh.img=(ImageButton)view.findViewById(R.id.dialog_Imgbutton);
	               vh.img_stop=(ImageView)view.findViewById(R.id.dialog_Img_Stop);
	               vh.img_stop.setOnClickListener(StopDialogOnClick);
	               vh.mobile=(ImageView)view.findViewById(R.id.visit_mobile_img);
	               vh.return_visitor=(ImageView)view.findViewById(R.id.visit_return_img);	              
	               // Both icons are hidden first so a recycled row does not keep a previous
	               // visitor's icons; the private branch turns them back on only when they apply.
	               vh.mobile.setVisibility(View.INVISIBLE);
	               vh.return_visitor.setVisibility(View.INVISIBLE);
	               if(sArray.length>1){
	            	  // Group rows never show the stop button.
	            	  vh.img_stop.setVisibility(View.INVISIBLE);
					  vh.img.setImageDrawable(global.getResources().getDrawable(R.drawable.dialog_gorup_icon));
					  vh.ip_location.setText(c.name);
		        	  GroupChatHistory groupChat=global.getGroupChat(groupid);		        	  
		        	  // Group rows are tagged under tag_first. The click listener tries tag_second
		        	  // first, so a recycled private row's tag_second is cleared.
		        	  view.setTag(R.id.tag_first,groupChat.sessionId);
		        	  view.setTag(R.id.tag_second,null);
		        	  vh.last_time.setText(DateUtil.formatTime(groupChat.lastMessage.time,Res_AM,Res_PM));
		        	  String count = String.format(Res_Count, groupChat.messages.size());
					  vh.message_count.setText(count);
					  CharSequence msg = Html.fromHtml(groupChat.lastMessage.content,imageGetter, null);
					  // The HTML is rendered first, using imageGetter, and then cut. A
					  // 20-character text becomes its first 15 characters plus "...", 18 in all;
					  // newlines are removed after cutting.
					  if(msg.length()>15) msg = msg.subSequence(0, 15) + "...";
					  vh.visit_message.setText(msg.toString().replace("\n", ""));
	                }else{
					if(global.privateChats.containsKey(strID)){
					vh.img.setImageDrawable(global.getResources().getDrawable(R.drawable.dialog_icon));
					VisitorSession privateChatsession = global.privateChats.get(strID);	
					// Without a session id there is nothing to open, so it renders as an empty View.
					if (null==privateChatsession.lastSessionInfo || privateChatsession.lastSessionInfo == null || StringUtils.isEmpty(privateChatsession.lastSessionInfo.sessionId)) {
						return new View(_context);
		            }
					// Fallbacks: the name stays blank when there is no SessionInfo. Preview and
					// time stay empty and now when the session has no chat room or message yet.
					String name=" ";
					String message = "";
					Date ltime = new Date();
					int count=0;
					// A chat room exists once a message of this session arrived; the row text and
					// tags below are set either way.
					if(global.chatRooms.containsKey(privateChatsession.lastSessionInfo.sessionId)){
					ChatSession chat = global.chatRooms.get(privateChatsession.lastSessionInfo.sessionId);
					count=chat.messages.size();
					 // The last message gives the preview and the time.
					 if(count>0){
						ChatMessage lastMsg = chat.messages.get(count - 1);
						message = lastMsg.content;
						ltime = lastMsg.time;
					 }
					}
	            // The first SessionInfo gives the name: an insider chat shows its title as is,
	            // while other sessions get the mobile and returning-visitor icons and a name from
	            // formatName.
	            if(!privateChatsession.sessionInfos.isEmpty())
	            {
	            	SessionInfo s = privateChatsession.sessionInfos.get(0);
	            	if(s.sessionType==SessionType.InsiderChat){
	                	  name = s.title;
	                  }else{
	                	  if(!StringUtils.isEmpty(s.visitorPhone)&&StringUtils.isMobile(s.visitorPhone)){
	                		  vh.mobile.setVisibility(View.VISIBLE);
	                	  }else{
	                		  vh.mobile.setVisibility(View.INVISIBLE);	 
	                	  }
	                	  if(s.returnCount>0){
	                		  vh.return_visitor.setVisibility(View.VISIBLE);
	                	  }else{
	                		  vh.return_visitor.setVisibility(View.INVISIBLE);
	                	  }
	                	  name=StringUtils.formatName(s.title,s.region,global);
	                  }
	            }
	            
	            // DialogOnClickListener checks tag_second first, so a tag_first left from a
	            // recycled group row does not change where this row opens.
	            view.setTag(R.id.tag_second,privateChatsession.lastSessionInfo.sessionId);
	            
				// operatorIds is a '#'-delimited string, and wrapping the id in '#' matches whole
				// ids only: "#12#34#" contains "#34#" but not "#3#". Only the owner or a listed
				// operator sees the stop button.
				if(privateChatsession.lastSessionInfo.operatorIds.indexOf("#"+global.currentUserId+"#")!=-1 || privateChatsession.lastSessionInfo.ownerId.equals(global.currentUserId)){
				  vh.img_stop.setVisibility(View.VISIBLE);
				}
				else{
				  vh.img_stop.setVisibility(View.INVISIBLE);
				}
				// The stop button's plain tag holds the session id that StopDialogOnClickListener
				// reads with getTag().
				vh.img_stop.setTag(privateChatsession.lastSessionInfo.sessionId);
	            // Shown as "[region] name", with name still " " when there is no SessionInfo.
	            vh.ip_location.setText(" ["+privateChatsession.lastSessionInfo.region+"] "+name);
	     	    vh.last_time.setText(DateUtil.formatTime(ltime,Res_AM,Res_PM));
	     	    String mcount = String.format(Res_Count, count);
				vh.message_count.setText(mcount);
				CharSequence msg = Html.fromHtml(message,imageGetter, null);
				if(msg.length()>15) msg = msg.subSequence(0, 15) + "...";
				vh.visit_message.setText(msg.toString().replace("\n", ""));  
		    }
		}			   
	        }
	    }catch (Exception e) {
	        ErrorLogger.getInstance().log(tag+"_getView",e);
	        Log.e(tag,"_getView", e.fillInStackTrace());
	    }
		return view;
	 }
	  
	 /**
	  * Child views of one row, looked up and filled by getView.
	  */
	 public final class ViewHolder{
		   public TextView  ip_location;
		   public TextView  last_time;
	       public TextView  message_count;
	       public TextView  visit_message;
	       public ImageButton img;
	       public ImageView img_stop;
	       public ImageView mobile;  
	       public ImageView return_visitor; 
	       public String visitID;
	}
	 
	 /**
	  * Resolves each image source in message HTML through ResourceLookup to a drawable; if the
	  * lookup fails, it logs and returns null.
	  */
	 Html.ImageGetter imageGetter=new Html.ImageGetter() {
			@Override
			public Drawable getDrawable(String source) {
				Drawable id = null;
				try{
					int resource_id=ResourceLookup.getResourceId(source);
					id = _context.getResources().getDrawable(resource_id);
					// Bounds are set to the intrinsic size because a drawable with unset bounds
					// has zero size when drawn inline.
					id.setBounds(0,0,id.getIntrinsicWidth(),id.getIntrinsicHeight());
				}catch (Exception e){
					Log.d(tag, "getDrawable",e);
				}
				return id;
			}
		};
	 
	 /**
	  * Row click: private rows (tag_second) open ActivityChat and group rows (tag_first) open
	  * ActivityGroupChat, both with the session id as "Sessionid".
	  */
	 class DialogOnClickListener implements View.OnClickListener{
		 @Override
		 public void onClick(View v) {	
		   try{
			 if(v.getTag(R.id.tag_second)!=null){
				 
			    String sessionID=v.getTag(R.id.tag_second).toString();
			    if(!StringUtils.isEmpty(sessionID)&&!global.privateChats.isEmpty()){
			      SessionInfo privateChatsession=null;
			      // Scans every private chat for this session id. The last match supplies the
			      // SessionInfo and also sets global.visitorId, which the accept request below
			      // uses.
			      for(VisitorSession visitorSession:global.privateChats.values())
			      {			    	  
			        if(visitorSession.lastSessionInfo!=null&&visitorSession.lastSessionInfo.sessionId.equals(sessionID)){			        	
			        	global.visitorId=visitorSession.lastSessionInfo.visitorId;
			        	privateChatsession=visitorSession.lastSessionInfo;
			        }			        
			     }
			      // Two checks against the current user's member time can block opening with a
			      // toast: an insider chat the user is not an operator of, and a default session
			      // the user does not own.
			      long jointime=global.findMemberById(global.statusMap.get(global.currentUserId).memberId).getTime();		        
			        if(privateChatsession.sessionType==SessionType.InsiderChat&&PermissionChecker.isWithin(jointime,Constants.k39)&&privateChatsession.operatorIds.indexOf("#"+global.currentUserId+"#")==-1){
			        	  Toast.makeText(_context,R.string.String82, Toast.LENGTH_LONG).show();			  
			        }else if(privateChatsession.sessionType==SessionType.Default&&PermissionChecker.isWithin(jointime,Constants.k33)&&!privateChatsession.ownerId.equals(global.currentUserId)){
			          Toast.makeText(_context,R.string.String83, Toast.LENGTH_LONG).show();
			        }else{
			         // A waiting visitor is accepted by sending "operatoraccept" before the chat
			         // screen opens.
			         if(privateChatsession!=null&&privateChatsession.status==VisitorStatus.Waiting){
			           ChatRequest cr = new ChatRequest();
			           cr.command="operatoraccept";
			           cr.operatorId=global.currentUserId;
			           cr.visitorId=global.visitorId;
			           com.android.business.ChatService.getInstance().send(cr);
			         }
			         Intent intent=new Intent(v.getContext(), ActivityChat.class);
			         intent.putExtra("Sessionid",sessionID);
			         v.getContext().startActivity(intent);
			        }  
			    }
			 }else if(v.getTag(R.id.tag_first)!=null){
				 
				 // Group rows open only while at least one group chat exists.
				 String sessionID=v.getTag(R.id.tag_first).toString();
				 if(!StringUtils.isEmpty(sessionID)&&!global.groupChats.isEmpty()){
					 
					 Intent intent=new Intent(v.getContext(), ActivityGroupChat.class);
			         intent.putExtra("Sessionid",sessionID);
			         v.getContext().startActivity(intent);
				 }
			 }
			}catch (Exception e) {
		        ErrorLogger.getInstance().log(tag+"_onClick",e);
		        Log.e(tag,"_onClick", e.fillInStackTrace());
		    }
		 }
		}
		 
		/**
		 * Stop button click on a private row.
		 */
		class StopDialogOnClickListener implements View.OnClickListener{
		 @Override
		 public void onClick(View v) {
		  try{
			if(v.getTag()!=null){
				String sessionid=v.getTag().toString();
				if(!StringUtils.isEmpty(sessionid)&&!global.privateChats.isEmpty()){
				 SessionInfo privateChatsession=null;
					String visitorsid="";
					 for(VisitorSession visitorSession:global.privateChats.values())
				     {
			        // The session is taken for ending only if the current user owns it or is a
			        // listed operator; otherwise only its visitor id is kept, for the offline
			        // broadcast.
			        if(visitorSession.lastSessionInfo!=null&&visitorSession.lastSessionInfo.sessionId.equals(sessionid) && (visitorSession.lastSessionInfo.ownerId.equals(global.currentUserId) || visitorSession.lastSessionInfo.operatorIds.indexOf("#"+global.currentUserId+"#")>-1))
			        	privateChatsession=visitorSession.lastSessionInfo;
			        else if(visitorSession.lastSessionInfo!=null&&visitorSession.lastSessionInfo.sessionId.equals(sessionid)){
			        	visitorsid=visitorSession.lastSessionInfo.visitorId;
			        }
					 }
			    // Only chatting sessions that have a region are ended; a default session sends
			    // "operatorendchat" and any other type sends "operatorendinsiderchat".
			    if(privateChatsession!=null && privateChatsession.region!=null&&privateChatsession.status==VisitorStatus.Chatting){			    	
			          ChatRequest cr = new ChatRequest();
			          if(privateChatsession.sessionType==SessionType.Default){
			          cr.command="operatorendchat";
			          }else{
				      cr.command="operatorendinsiderchat";
				    }
			          cr.operatorId=global.currentUserId;
			          cr.visitorId=privateChatsession.visitorId;
			          com.android.business.ChatService.getInstance().send(cr);	
				}else if(visitorsid!=null&&!visitorsid.equals("")){
					// TabDialog's receiver handles this action's DoVISITEROFFLINE command by
					// removing that visitor id from its list.
					Intent intent=new Intent();
					intent.setAction("com.Talrovan.DKB.TabDialog");
					intent.putExtra("ACT", "DoVISITEROFFLINE");
					intent.putExtra("visitorid",visitorsid);
					global.sendBroadcast(intent);
				}				
			  }
			}
		  }catch (Exception e) {
	        ErrorLogger.getInstance().log(tag+"StopDialog_OnClick_handler",e);
	        Log.e(tag,"StopDialog_OnClick_handler", e.fillInStackTrace());
		   }
		}}
		 
}
