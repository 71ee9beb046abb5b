// Stand-in for the host application's plug-in API, written from the plug-in's calls; the real class comes with the host.
package com.treestar.lib.xml;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An XML element: a name, string attributes and child elements. A missing attribute reads as the
 * default given, or as "", false and 0.
 */
public class SElement {

	private final String name;
	private final Map<String, String> attributes = new LinkedHashMap<>();
	private final List<SElement> children = new ArrayList<>();

	public SElement(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void addContent(SElement child) {
		children.add(child);
	}

	public SElement getChild(String childName) {
		for (SElement child : children) {
			if (child.name.equals(childName)) {
				return child;
			}
		}
		return null;
	}

	public List<SElement> getChildren() {
		return children;
	}

	public void setString(String key, String value) {
		attributes.put(key, value);
	}

	public String getString(String key) {
		return getString(key, "");
	}

	public String getString(String key, String def) {
		return attributes.getOrDefault(key, def);
	}

	public void setBool(String key, boolean value) {
		setString(key, String.valueOf(value));
	}

	public boolean getBool(String key) {
		return getBool(key, false);
	}

	public boolean getBool(String key, boolean def) {
		return attributes.containsKey(key) ? Boolean.parseBoolean(attributes.get(key)) : def;
	}

	public void setInt(String key, int value) {
		setString(key, String.valueOf(value));
	}

	public int getInt(String key) {
		return getInt(key, 0);
	}

	public int getInt(String key, int def) {
		return attributes.containsKey(key) ? Integer.parseInt(attributes.get(key)) : def;
	}

	public void setDouble(String key, double value) {
		setString(key, String.valueOf(value));
	}

	public double getDouble(String key, double def) {
		return attributes.containsKey(key) ? Double.parseDouble(attributes.get(key)) : def;
	}
}
