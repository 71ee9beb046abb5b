// Stand-in for the host application's plug-in API, written from the plug-in's calls; the real class comes with the host.
package com.treestar.lib.gui;

import java.awt.Component;
import java.awt.Dimension;

public class GuiFactory {

	/**
	 * Holds the component at one size: minimum, preferred and maximum.
	 */
	public static void setSizes(Component component, Dimension size) {
		component.setMinimumSize(size);
		component.setPreferredSize(size);
		component.setMaximumSize(size);
	}
}
