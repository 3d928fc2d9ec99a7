/*
 * Plain data holder for one group, filled from the categories section by OperatorListParser.
 */
package com.BrinoRia;

/**
 * 群组（客服群聊的分组）
 */
public class CategoryInfo {
	public int id;
	public String name = "";
	public String description = "";
	/** 群主客服ID */
	public int ownerId;
	public int roleId;
}
