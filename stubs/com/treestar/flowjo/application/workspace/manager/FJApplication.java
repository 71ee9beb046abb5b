// Stand-in for the host application's plug-in API, written from the plug-in's calls; the real class comes with the host.
package com.treestar.flowjo.application.workspace.manager;

/**
 * The running application. The example host sets it with its name; "SeqGeq" gives that flavour.
 */
public class FJApplication {

	private static FJApplication instance;
	private final String appName;

	public FJApplication(String appName) {
		this.appName = appName;
	}

	public static void setInstance(FJApplication application) {
		instance = application;
	}

	public static FJApplication getInstance() {
		return instance;
	}

	public String getAppName() {
		return appName;
	}
}
