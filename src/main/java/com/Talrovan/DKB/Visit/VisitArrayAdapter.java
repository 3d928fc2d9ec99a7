/*
 * Supplies the visitor rows for the list. It reads keys from globalData.blockedList, the same list
 * object that ArrayAdapter edits on add, remove and clear, and it reads session details from
 * global.privateChats. getView fills a row from the key's last session info. InsiderChat sessions
 * get one layout and all other sessions another, and getView tags the row and its operate button
 * for the click listeners. A row click opens VisitTrack for the visitor key. The operate button
 * opens a two-choice dialog whose shared listener stores the choice; on confirm, it sends a
 * direct-chat or invite request through ChatService for the key saved in currentVisitorID.
 */
package com.Talrovan.DKB.Visit;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.Talrovan.DKB.R;
import com.Talrovan.DKB.VisitTrack;
import com.BrinoRia.Enum.LanguageType;
import com.BrinoRia.Enum.SessionType;
import com.BrinoRia.SessionInfo;
import com.Utility.lib.DateUtil;
import com.Utility.lib.ErrorLogger;
import com.Utility.lib.StringUtils;
import com.android.business.ChatRequest;
import com.android.business.ChatService;
import com.android.business.GlobalData;
import com.android.business.VisitorSession;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class VisitArrayAdapter extends ArrayAdapter<String> implements Filterable
{
	List<String> arrayList;
	List<String> mOriginalValues;
	private GlobalData global;

	private String Res_AM;
	private String Res_PM;
	private String Res_Visit_Count;
	private String Res_visit_Keyword;

	private VisitOnClickListener VisitOnClick = new VisitOnClickListener();
	private OnOperatClickListener OperatClick = new OnOperatClickListener();
	/**
	 * One listener serves every dialog: item taps set its index, and the confirm button reads it.
	 */
	private visit_OnOperatClick visitOperatClick = new visit_OnOperatClick(0);
	private String tag;
	private Context _context;
	private int resourceId;
	/**
	 * Set when the operate dialog opens and read when its confirm button is pressed.
	 */
	private String currentVisitorID = "";

	public VisitArrayAdapter(Context context, int resource,
			GlobalData globalData)
	{
		// The adapter keeps this list object as its data, so adapter edits change
		// global.blockedList directly.
		super(context, resource, globalData.blockedList);
		arrayList = globalData.blockedList;
		global = globalData;
		_context = context;
		resourceId = resource;

		Res_AM = getContext().getString(R.string.AM);
		Res_PM = getContext().getString(R.string.PM);
		Res_Visit_Count = getContext().getString(R.string.visit_count);
		Res_visit_Keyword = getContext().getString(R.string.visit_Keyword);

	}

	@Override
	public int getCount()
	{

		// Counts the shared list itself rather than the filter's arrayList, so a row exists for
		// every listed key, including keys with no session; getView gives those a blank View.
		return global.blockedList.size();
	}

	@Override
	public long getItemId(int position)
	{

		// Ids are positions, so they shift when keys are added or removed.
		return position;
	}
	
	@Override
	public Filter getFilter()
	{
		// A new Filter is built on each call; performFiltering runs on a worker thread and
		// publishResults runs on the UI thread.
		Filter filter = new Filter(){  
				  
			@SuppressWarnings("unchecked")  
            @Override  
            protected void publishResults(CharSequence constraint, FilterResults results)  
            {  
				// Stores the result and redraws; getCount and getItem still read
				// global.blockedList.
				arrayList = (List<String>)results.values;  
                notifyDataSetChanged();  
            }  
            
            @Override  
            protected FilterResults performFiltering(CharSequence constraint)  
            {  
                FilterResults filterResults = new FilterResults();
                List<String> filtered = new ArrayList<String>();
                // An empty or null constraint keeps every listed key that still has a session, in
                // list order.
                if (constraint == null || constraint.length() == 0){
                	 for (int i = 0; i < global.blockedList.size(); i++)
 	                {
 	                	String key = global.blockedList.get(i);   	                	
 	                	if(global.privateChats.containsKey(key))
 	                	{
 	                		filtered.add(key);
 	                	}	                	
 	                }  
                	 filterResults.count = filtered.size();  
                     filterResults.values = filtered; 
                	 
                } else
                {
	                String filterString = constraint.toString().toLowerCase(); 
	                
	                for (int i = 0; i < global.blockedList.size(); i++)
	                {
	                	String key = global.blockedList.get(i);
	                	
	                	// The prefix match ignores case: the constraint "AB" becomes "ab" and
	                	// keeps the key "aBc1" if that key has a session.
	                	if(key.toLowerCase().startsWith(filterString.toString()) && global.privateChats.containsKey(key))
	                	{
	                		filtered.add(key);
	                	}
	                	
	                }  
	                  
	               filterResults.count = filtered.size();  
	               filterResults.values = filtered;
                }
                return filterResults;
              }  
        };  
          
        return filter;
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public View getView(int position, View convertView, ViewGroup group)
	{
		View view = null;
		// Reads the key from the shared list by position.
		final String obj_key = getItem(position);

		try
		{
			if (obj_key == null) return new View(_context);
			if (!global.privateChats.containsKey(obj_key))
				return new View(_context);

			LayoutInflater inflater = LayoutInflater.from(getContext());
			// One holder field is reused for every row and is not stored on the view, so the view
			// lookups run on each call.
			vh = new visitHolder();

			// The row click listener is set only on inflation; recycled rows keep the one they
			// already have. A recycled blank View is no row, so a new row is inflated for it.
			if (!(convertView instanceof RelativeLayout))
			{
				try
				{
					view = (RelativeLayout) inflater.inflate(resourceId, group,
							false);
					view.setOnClickListener(VisitOnClick);
				} catch (Exception ex)
				{
					ErrorLogger.getInstance().log(tag + "_getView", ex);
					Log.e(tag, "_getView", ex.fillInStackTrace());
				}
			} else
			{
				view = (RelativeLayout) convertView;
			}

			if (view != null)
			{
				vh.visit_ip_location = (TextView) view
						.findViewById(R.id.visite_ip_location);
				vh.visit_time = (TextView) view.findViewById(R.id.visit_time);
				vh.visit_count = (TextView) view.findViewById(R.id.visit_count);
				vh.visit_keyword = (TextView) view.findViewById(R.id.visit_keyword);
				vh.img = (ImageView) view.findViewById(R.id.visite_search_img);
				vh.mobile = (ImageView) view.findViewById(R.id.visit_mobile_img);
				vh.return_visitor = (ImageView) view
						.findViewById(R.id.visit_return_img);
				vh.operate = (ImageView) view.findViewById(R.id.MoreSet);
				
			   
				if (global.privateChats.containsKey(obj_key))
				{
					VisitorSession vs = global.privateChats.get(obj_key);
					// The session's message count, shown through the visit_count format string.
					int count = vs.messages.size();
					Date startTime = new Date();
					
					if(null != vs.lastSessionInfo && !StringUtils.isEmpty(vs.lastSessionInfo.sessionId)){
					SessionInfo info = vs.lastSessionInfo;
					
					Date time = info.visitTime;
					
					// InsiderChat rows split displayName at the first '['. Text from '[' on is the
					// location, and text before it is the name, cut to 11 characters plus "...".
					// For example, "abcdefghijklmn[x]" shows "[x]" and "abcdefghijk...". A name
					// without '[' makes substring throw, and the outer catch logs it and returns
					// the row as filled so far.
					if (info.sessionType == SessionType.InsiderChat)					
					{
						String keyword = info.displayName;
						String location = keyword.substring(keyword.indexOf("["));
						String keyword2 = keyword.substring(0, keyword.indexOf("["));
						String key = keyword2;
						if(keyword2.length()>11)
						{
							key = keyword2.substring(0,11) + "...";
						}
						
						vh.visit_ip_location.setText(location);
						vh.visit_time.setText(DateUtil.formatTime(time,Res_AM,Res_PM));
						vh.visit_count.setText("");
						vh.visit_keyword.setText(key);
						vh.operate.setVisibility(View.INVISIBLE);
						vh.img.setImageDrawable(global.getResources().getDrawable(R.drawable.dkb_ico));
						// This tag makes a row click show a message instead of opening VisitTrack.
						view.setTag("InsiderChat");

					} else
					{
						String phone = vs.lastSessionInfo.visitorPhone;
						// The mobile icon shows only for a non-empty phone that StringUtils
						// accepts as a mobile number.
						if (!StringUtils.isEmpty(phone) && StringUtils.isMobile(phone))
							vh.mobile.setVisibility(View.VISIBLE);
						else
							vh.mobile.setVisibility(View.INVISIBLE);

						if (info.returnCount > 0)
							vh.return_visitor.setVisibility(View.VISIBLE);
						else
							vh.return_visitor.setVisibility(View.INVISIBLE);
						vh.operate.setVisibility(View.VISIBLE);
						vh.operate.setOnClickListener(OperatClick);
						// The button carries the key, so its dialog knows which visitor to act on.
						vh.operate.setTag(obj_key);
						
						// The search engine name derived from the referrer picks the row icon
						// further down.
						String language = StringUtils.formatSearchEngine(
								info.referrer, LanguageType.en);
						String region = info.region; 
		
						String key = info.keyword;
						String refurl = info.referrer;
						
						// A row click opens VisitTrack for this key.
						view.setTag(obj_key);
						vh.visit_ip_location.setText(StringUtils.formatLocation(info.displayName, region, global));
						vh.visit_time.setText(DateUtil.formatTime(time,Res_AM,Res_PM));
						vh.visit_count.setText(String.format(Res_Visit_Count, count));
						
						if(StringUtils.isEmpty(key))
						{
							// With no keyword, the referrer is shown instead, cut when it has 7 or
							// more characters: "abcdefghij" becomes "abcdefg...", and a value of
							// exactly 7 characters also gets "...".
							if(refurl.length() >= 7)
								refurl =  refurl.substring(0,7) + "...";	
							
							vh.visit_keyword.setText(String.format(getContext().getString(R.string.visit_NoneKeyword),refurl));
						}	
						else
						{
							// A keyword of 9 or more characters keeps its first 9 characters plus
							// "...".
							if(key.length() >= 9)
								key =  key.substring(0,9) + "...";	

							vh.visit_keyword.setText(String.format(Res_visit_Keyword,key));
						}
						
						Drawable dr = global.getSearchEngineIcon(language);
						// Without a search engine icon, the app icon is used.
						if (dr != null)
							vh.img.setImageDrawable(dr);
						else
							vh.img.setImageDrawable(global.getResources().getDrawable(R.drawable.dkb_ico));
					}
					
				  }else
                  {
					   Log.i(tag, "isEmpty:" + obj_key);
					   // Like an unknown key, a session without an id gets a blank View, so a
					   // recycled row keeps no other visitor's texts or tag.
					   view = new View(_context);
				  }
				}
				
			}

		} catch (Exception ex)
		{
			ErrorLogger.getInstance().log(tag + "_getView", ex);
			Log.e(tag, "getView", ex.fillInStackTrace());
		}

		// After an exception, the view is returned as far as it was filled, or null if inflation
		// itself failed.
		return view;

	}
	
	class VisitOnClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			try
			{
				// The row tag picks the action: a visitor key opens VisitTrack with the key as the
				// "Visitorid" extra, "InsiderChat" shows the visit1 message, and a row with no tag
				// shows visit2.
				if(v.getTag()!=null && !v.getTag().toString().equals("InsiderChat"))
				{
					final String visitorid = v.getTag().toString();
					
					if (!StringUtils.isEmpty(visitorid))
					{
						Intent intent = new Intent(v.getContext(),VisitTrack.class);
						intent.putExtra("Visitorid", visitorid);
						v.getContext().startActivity(intent);
					}
				}else if(v.getTag()!=null && v.getTag().toString().equals("InsiderChat")) {     

		            Toast.makeText(_context, R.string.visit1, Toast.LENGTH_LONG).show(); // 提示

				}else{
					
		            Toast.makeText(_context, R.string.visit2, Toast.LENGTH_LONG).show(); // 提示
				}
			} catch (Exception ex)
			{
				ErrorLogger.getInstance().log(tag + "_onClick", ex);
				Log.e(tag, "onClick", ex.fillInStackTrace());
			}
		}

	}

	/**
	 * Sends operatordirectchat for the visitor's last session; an empty or unknown key, or a
	 * session without info or a session id, sends nothing.
	 */
	private void Direct_Action(String visitorID)
	{
		if (StringUtils.isEmpty(visitorID) || !global.privateChats.containsKey(visitorID))
			return;
		VisitorSession vs = global.privateChats.get(visitorID);
		if(null == vs.lastSessionInfo || StringUtils.isEmpty(vs.lastSessionInfo.sessionId)){
		    return;
		}
		SessionInfo info = vs.lastSessionInfo;

		ChatRequest req = new ChatRequest();
		req.command = "operatordirectchat";
		req.operatorId = global.currentUserId;
		req.visitorId = visitorID;
		req.sessionId = info.sessionId;

		ChatService.getInstance().sendRequest(req);
	}

	/**
	 * Makes the same checks and fills the same request fields as Direct_Action, but sends
	 * operatorinvitechat and then shows a toast about the invite.
	 */
	private void Invite_Action(String visitorID)
	{
		if (StringUtils.isEmpty(visitorID) || !global.privateChats.containsKey(visitorID))
			return;
		
		VisitorSession vs = global.privateChats.get(visitorID);
		if(null == vs.lastSessionInfo || StringUtils.isEmpty(vs.lastSessionInfo.sessionId)){
		    return;
		}
		SessionInfo info = vs.lastSessionInfo;		
		
		ChatRequest req = new ChatRequest();
		req.command = "operatorinvitechat";
		req.operatorId = global.currentUserId;
		req.visitorId = visitorID;
		req.sessionId = info.sessionId;
		
		ChatService.getInstance().sendRequest(req);
		
		Toast.makeText(_context, R.string.visit_inviting,Toast.LENGTH_LONG).show(); 
	}

	class OnOperatClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			try
			{
				// With no tag, the key from the previous dialog stays in place.
				if (v.getTag() != null)
					currentVisitorID = v.getTag().toString();
				// Each dialog opens with direct chat checked, so the shared listener starts there too.
				visitOperatClick.index = 0;
				
				// Order matters: position 0 maps to Direct_Action and position 1 to Invite_Action
				// in visit_OnOperatClick.
				final String[] operat =
				{global.getString(R.string.visit_direct), global.getString(R.string.visit_invite) };

				new AlertDialog.Builder(_context)
						.setTitle(global.getString(R.string.visit_title_1))
						.setSingleChoiceItems(operat, 0, visitOperatClick)
						.setPositiveButton(
								global.getString(R.string.alert_confirm),
								visitOperatClick)
						.setNegativeButton(
								global.getString(R.string.alert_cancel),
								visitOperatClick).show();

			} catch (Exception ex)
			{
				ErrorLogger.getInstance().log(tag, ex);
				Log.e(tag, "OnOperatClickListener", ex.fillInStackTrace());
			}

		}
	}

	private class visit_OnOperatClick implements DialogInterface.OnClickListener
	{
		private int index;

		public visit_OnOperatClick(int index)
		{
			this.index = index;
		}

		public void onClick(DialogInterface dialog, int which)
		{
			try
			{
				// Item taps give which >= 0 and store the choice. Buttons give negative constants,
				// and only the positive one acts, so cancel just closes the dialog.
				if (which >= 0)
				{
					this.index = which;
				} else if (which == DialogInterface.BUTTON_POSITIVE)
				{
					if (this.index == 0)
					{
						Direct_Action(currentVisitorID);
					} else if (this.index == 1)
					{
						Invite_Action(currentVisitorID);
					}

				}

			} catch (Exception e)
			{
				ErrorLogger.getInstance().log("Main-onClick", e);
				Log.e(tag, "onClick", e.fillInStackTrace());
			}
		}
	}	


	private visitHolder vh;

	/**
	 * Views of one row, looked up again on each getView call.
	 */
	public final class visitHolder
	{

		public TextView visit_ip_location;
		public TextView visit_time;
		public TextView visit_count;
		public TextView visit_keyword;
		public ImageView img;
		public ImageView mobile;
		public ImageView return_visitor;
		public ImageView operate;

	}

}
