/*
 * Department or role record from the departments section of the sign-in reply, exposed through
 * plain getters.
 */
package com.BrinoRia;

/**
 * 部门或角色，带权限。
 */
public class Department {
	public int id;
	public String name = "";
	public long permissions;
	public long time;

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public long getPermissions() {
		return permissions;
	}

	public long getTime() {
		return time;
	}
}
