/*
 * Shows operators grouped under their groups in an expandable list. The caller fills three
 * parallel lists through addInfo, one entry per group, after calling clear. getGroupView renders
 * the group name with its counts, and getChildView renders an operator's name with a status label
 * and icon taken from GlobalData's resources. Errors while binding a row are logged, and the row
 * is returned as it stands.
 */
package com.Talrovan.DKB.Operators;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.Talrovan.DKB.R;
import com.BrinoRia.ChatGroup;
import com.BrinoRia.Enum.OperatorStatus;
import com.BrinoRia.Operator;
import com.Utility.lib.ErrorLogger;
import com.android.business.GlobalData;

import java.util.ArrayList;
import java.util.List;

/**
 * 客服列表的适配器：组为客服分组（显示[在线/总数]），子项为客服及其状态。
 * 第i组为groups[i]，其客服为operators[i]，人数为counts[i]（[在线, 总数]）。
 */
public class operatorsAdapter extends BaseExpandableListAdapter {

	private static final String tag = "operatorsAdapter";
	private Context context;
	private GlobalData global;
	/**
	 * groups, operators and counts must stay the same length; only clear and addInfo change them,
	 * and always all three together.
	 */
	private List<ChatGroup> groups = new ArrayList<ChatGroup>();
	private List<List<Operator>> operators = new ArrayList<List<Operator>>();
	private List<List<Integer>> counts = new ArrayList<List<Integer>>();

	public operatorsAdapter(Context context, GlobalData global) {
		super();
		this.context = context;
		this.global = global;
	}

	public void clear() {
		groups.clear();
		operators.clear();
		counts.clear();
	}

	/**
	 * 三个列表同时添加，使同一下标对应同一组。
	 */
	public void addInfo(ChatGroup group, List<Operator> operatorList, List<Integer> countList) {
		groups.add(group);
		// Null lists become empty, so the getters never see null.
		operators.add(operatorList != null ? operatorList : new ArrayList<Operator>());
		counts.add(countList != null ? countList : new ArrayList<Integer>());
	}

	@Override
	public int getGroupCount() {
		return groups.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return operators.get(groupPosition).size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return groups.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return operators.get(groupPosition).get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		// Positions serve as IDs, which is why hasStableIds returns false.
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
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		View view = convertView;
		try {
			// Recycled views are reused, so every widget is set on each call and no text from an
			// earlier row remains.
			if (view == null)
				view = LayoutInflater.from(context).inflate(R.layout.operator_group, parent, false);
			ChatGroup group = groups.get(groupPosition);
			List<Integer> count = counts.get(groupPosition);
			// [在线, 总数]，缺少的项显示为0
			int online = count.size() > 0 ? count.get(0) : 0;
			// For example, counts [3, 10] gives "[3/10]", [3] gives "[3/0]", and an empty list
			// gives "[0/0]".
			int total = count.size() > 1 ? count.get(1) : 0;
			((TextView) view.findViewById(R.id.Group_Name)).setText(group != null ? group.name : "");
			((TextView) view.findViewById(R.id.Group_count)).setText("[" + online + "/" + total + "]");
			// The manage and chatting icons are always hidden in this list.
			view.findViewById(R.id.img_group_manage).setVisibility(View.GONE);
			view.findViewById(R.id.Img_group_chating).setVisibility(View.GONE);
		} catch (Exception ex) {
			ErrorLogger.getInstance().log(tag + "_getGroupView", ex);
			Log.e(tag, "getGroupView", ex);
		}
		return view;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
			ViewGroup parent) {
		View view = convertView;
		try {
			if (view == null)
				view = LayoutInflater.from(context).inflate(R.layout.operator_item, parent, false);
			Operator operator = operators.get(groupPosition).get(childPosition);
			TextView name = (TextView) view.findViewById(R.id.Operator_LoginName);
			TextView state = (TextView) view.findViewById(R.id.Oparator_IPlocation);
			ImageView face = (ImageView) view.findViewById(R.id.Oparator_Face);
			// The detail view is always hidden.
			view.findViewById(R.id.Operator_detail).setVisibility(View.GONE);

			// A null operator is drawn as offline with an empty name.
			OperatorStatus status = operator != null ? operator.status : OperatorStatus.OffLine;
			// The offline label and icon are the fallback: OffLine and any status not listed below
			// keep them.
			int text = R.string.Main15;
			int drawable = R.drawable.o_offline;
			if (status == OperatorStatus.OnLine) {
				text = R.string.Main11;
				drawable = R.drawable.o_online;
			} else if (status == OperatorStatus.Busy) {
				text = R.string.Main12;
				drawable = R.drawable.o_busy;
			} else if (status == OperatorStatus.Leave) {
				text = R.string.Main14;
				drawable = R.drawable.o_leave;
			} else if (status == OperatorStatus.Hiding) {
				text = R.string.Main13;
				drawable = R.drawable.hide;
			}
			name.setText(operator != null ? operator.name : "");
			// The label and icon come from the GlobalData application's resources, not from the
			// adapter's context.
			state.setText("[" + global.getString(text) + "]");
			face.setImageDrawable(global.getResources().getDrawable(drawable));
		} catch (Exception ex) {
			ErrorLogger.getInstance().log(tag + "_getChildView", ex);
			Log.e(tag, "getChildView", ex);
		}
		return view;
	}
}
