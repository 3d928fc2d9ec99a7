/*
 * Shows one visitor's latest session and the list of pages tracked in it. onCreate takes the
 * visitor id from the intent, looks the visitor up in the global private-chat map, and fills the
 * date and language line from the last session info. setTrack binds the visitor's messages to the
 * list through TrackAdapter, which puts each message's URL on its title view as a tag. The click
 * handlers open a tagged URL, go back, or open the session in ActivityChat after a permission
 * check for insider chats.
 */
package com.Talrovan.DKB;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.Talrovan.DKB.Chat.ActivityChat;
import com.BrinoRia.Enum.LanguageType;
import com.BrinoRia.Enum.SessionType;
import com.BrinoRia.SessionInfo;
import com.BrinoRia.SessionMessage;
import com.Utility.lib.DateUtil;
import com.Utility.lib.ErrorLogger;
import com.Utility.lib.StringUtils;
import com.android.base.BaseActivity;
import com.android.business.GlobalData;
import com.android.business.Constants;
import com.android.business.PermissionChecker;
import com.android.business.VisitorSession;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class VisitTrack extends BaseActivity {
	/**
	 * Set only when the visitor's last session has a session id; the record handler reads it.
	 */
	private SessionInfo siCurrent;
	/**
	 * Starts empty and is replaced by the session's own message list when that list has any
	 * entries, so the adapter shows those same list objects.
	 */
	private List<SessionMessage> arryTrackList;
	private String Visitorid = "";
	private String tag = this.getClass().getName();
	private IntentFilter mIntentFilter;

	private GlobalData global() {
		return (GlobalData) getApplicationContext();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(tag, "onCreate_" + tag);
		Configuration config = new Configuration();
		config.locale = Locale.SIMPLIFIED_CHINESE;
		getResources().updateConfiguration(config, null);
		setContentView(R.layout.act_track);
		Bundle bundleExtra = getIntent().getExtras();
		// The visitor id comes from the "Visitorid" extra of the intent that started this screen.
		this.Visitorid = bundleExtra.getString("Visitorid");
		arryTrackList = new ArrayList<SessionMessage>();

		if(global().privateChats.containsKey(Visitorid)){
			VisitorSession sessionCurrent = global().privateChats.get(Visitorid);
			if(sessionCurrent.messages.size() > 0)
				arryTrackList = sessionCurrent.messages;
			
			// Without a session id the date and language views keep their layout defaults and only
			// a log line is written.
			if(sessionCurrent.lastSessionInfo != null &&  !StringUtils.isEmpty(sessionCurrent.lastSessionInfo.sessionId) ){
				this.siCurrent = sessionCurrent.lastSessionInfo;
				final String visitorname = siCurrent.visitorName;
				final String visitLocation = siCurrent.region;				
				final Date visittime = siCurrent.visitTime;
				TextView tv = ((TextView) this.findViewById(R.id.track_txt_Date));
				tv.setText(DateUtil.format(DateUtil.FORMAT_DATE, visittime));
				tv = ((TextView) this.findViewById(R.id.track_txt_item1));
				// With a translated name the line uses track2 with that name and the visitor name;
				// if the translation is empty it uses track4 with the raw language code. The code
				// is also stored as the view's tag.
				if(!StringUtils.isEmpty(siCurrent.language)){
					String country = StringUtils.translate(siCurrent.language,LanguageType.zh_cn);
					if(!StringUtils.isEmpty(country))
						tv.setText(String.format(this.getString(R.string.track2), country, visitorname) );
					else
						tv.setText(String.format(this.getString(R.string.track4), siCurrent.language));
					tv.setTag(siCurrent.language);
				} else
					tv.setVisibility(View.GONE);
			}else Log.i(tag, "isEmpty:"+Visitorid);
		}
		
		// Runs whether or not the visitor was found, so an unknown visitor gets an empty list.
		setTrack();
	}

	private BroadcastReceiver mReceiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent){
			String action = intent.getAction();
			String name = intent.getStringExtra("VISITORMSG");
			if (name != null) {
			}
		}		
	};
	
	@Override
	protected void onStart() {
		super.onStart();
		global().currentActivityName = tag;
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
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.d(tag, "onDestroy");
	}

	private void setTrack() {
		final TrackAdapter adapter = new TrackAdapter(this, R.layout.track_item, arryTrackList);
		final ListView listView = ((ListView) this.findViewById(R.id.tracklist));
		listView.setAdapter(adapter);
	}

	/**
	 * The clicked view is turned red whether or not it carries a tag; only a non-empty tag is
	 * opened as a URI.
	 */
	public void Track_onClick_handler(View v) {
		TextView tv = (TextView) v;
		tv.setTextColor(Color.RED);
		if(tv.getTag() != null && !StringUtils.isEmpty(tv.getTag().toString())){
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(tv.getTag().toString())));
		}
	}

	public void visit_detail_back_Click_handler(View v) {
		onBackPressed();
	}

	/**
	 * Any exception on this path, such as a missing session or a current user absent from
	 * statusMap, is logged and the chat is not opened.
	 */
	public void visit_Detail_record_handler(View v) {
		try {
			if(siCurrent != null && !StringUtils.isEmpty(siCurrent.sessionId)){
				global().visitorId = siCurrent.visitorId;
			}
			long permissions = global().statusMap.get(global().currentUserId).permissions;
			// insider chats are only opened by participants or operators holding the permission
			if(siCurrent.sessionType == SessionType.InsiderChat && !PermissionChecker.hasPermission(permissions, Constants.k39) && siCurrent.operatorIds.indexOf("#" + global().currentUserId + "#") == -1){
				Toast.makeText(this, R.string.String82, Toast.LENGTH_LONG).show();
			} else {
				Intent intent = new Intent(v.getContext(), ActivityChat.class);
				intent.putExtra("Sessionid", siCurrent.sessionId);
				// Passes "false" as text for the Record extra, so the receiving screen gets a
				// string, not a boolean.
				intent.putExtra("Record", "false");
				v.getContext().startActivity(intent);
			}
		} catch (Exception ex) {
			ErrorLogger.getInstance().logError(tag + "_onClick", ex);
			Log.e(tag, "_onClick", ex.fillInStackTrace());
		}
	}

	public final class TrackHolder {
		public TextView PageTitle;
		public TextView TrackTime;
		public ImageView img;
	}

	/**
	 * Keeps the row layout id so getView can inflate it when there is no view to reuse.
	 */
	class TrackAdapter extends ArrayAdapter<SessionMessage> {
		private int resourceId;

		public TrackAdapter(Context context, int textViewResourceId,List<SessionMessage> objects) {
			super(context, textViewResourceId, objects);
			resourceId = textViewResourceId;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses convertView when given, otherwise inflates a row; if inflation fails the
			// method returns null.
			SessionMessage message = getItem(position);
			LinearLayout view = null;
			try {
				LayoutInflater vi = LayoutInflater.from(getContext());
				TrackHolder holder;
				if (convertView == null) {
					try{
						view = (LinearLayout) vi.inflate(resourceId, parent, false);
					}catch(Exception ex){
						ErrorLogger.getInstance().logError(tag + "_getView", ex);
						Log.e(tag, "_getView", ex.fillInStackTrace());						
					}
				} else {
					view = (LinearLayout) convertView;
				}
				if(view == null) return view;
				// A fresh holder is built on every call and never stored on the row view.
				holder = new TrackHolder();
				holder.PageTitle = (TextView) view.findViewById(R.id.track_txt_PageTitle);
				holder.TrackTime = (TextView) view.findViewById(R.id.track_txt_TrackTime);					
				holder.img = (ImageView) view.findViewById(R.id.img_dot);
				if (message != null) {
					String text = message.text;
					Date time = message.time;
					String str = DateUtil.format(DateUtil.FORMAT_DATE_TIME,time);
					// The page URL goes on the title view as its tag, which Track_onClick_handler
					// opens when that view is clicked.
					holder.PageTitle.setTag(message.url);
					holder.TrackTime.setText(String.format(getString(R.string.track3), str));
					holder.PageTitle.setText(text);
				}
				return view;
			} catch (Exception ex) {
				ErrorLogger.getInstance().logError(tag + "_getView", ex);
				Log.e(tag, "getView", ex.fillInStackTrace());
			}
			return view;
		}
	}
}
