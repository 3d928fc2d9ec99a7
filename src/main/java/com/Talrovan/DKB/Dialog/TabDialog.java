/*
 * Shows the current user's open dialogs in a ListActivity backed by DialogArrayAdapter over the
 * contacts list. Entries are visitor ids keyed into GlobalData.privateChats, or group keys "<group
 * id>|group". The list changes only through broadcasts. MainBroadcastReceiver, registered in
 * onCreate and unregistered in onDestroy, maps each ACT command to updateVistList, removeVist, a
 * group-key add or a full clear. The Refresh action runs refreshVistList, which drops entries that
 * no longer resolve.
 */
package com.Talrovan.DKB.Dialog;

import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;

import com.Talrovan.DKB.R;
import com.BrinoRia.Enum.VisitorStatus;
import com.BrinoRia.GroupMember;
import com.BrinoRia.Operator;
import com.Utility.lib.ErrorLogger;
import com.Utility.lib.StringUtils;
import com.android.business.GlobalData;
import com.android.business.VisitorSession;

import java.util.ArrayList;
import java.util.List;

public class TabDialog extends ListActivity{

	private String tag = this.getClass().getName();
	private IntentFilter mIntentFilter;
	private MainBroadcastReceiver mReceiver;
	/**
	 * GlobalData is the application object, so each call casts the application context to reach
	 * the shared chat state.
	 */
	private GlobalData global(){
		return (GlobalData) this.getApplicationContext();
	}
    /**
     * The adapter's backing list, so contains checks here see the adapter's add and remove.
     */
    List<String> contacts;
    DialogArrayAdapter dialog_adapter;
     
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    contacts = new ArrayList<String>();
        dialog_adapter=new DialogArrayAdapter(TabDialog.this, R.layout.tab_dialog,contacts,this.global());
 
        setListAdapter(dialog_adapter);     
        
        mIntentFilter = new IntentFilter(); 
        mIntentFilter.addAction("com.Talrovan.DKB.Main.logoff");
        mIntentFilter.addAction("com.Talrovan.DKB.TabDialog"); 
        mIntentFilter.addAction("com.android.business.SynchDataCallBack");
        mIntentFilter.addAction("com.Talrovan.DKB.Refresh");
        mReceiver = new MainBroadcastReceiver();
        // The export flag exists from Android 13; RECEIVER_NOT_EXPORTED keeps broadcasts from
        // other apps out of this receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mReceiver, mIntentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mReceiver, mIntentFilter);
        }
	}
	
	@Override 
	protected void onStart()
	{
		super.onStart();
		Log.d(tag, "CurrentActivityName_"+global().currentActivityName);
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
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Matches the registration in onCreate, so the receiver stops touching the adapter once
		// the activity is gone.
		unregisterReceiver(mReceiver); 
		Log.d(tag, "onDestroy");
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) 
		{
           
        }
		// Returns false for every key, so this activity reports no key as handled.
		return false;
	}
	
	/**
	 * Adds a private chat only if the current user owns it, or if its owner is in the user's
	 * '|'-separated blockedList. Wrapping both sides in '|' matches whole ids: "|a|b|" contains
	 * "|b|" but not "|ab|". Duplicates are skipped, and an unknown id throws and is only logged.
	 */
	public void updateVistList(String visitorid){
		try {
			VisitorSession privateChatsession = global().privateChats.get(visitorid);
			Operator owner=global().statusMap.get(global().currentUserId);
		    if (privateChatsession.lastSessionInfo.ownerId.equals(global().currentUserId) || ("|"+owner.blockedList+"|").indexOf("|"+privateChatsession.lastSessionInfo.ownerId+"|")!=-1) {	
		    	if (!contacts.contains(visitorid))
			   	  dialog_adapter.add(visitorid);
			    // Notifies even when the id was already listed, so the existing row redraws with
			    // new content.
			    dialog_adapter.notifyDataSetChanged();
		      }
		} catch (Exception e) {
      		Log.d(tag, "updateVistList"+visitorid, e);
		}
	}
	
	public void refreshVistList(){
		try {
			 
			 // Pruning runs only when both lists are non-empty; otherwise the list is just
			 // redrawn.
			 if(contacts.size()>0 && !global().privateChats.isEmpty()){
				 // iterate over a copy: removing from the adapter modifies contacts
				 List<String> contacts2 = new ArrayList<String>(contacts);
				  for(String visitorid:contacts2){
					  if(global().privateChats.containsKey(visitorid)){
						  VisitorSession visitorSession=global().privateChats.get(visitorid);	
						   // Private chats whose visitor has left or is only visiting are dropped.
						   if(visitorSession.lastSessionInfo.status.equals(VisitorStatus.Leave)||visitorSession.lastSessionInfo.status.equals(VisitorStatus.OnlyVisit))
							   dialog_adapter.remove(visitorid);
					  }else{
						  String[] sArray=visitorid.toString().split("\\|", -1);
						  // A non-private entry stays only if it is a group key whose group id is
						  // in groupChats.
						  if(!(sArray!=null&&sArray.length>1&&global().groupChats.containsKey(sArray[0]))){
						 	    dialog_adapter.remove(visitorid);
						    }
					  }
				  }
		     }
			 dialog_adapter.notifyDataSetChanged();
		} catch (Exception e) {
			Log.d(tag, "refreshVistList", e);
		}
	}
	
	public void removeVist(String visitorid){
		try {
			// The contains check skips the remove and redraw for ids not in the list.
			if(contacts.contains(visitorid)){
	      		   dialog_adapter.remove(visitorid);
				   dialog_adapter.notifyDataSetChanged();
			   }
		} catch (Exception e) {
      		Log.d(tag, "removeVist", e);
		}
	}
	
	class MainBroadcastReceiver extends BroadcastReceiver {  
	    @Override
	    public void onReceive(Context context, Intent intent) {  
	    	String Action = intent.getAction();	
	    	try {
			    // Refresh carries no ACT extra and is matched by its action alone.
			    if(Action!=null&&Action.equals("com.Talrovan.DKB.Refresh")){
			    	refreshVistList();
			    }else if(intent.getStringExtra("ACT")!=null){
			    	String cmd = intent.getStringExtra("ACT");
			    	String visitorid = intent.getStringExtra("visitorid");
					if(cmd.equals("logoff")){
						// Logoff empties the whole list.
						dialog_adapter.clear();
					}else if(cmd.equals("DoGROUPCHATMSG")){
						if(visitorid!=null){
							String[] sArray=visitorid.toString().split("\\|", -1);
							if(sArray.length>1){
				    			// The first field is the group id. The entry is keyed by it plus
				    			// "|group", the "<group id>|..." key the adapter draws as a group row.
				    			if (!contacts.contains(sArray[0]+"|group"))
				    				dialog_adapter.add(sArray[0]+"|group");
				    			dialog_adapter.notifyDataSetChanged();
							}
						}
					}else if(cmd.equals("DoCHATDISTRIBUTE")){
						updateVistList(visitorid);
					}else if(cmd.equals("DoVISITORMSG")){
						updateVistList(visitorid);
					}else if(cmd.equals("DoCHATREQUEST")){
						updateVistList(visitorid); 
					}else if(cmd.equals("DoVISITEROFFLINE")){
						removeVist(visitorid);
					}else if(cmd.equals("DoVISITORTIMEOUTCLOSED")){
						removeVist(visitorid); 
					}else if(cmd.equals("DoUPDATEVISITORS")){
						// The visitor's status decides: Leave removes the entry, Waiting or
						// Chatting adds it, and OnlyVisit or any other status changes nothing.
						if(global().privateChats.containsKey(visitorid)){
							VisitorSession visitorSession = global().privateChats.get(visitorid);
							if(visitorSession.lastSessionInfo!=null && visitorSession.lastSessionInfo.status!=VisitorStatus.OnlyVisit){
								// 删除会话
								if(visitorSession.lastSessionInfo.status==VisitorStatus.Leave){
						    	   removeVist(visitorid);
								}else if(visitorSession.lastSessionInfo.status==VisitorStatus.Waiting || visitorSession.lastSessionInfo.status==VisitorStatus.Chatting){
								   updateVistList(visitorid);
								}
							}
						}
					}else if(cmd.equals("DoINSIDERCHATREQUEST")){
						updateVistList(visitorid); 
					}else if(cmd.equals("DoOPERATORINNERMSG")){
						updateVistList(visitorid);
					}
			    }
	    	} catch (Exception e) {
        		// Errors are logged so one bad broadcast does not escape onReceive.
        		ErrorLogger.getInstance().log(tag+"_onReceive", e);
			}
	    }  
	   
	}
	/**
	 * Only delegates: contacts is not saved, so a recreated activity starts with an empty list.
	 */
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
 	}
}
