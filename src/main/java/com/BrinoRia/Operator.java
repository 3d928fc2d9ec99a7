/*
 * Operator record, Serializable so ObjectSerializer can write it; readOperator sets the fields
 * down to roles, and the later fields, which have no initializers, start null or zero.
 */
package com.BrinoRia;

import com.BrinoRia.Enum.OperatorStatus;

import java.io.Serializable;
import java.util.Date;

/**
 * 客服（操作员）
 */
public class Operator implements Serializable {
	/**
	 * Held at 1L so that serialized copies stay readable after compatible field changes.
	 */
	private static final long serialVersionUID = 1L;
	public String id = "";
	public String name = "";
	public String title = "";
	/**
	 * Starts OffLine; readOperator also falls back to OffLine when the status code is missing or
	 * unknown.
	 */
	public OperatorStatus status = OperatorStatus.OffLine;
	public long permissions;
	public int departmentId;
	public int groupId;
	public int memberId;
	public String roleId = "";
	/** 可查看本客服的客服ID，以“|”分隔 */
	public String viewerIds = "";
	/** 本客服可见的客服ID，以“|”分隔 */
	public String visibleIds = "";
	public String blockedList = "";
	public String roles = "";
	public String email;
	public String mobilePhone;
	public String qq;
	public String sex;
	public String birthDay;
	public int telePhone;
	public int msn;
	public String remark;
	public Date createdTime;
	public String createUserId;
	public String permissionsValue;
	public String password;
	public Date updateTime;
	public int permissionsType;
	public String groupName;
}
