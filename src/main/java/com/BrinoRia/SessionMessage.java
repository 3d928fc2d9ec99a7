/*
 * One visited page (text, URL, time) of a visitor, read by readSessionMessage.
 */
package com.BrinoRia;

import java.util.Date;

/**
 * 访客浏览轨迹（访问的页面）
 */
public class SessionMessage {
	public String sessionId = "";
	public String visitorId = "";
	public String text = "";
	public String url = "";
	public Date time = new Date();
}
