// Stand-in for the host application's plug-in API, written from the plug-in's calls; the real class comes with the host.
package com.treestar.lib.gui;

import java.awt.Component;

import javax.swing.Box;
import javax.swing.BoxLayout;

/**
 * A horizontal box holding the given components from left to right.
 */
public class HBox extends Box {

	public HBox(Component[] components) {
		super(BoxLayout.X_AXIS);
		for (Component component : components) {
			add(component);
		}
	}
}
