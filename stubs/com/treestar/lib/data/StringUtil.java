// Stand-in for the host application's plug-in API, written from the plug-in's calls; the real class comes with the host.
package com.treestar.lib.data;

import java.util.ArrayList;
import java.util.List;

public class StringUtil {

	/**
	 * Splits a population path such as "Lymphocytes/CD3+" into its parts, leaving out empty ones.
	 */
	public static List<String> stringToPath(String path) {
		List<String> parts = new ArrayList<>();
		for (String part : path.split("/")) {
			if (!part.isEmpty()) {
				parts.add(part);
			}
		}
		return parts;
	}
}
