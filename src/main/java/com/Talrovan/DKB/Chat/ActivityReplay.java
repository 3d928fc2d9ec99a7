/*
 * Quick reply screen. A spinner lists operator ids taken from the shared notifyMap, and selecting
 * one refills the expandable list rca with that operator's reply categories and their items.
 * operatorIds is built once in onCreate, and the listener indexes it by spinner position.
 */
package com.Talrovan.DKB.Chat;

import android.app.ActivityGroup;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.Spinner;

import com.Talrovan.DKB.R;
import com.BrinoRia.NotifyItem;
import com.BrinoRia.ReplyCategory;
import com.android.business.GlobalData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 快捷回复
 */
public class ActivityReplay extends ActivityGroup
{
	private ExpandableListView aReplay;
	private Spinner spinner;
	private replayArrayAdapter	adapter;
	/**
	 * Built in onCreate. The spinner adapter and the selection listener both index into it.
	 */
	private List<String> operatorIds;
	private replayContactsAdapter rca;

	private String tag = getClass().getName();

	private GlobalData global()
	{
		return (GlobalData) getApplicationContext();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_qick_replay);
		try
		{
			operatorIds = new ArrayList<String>();
			
			// Keys also in statusMap are kept, with the current user's id inserted at the front.
			// Of the other keys only "0" is kept, inserted at index 1 when the list is non-empty,
			// else at 0. Its final place depends on key order: keys 9, 0, 5 with 5 as current user
			// give 5, 9, 0.
			for(String operatorid:global().notifyMap.keySet()){
				if(global().statusMap.containsKey(operatorid)){
					if(operatorid.equals(""+global().currentUserId)){
						operatorIds.add(0, operatorid);
					}else{
						operatorIds.add(operatorid);
					}
				}else{
					if(operatorid.equals("0")){
						if(operatorIds.size()>0){
							operatorIds.add(1, operatorid);
						}else{
							operatorIds.add(0, operatorid);
						}
					}
				}
			}
			
			spinner = (Spinner) findViewById(R.id.replay_spinner_operator);
			adapter = new replayArrayAdapter(this,
		            		android.R.layout.simple_spinner_item,operatorIds,
		            		android.R.layout.simple_spinner_dropdown_item);
		    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		    spinner.setAdapter(adapter);
		    spinner.setOnItemSelectedListener(new SpinnerSelectedListener());
		    spinner.setVisibility(View.VISIBLE);
		    
		    aReplay = (ExpandableListView) findViewById(R.id.replay_expandableList);
			rca = new replayContactsAdapter(this);
			aReplay.setAdapter(rca);
			aReplay.setCacheColorHint(Color.TRANSPARENT);  //常用回复展开列表去除黑色背景

		}
		catch (Exception ex)
		{
			Log.d(tag, "onCreate",ex);
		}
	}

	public void onReplay_Back_Handler(View v)
	{
		this.onBackPressed();
	}
	
	
	class SpinnerSelectedListener implements AdapterView.OnItemSelectedListener
	{
		
		@Override
		public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id)
		{
			try
			{
				// The list is cleared first, so a selection with no notifyMap entry leaves it
				// empty.
				rca.clear();
				if(global().notifyMap.containsKey(operatorIds.get(position).toString())){
					String operatorid =operatorIds.get(position).toString();
					rca.setOperatorid(operatorid);
					List<NotifyItem> NotifyList = global().notifyMap.get(operatorid); 
					List<ReplyCategory> MessageList = global().messageMap.get(operatorid);
					// litems maps each group id to reply titles and mitems to their contents, both
					// in NotifyList order, so index i is the same reply in both. For example,
					// (group 3, "Hi", "Hello there") gives "3"→["Hi"] and "3"→["Hello there"].
					HashMap<String,List<String>> litems = new HashMap<String, List<String>>();
					HashMap<String,List<String>> mitems = new HashMap<String, List<String>>();
					
					if (NotifyList != null)
					{
						for (NotifyItem nItem : NotifyList)
						{
							String key = (nItem.groupId + "");
							if (litems.containsKey(key))
							{
								List<String> list = litems.get(key);
								list.add(nItem.title);
								litems.put(nItem.groupId + "", list);
							}
							else
							{
								List<String> list = new ArrayList<String>();
								list.add(nItem.title);
								litems.put(nItem.groupId + "", list);
							}

							if (mitems.containsKey(key))
							{
								List<String> list = mitems.get(key);
								list.add(nItem.content);
								mitems.put(nItem.groupId + "", list);
							}
							else
							{
								List<String> list = new ArrayList<String>();
								list.add(nItem.content);

								mitems.put(nItem.groupId + "", list);
							}
						}
					}
					// Categories are added in MessageList order, each with the titles and contents
					// whose groupId equals its id. Replies whose group has no matching category
					// are not shown.
					if (MessageList != null && MessageList.size() > 0)
					{
						for (ReplyCategory cItem : MessageList)
						{
							if (litems.containsKey(cItem.id + ""))
								rca.addInfo(cItem.name, litems.get(cItem.id + ""), mitems.get(cItem.id + ""));// 仅添加存在快捷回复的分类
						}
					}
					rca.notifyDataSetChanged();
				}
				
				Log.d(tag, operatorIds.get(position).toString());
			}
			catch (Exception ex)
			{
				Log.d(tag, "SpinnerSelectedListener_onItemSelected",ex);
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> arg0)
		{

		}
	}
	
}
