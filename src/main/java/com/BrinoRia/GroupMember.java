/*
 * One member of a group, linking groupId to operatorId, read from groupMembers.
 */
package com.BrinoRia;

/**
 * 群组成员
 */
public class GroupMember {
	public int id;
	public int groupId;
	public int operatorId;
	public int roleId;
	/** 成员在群组内的名称，为空时显示客服名称 */
	public String name = "";
}
