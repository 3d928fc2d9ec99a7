/*
 * Operator grouping by ID and name; operatorsAdapter shows one per expandable group heading.
 */
package com.BrinoRia;

/**
 * 客服分组
 */
public class ChatGroup {
	public int id;
	public String name = "";

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}
}
