/*
 * Holds one visitor's state under its id: the latest SessionInfo kept apart, every SessionInfo
 * received, and the SessionMessage trail; both lists start empty and are public for callers to
 * fill.
 */
package com.android.business;

import com.BrinoRia.SessionInfo;
import com.BrinoRia.SessionMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * 一个访客：会话信息（最新的一条及全部）与浏览轨迹。
 */
public class VisitorSession {
	public String id;
	public SessionInfo lastSessionInfo;
	public List<SessionInfo> sessionInfos = new ArrayList<SessionInfo>();
	public List<SessionMessage> messages = new ArrayList<SessionMessage>();

	public VisitorSession(String id) {
		this.id = id;
	}
}
