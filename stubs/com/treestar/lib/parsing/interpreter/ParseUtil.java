// Stand-in for the host application's plug-in API, written from the plug-in's calls; the real class comes with the host.
package com.treestar.lib.parsing.interpreter;

public class ParseUtil {

	public static double getDouble(String text) {
		return Double.parseDouble(text.trim());
	}
}
