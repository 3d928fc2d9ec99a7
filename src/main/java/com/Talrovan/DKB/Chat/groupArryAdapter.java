/*
 * Subclass of chatArrayAdapter for group chat messages that adds no behaviour, so its rows render
 * exactly like private chat rows.
 */
package com.Talrovan.DKB.Chat;

import android.content.Context;

import com.BrinoRia.ChatMessage;
import com.android.business.GlobalData;

import java.util.List;

/**
 * 群组聊天消息列表的适配器，行与chatArrayAdapter相同。
 */
public class groupArryAdapter extends chatArrayAdapter {

	public groupArryAdapter(Context context, int textViewResourceId, List<ChatMessage> objects,
			GlobalData global) {
		super(context, textViewResourceId, objects, global);
	}
}
