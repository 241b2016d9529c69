/*
 * Holds a category name together with its list of AppInfoNode items; setItems keeps the list
 * reference it is given.
 */
package io.dcloud.appstream.bean;

import io.dcloud.appstream.AppInfoNode;

import java.util.List;

public class Category {
	private String name;
	private List<AppInfoNode> items;

	public List<AppInfoNode> getItems() {
		return items;
	}

	public String getName() {
		return name;
	}

	public void setItems(List<AppInfoNode> items) {
		this.items = items;
	}

	public void setName(String name) {
		this.name = name;
	}

}
