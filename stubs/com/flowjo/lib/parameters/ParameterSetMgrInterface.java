// Stand-in for the host application's plug-in API, written from the plug-in's calls; the real class comes with the host.
package com.flowjo.lib.parameters;

import java.util.List;

/**
 * The parameters of the sample.
 */
public interface ParameterSetMgrInterface {
	List<String> getParameterNames();
}
