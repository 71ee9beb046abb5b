// Stand-in for the host application's plug-in API, written from the plug-in's calls; the real class comes with the host.
package com.treestar.lib.gui.panels;

import javax.swing.JLabel;

public class FJLabel extends JLabel {

	public FJLabel() {
	}

	public FJLabel(String text) {
		super(text);
	}
}
