/*
 * Backs an expandable quick-reply list from three parallel lists filled by addInfo: the category
 * names, and for each category its titles and reply texts. Clicking a child broadcasts that reply
 * text with the operator ID inside this app, then finishes the hosting activity. operatorid is
 * read at click time, so it must be set before the user picks a reply.
 */
package com.Talrovan.DKB.Chat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * 快捷回复列表：组为回复分类，子项为回复标题。点击子项把回复内容广播给打开它的聊天界面，并关闭本界面。
 */
public class replayContactsAdapter extends BaseExpandableListAdapter {

	private Context context;
	/**
	 * Sent as OID with each chosen reply; it stays "0" until setOperatorid is called.
	 */
	private String operatorid = "0";
	private List<String> categories = new ArrayList<String>();
	private List<List<String>> titles = new ArrayList<List<String>>();
	private List<List<String>> contents = new ArrayList<List<String>>();

	public replayContactsAdapter(Context context) {
		this.context = context;
	}

	/**
	 * Empties all three lists together so that their indices stay aligned.
	 */
	public void clear() {
		categories.clear();
		titles.clear();
		contents.clear();
	}

	public void setOperatorid(String operatorid) {
		this.operatorid = operatorid;
	}

	/**
	 * 添加一个分类；titles与contents按下标一一对应。
	 */
	public void addInfo(String categoryName, List<String> titleList, List<String> contentList) {
		categories.add(categoryName);
		// Null lists become empty, so getChildrenCount and getChildView never meet null.
		titles.add(titleList != null ? titleList : new ArrayList<String>());
		contents.add(contentList != null ? contentList : new ArrayList<String>());
	}

	@Override
	public int getGroupCount() {
		return categories.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// Children are counted from titles; contents may be shorter.
		return titles.get(groupPosition).size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return categories.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return titles.get(groupPosition).get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		TextView view = (TextView) (convertView != null ? convertView : LayoutInflater.from(context)
				.inflate(android.R.layout.simple_expandable_list_item_1, parent, false));
		view.setText(categories.get(groupPosition));
		return view;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
			ViewGroup parent) {
		TextView view = (TextView) (convertView != null ? convertView : LayoutInflater.from(context)
				.inflate(android.R.layout.simple_list_item_1, parent, false));
		view.setText(titles.get(groupPosition).get(childPosition));
		List<String> list = contents.get(groupPosition);
		// A title without a matching content sends an empty string instead of throwing.
		final String content = childPosition < list.size() ? list.get(childPosition) : "";
		// Set anew on every call, so a recycled row sends its current content rather than an
		// earlier one.
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 把选中的回复发给聊天界面（ActivityChat/ActivityGroupChat）
				Intent intent = new Intent("com.Talrovan.DKB.ActivityReplay");
				// Limits delivery to receivers in this app's own package.
				intent.setPackage(context.getPackageName());
				intent.putExtra("Data", content);
				intent.putExtra("OID", operatorid);
				context.sendBroadcast(intent);
				// Only an Activity context can be finished; otherwise the list stays open.
				if (context instanceof Activity)
					((Activity) context).finish();
			}
		});
		return view;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
}
