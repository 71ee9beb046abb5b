// Stand-in for the host application's plug-in API, written from the plug-in's calls; the real class comes with the host.
package com.treestar.lib;

import com.treestar.lib.xml.SElement;

public class FJPluginHelper {

	public static int getNumTotalEvents(SElement fcmlQueryElement) {
		return PluginHelper.getNumTotalEvents(fcmlQueryElement);
	}

	public static String getSampleName(SElement fcmlQueryElement) {
		return fcmlQueryElement.getString("sampleName");
	}
}
