/*
 * One quick reply, listed under its key of the notifies section by the parser.
 */
package com.BrinoRia;

/**
 * 快捷回复
 */
public class NotifyItem {
	/** 所属分类ID（ReplyCategory.id） */
	public int groupId;
	public String title = "";
	public String content = "";
}
