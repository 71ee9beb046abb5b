// Stand-in for the host application's plug-in API, written from the plug-in's calls; the real class comes with the host.
package com.treestar.lib;

import com.flowjo.lib.parameters.ParameterSetMgrInterface;
import com.treestar.lib.core.ExternalAlgorithmResults;
import com.treestar.lib.xml.SElement;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the query element that the host hands a plug-in: attributes "sampleName" and
 * "totalEvents", a child "ExternalPopNode" with the population's "path", and a child
 * "Parameters" with one "P" child (attribute "name") per parameter of the sample.
 */
public class PluginHelper {

	public static ParameterSetMgrInterface getParameterSetMgr(SElement fcmlQueryElement) {
		SElement params = fcmlQueryElement.getChild("Parameters");
		if (params == null) {
			return null;
		}
		List<String> names = new ArrayList<>();
		for (SElement p : params.getChildren()) {
			names.add(p.getString("name"));
		}
		return () -> names;
	}

	public static SElement getExternalPopNodeElement(SElement fcmlQueryElement) {
		return fcmlQueryElement.getChild("ExternalPopNode");
	}

	public static int getNumTotalEvents(SElement fcmlQueryElement) {
		return fcmlQueryElement.getInt("totalEvents", 0);
	}

	/**
	 * Records the derived-parameter file that the host adds to the sample as a cluster parameter.
	 */
	public static void createClusterParameter(ExternalAlgorithmResults results, String name, File file) {
		results.setClusterParameter(name, file);
	}
}
