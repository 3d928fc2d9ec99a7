/*
 * Two public lists of groups and their members, with a lookup of one group by its ID as text.
 */
package com.BrinoRia;

import java.util.ArrayList;
import java.util.List;

/**
 * 群组数据：群组及其成员。
 */
public class DataStore {
	public List<CategoryInfo> categories = new ArrayList<CategoryInfo>();
	public List<GroupMember> members = new ArrayList<GroupMember>();

	/**
	 * Compares the decimal text of id, so "12" finds id 12 but "012" or null finds nothing; the
	 * first match wins.
	 */
	public CategoryInfo getCategory(String groupId) {
		if (categories != null) {
			for (CategoryInfo c : categories) {
				if (String.valueOf(c.id).equals(groupId))
					return c;
			}
		}
		return null;
	}
}
