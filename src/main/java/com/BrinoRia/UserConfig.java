/*
 * Saved sign-in settings: site, login name, password and login status.
 */
package com.BrinoRia;

/**
 * 保存的登录用户配置（*_user.config）
 */
public class UserConfig {
	public String siteId = "";
	public String loginName = "";
	public String password = "";
	public int loginStatus;
}
