/*
 * Quick-reply category by id and name, listed under each key of replyCategories.
 */
package com.BrinoRia;

/**
 * 快捷回复分类
 */
public class ReplyCategory {
	public int id;
	public String name = "";
}
