/*
 * Spinner adapter over operator ID strings. getView and getDropDownView both go through bind,
 * which inflates the given layout when no view is recycled and writes the display name into
 * android.R.id.text1.
 */
package com.Talrovan.DKB.Chat;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.Talrovan.DKB.R;
import com.BrinoRia.Operator;
import com.android.business.GlobalData;

import java.util.List;

/**
 * 快捷回复来源（客服）的下拉列表适配器：显示客服名称，"0"显示为公共回复。
 */
public class replayArrayAdapter extends ArrayAdapter<String> {

	private int resource;
	private int dropDownResource;

	public replayArrayAdapter(Context context, int resource, List<String> operatorIds, int dropDownResource) {
		super(context, resource, android.R.id.text1, operatorIds);
		this.resource = resource;
		this.dropDownResource = dropDownResource;
	}

	@Override
	public void setDropDownViewResource(int resource) {
		super.setDropDownViewResource(resource);
		// Recorded so that getDropDownView inflates the same layout the superclass was given.
		this.dropDownResource = resource;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return bind(position, convertView, parent, resource);
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return bind(position, convertView, parent, dropDownResource);
	}

	private View bind(int position, View convertView, ViewGroup parent, int layout) {
		View view = convertView != null ? convertView
				: LayoutInflater.from(getContext()).inflate(layout, parent, false);
		// Both layouts must contain android.R.id.text1, or setText throws NullPointerException.
		TextView text = (TextView) view.findViewById(android.R.id.text1);
		text.setText(operatorName(getItem(position)));
		return view;
	}

	private String operatorName(String id) {
		if ("0".equals(id))
			return getContext().getString(R.string.replay_common);
		// Requires the application object to be GlobalData. An ID missing from statusMap, or a
		// null statusMap, shows the raw ID, for example "17".
		GlobalData global = (GlobalData) getContext().getApplicationContext();
		Operator op = global.statusMap == null ? null : global.statusMap.get(id);
		return op != null ? op.name : id;
	}
}
