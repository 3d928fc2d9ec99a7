/*
 * Visitor session record built by OperatorListParser.readSession. Strings start empty and the
 * enums start at OnlyVisit and Default, which readSession keeps when the JSON code matches no
 * constant.
 */
package com.BrinoRia;

import com.BrinoRia.Enum.SessionType;
import com.BrinoRia.Enum.VisitorStatus;

import java.util.Date;

/**
 * 访客会话信息
 */
public class SessionInfo {
	public String sessionId = "";
	public String visitorId = "";
	public String visitorName = "";
	public VisitorStatus status = VisitorStatus.OnlyVisit;
	public SessionType sessionType = SessionType.Default;
	/** 接待客服ID */
	public String operatorId = "";
	public String ownerId = "";
	/** 参与的客服ID，以“#”包围，如“#5#9#” */
	public String operatorIds = "";
	/** 地区 */
	public String region = "";
	/** 显示名称，内部对话为“名称[位置]” */
	public String displayName = "";
	public String title = "";
	public String visitorPhone = "";
	public int returnCount;
	public String language = "";
	public String keyword = "";
	public String referrer = "";
	public String visitUrl = "";
	public String role = "";
	/**
	 * Holds the creation time until readSession overwrites it, with the epoch if the key is
	 * absent.
	 */
	public Date visitTime = new Date();
	public Date lastActive = new Date();
}
