/*
 * Site limits and permissions from the peer section; the parser converts the dates from
 * milliseconds.
 */
package com.BrinoRia;

import java.util.Date;

/**
 * 站点信息：服务期限、最大在线数、域名及站点权限。
 */
public class PeerInfo {
	public Date startTime;
	public Date endTime;
	public int maxOnline;
	public String domainList = "";
	public long permissions;
}
