/*
 * Binds visitor ids held in the shared GlobalData pendingList to list rows showing where a visitor
 * came from, when they were last active, how many messages their session holds, and their keyword
 * or landing page. The list handed to the ArrayAdapter constructor is pendingList itself, so add,
 * remove and clear on this adapter change that shared list, and getCount reads its size directly.
 * getView looks each id up in privateChats and builds the row from its lastSessionInfo, tagging
 * the row with the id or with "InsiderChat". The click listener reads that tag to open the visit
 * track screen or to show a notice.
 */
package com.Talrovan.DKB.Leave;

import android.content.Context;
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
import com.android.business.GlobalData;
import com.android.business.VisitorSession;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 已离开访客列表的适配器
 * 
 */
public class LeaveArrayAdapter extends ArrayAdapter<String> implements Filterable {

	private String tag;

	/**
	 * Localized AM and PM markers, read once in the constructor and passed to DateUtil.formatTime
	 * for every row.
	 */
	private String Res_AM;

	private String Res_PM;

	/**
	 * Format pattern filled with the number of messages in a visitor session.
	 */
	private String Res_Visit_Count;

	/**
	 * Format pattern filled with the visitor's search keyword after it is cut to at most nine
	 * characters.
	 */
	private String Res_visit_Keyword;

	List<String> mOriginalValues;

	/**
	 * Set by publishResults to the ids kept by the last filter run.
	 */
	List<String> arrayList;

	private GlobalData global;

	private int resourceId;

	/**
	 * Replaced with a fresh holder on every getView call and never stored on the row, whose tag
	 * carries the visitor id instead.
	 */
	private visitHolder holder;

	/**
	 * One listener instance is shared by all rows, which it tells apart by their view tag.
	 */
	private LeaveOnClickListener LeaveOnClick = new LeaveOnClickListener();

	private Context _context;

	/**
	 * Res is the row layout inflated in getView, and gdata.pendingList becomes the adapter's
	 * backing list.
	 */
	public LeaveArrayAdapter(Context context, int Res, GlobalData gdata) {
		super(context, Res, gdata.pendingList);
		resourceId = Res;
		_context = context;
		global = gdata;
		Res_AM = getContext().getString(R.string.AM);
		Res_PM = getContext().getString(R.string.PM);
		Res_Visit_Count = getContext().getString(R.string.visit_count);
		Res_visit_Keyword = getContext().getString(R.string.visit_Keyword);
	}

	@Override
	public int getCount() {
		// Counted from pendingList, which is also the list the superclass stores, so the count
		// follows items added or removed through the adapter.
		return global.pendingList.size();
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public Filter getFilter() {
		Filter filter = new Filter() {

			@SuppressWarnings("unchecked")
			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {
				// Runs on the UI thread after performFiltering; the cast matches the ArrayList
				// stored in result.values.
				arrayList = (List<String>) results.values;
				notifyDataSetChanged();

			}

			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				FilterResults result = new FilterResults();
				List<String> filteredArrayList = new ArrayList<String>();
				// Keeps ids that are in privateChats, in pendingList order; with a constraint they
				// must also start with it, ignoring case. For example, the constraint "Ab" becomes
				// "ab" and keeps "abc12" but not "xab".
				if (constraint != null && constraint.length() != 0) {
					constraint = constraint.toString().toLowerCase();
					for (int i = 0; i < global.pendingList.size(); i++) {
						String data = global.pendingList.get(i);
						if (data.toLowerCase().startsWith(constraint.toString())
						        && global.privateChats.containsKey(data)) {
							filteredArrayList.add(data);
						}
					}
					result.count = filteredArrayList.size();
					result.values = filteredArrayList;
				} else {
					for (int i = 0; i < global.pendingList.size(); i++) {
						String data = global.pendingList.get(i);
						if (global.privateChats.containsKey(data)) {
							filteredArrayList.add(data);
						}
					}
					result.count = filteredArrayList.size();
					result.values = filteredArrayList;
				}
				return result;
			}
		};
		return filter;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		RelativeLayout layout = null;
		// Ids come from pendingList; an id missing from privateChats gets an empty placeholder
		// view instead of a row.
		String uId = this.getItem(position);
		try {
			if (uId != null) {
				if (!global.privateChats.containsKey(uId)) {
					return new View(_context);
				}
				LayoutInflater flate = LayoutInflater.from(this.getContext());
				holder = new visitHolder();
				// A recycled RelativeLayout already has the click listener from when it was
				// inflated, so only newly inflated rows get it.
				if (view instanceof RelativeLayout)// 如果缓存的view为空或不是行，则重新实例化一个
					layout = (RelativeLayout) view;
				else {
					layout = (RelativeLayout) flate.inflate(resourceId, parent, false);
					layout.setOnClickListener(LeaveOnClick);
				}
				if (layout != null) {
					holder.visit_ip_location = (TextView) layout.findViewById(R.id.visite_ip_location);
					holder.visit_time = (TextView) layout.findViewById(R.id.visit_time);
					holder.visit_count = (TextView) layout.findViewById(R.id.visit_count);
					holder.visit_keyword = (TextView) layout.findViewById(R.id.visit_keyword);
					holder.img = (ImageView) layout.findViewById(R.id.visite_search_img);
					holder.mobile = (ImageView) layout.findViewById(R.id.visit_mobile_img);
					holder.return_visitor = (ImageView) layout.findViewById(R.id.visit_return_img);
					VisitorSession visitor = null;
					if (global.privateChats.containsKey(uId)) {
						visitor = global.privateChats.get(uId);
						int visit_count = visitor.messages.size();
						Date visit_time = new Date();
						if (visitor.lastSessionInfo != null) {
							final SessionInfo sessionInfo = visitor.lastSessionInfo;
							Date _ActiveDT = sessionInfo.lastActive;
							if (sessionInfo.sessionType == SessionType.InsiderChat) {
								// displayName is split at its first "[": the part before it names
								// the sender and is cut to nine characters plus "..." when longer,
								// and the part from "[" on goes into the location field. With no
								// "[", indexOf gives -1, substring throws, and the catch below
								// logs it and returns the row as bound so far.
								String showfrom = sessionInfo.displayName.substring(0, sessionInfo.displayName.indexOf("["));
								if (showfrom.length() > 9)
									showfrom = showfrom.substring(0, 9) + "...";

								holder.visit_ip_location.setText(sessionInfo.displayName.substring(sessionInfo.displayName
								        .indexOf("[")));
								holder.visit_time.setText(DateUtil.formatTime(_ActiveDT, Res_AM,
								        Res_PM));
								// Insider chats show no count and use the app icon.
								holder.visit_count.setText(""); 
								holder.visit_keyword.setText(showfrom);
								holder.img
								        .setImageDrawable(global.getResources().getDrawable(
								                R.drawable.dkb_ico));
								// This tag makes a click show a notice instead of opening the
								// visit track screen.
								layout.setTag("InsiderChat");
							} else {
								String engine = "";
								String ipcity = "";
								String visitKeyword = "";
								String visitURL = "";
								// The phone icon shows only when the phone number is non-empty and
								// passes StringUtils.isMobile.
								if (StringUtils.isEmpty(sessionInfo.visitorPhone) || !StringUtils.isMobile(sessionInfo.visitorPhone))
									holder.mobile.setVisibility(View.INVISIBLE);
								else
									holder.mobile.setVisibility(View.VISIBLE);
								if (sessionInfo.returnCount > 0)
									holder.return_visitor.setVisibility(View.VISIBLE);
								else
									holder.return_visitor.setVisibility(View.INVISIBLE);

								engine = StringUtils.getSearchEngine(sessionInfo.referrer, LanguageType.en);
								ipcity = StringUtils.getIpLocation(sessionInfo.displayName, sessionInfo.region, global);
								visitKeyword = sessionInfo.keyword;
								visitURL = sessionInfo.visitUrl;

								// The click listener uses this id tag to find the session again.
								layout.setTag(uId);

								holder.visit_ip_location.setText(ipcity);
								holder.visit_time.setText(DateUtil.formatTime(_ActiveDT, Res_AM,
								        Res_PM));
								holder.visit_count.setText(String.format(Res_Visit_Count, visit_count));
								String showKeword = "";
								if (StringUtils.isEmpty(visitKeyword)) {
									// With no keyword the landing URL is shown, cut after seven
									// characters; because the test is >= 7, a URL of exactly seven
									// characters still gets "..." appended.
									if (visitURL.length() >= 7)
										visitURL = visitURL.substring(0, 7) + "...";
									showKeword = String.format(getContext().getString(R.string.visit_NoneKeyword),
									        visitURL);
								} else {
									// A keyword of nine or more characters keeps its first nine,
									// so "wholesale1" becomes "wholesale...".
									if (visitKeyword.length() >= 9)
										visitKeyword = visitKeyword.substring(0, 9) + "...";
									showKeword = String.format(Res_visit_Keyword, visitKeyword);
								}
								holder.visit_keyword.setText(showKeword);

								// Falls back to the app icon when no icon is known for the engine
								// name.
								Drawable _eicon = global.getSearchEngineIcon(engine);
								if (_eicon != null)
									holder.img.setImageDrawable(_eicon);
								else
									holder.img.setImageDrawable(global.getResources().getDrawable(
									        R.drawable.dkb_ico));
							}
						} else {
							// Without session info the id gets a bare View too, so a recycled row
							// keeps no other visitor's texts or tag.
							return new View(_context);
						}
					}
					return layout;
				}
			} else
				return new View(_context);
		} catch (Exception err) {
			ErrorLogger.getInstance().log(tag + "_getView", err);
			Log.e(tag, "_getView", err.fillInStackTrace());
		}
		// Reached after a caught exception, returning whatever layout holds at that point, which
		// is null if the failure came before it was set.
		return layout;
	}

	/**
	 * Opens VisitTrack for a visitor row only when the visitor's role is among the current user's
	 * roles; insider rows and rows without a tag show two different notices.
	 */
	class LeaveOnClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			try {
				if (null != v.getTag() && !v.getTag().toString().equals("InsiderChat")) {
					String _lid = v.getTag().toString();
					if (!StringUtils.isEmpty(_lid)) {
						// If the session was removed after the row was bound, get returns null and
						// the role check below throws into the catch block, so nothing opens.
						final VisitorSession visitor = global.privateChats.get(_lid);
						String role = global.statusMap.get(global.currentUserId).roles;
						// Wrapping the role list in pipes makes the search match whole tokens:
						// roles "a|b" become "|a|b|", so visitor role "b" matches as "|b|" while
						// "ab" would not.
						role = "|" + role + "|";
						if (role.indexOf("|" + visitor.lastSessionInfo.role + "|") != -1) {
							Intent intent = new Intent(v.getContext(), VisitTrack.class);
							// VisitTrack receives the visitor id under the extra key "Visitorid".
							intent.putExtra("Visitorid", _lid);
							v.getContext().startActivity(intent);
						}
					}
				} else if (null != v.getTag() && v.getTag().toString().equals("InsiderChat"))
					Toast.makeText(_context, R.string.visit1, Toast.LENGTH_LONG).show();
				else
					Toast.makeText(_context, R.string.visit2, Toast.LENGTH_LONG).show();
			} catch (Exception err) {
				ErrorLogger.getInstance().log(tag + "_onClick", err);
				Log.e(tag, "onClick", err.fillInStackTrace());
			}
		}
	}

	/**
	 * Holds a row's child views as found by getView.
	 */
	public final class visitHolder {
		public TextView visit_ip_location;
		public TextView visit_time;
		public TextView visit_count;
		public TextView visit_keyword;
		public ImageView img;
		public ImageView mobile;
		public ImageView return_visitor;
	}
}
