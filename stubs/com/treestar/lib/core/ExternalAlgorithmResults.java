// Stand-in for the host application's plug-in API, written from the plug-in's calls; the real class comes with the host.
package com.treestar.lib.core;

import java.io.File;

/**
 * What a run hands back to the host: a workspace string, a CSV file, an error message and the
 * derived-parameter file that PluginHelper.createClusterParameter records.
 */
public class ExternalAlgorithmResults {

	private String workspaceString;
	private File csvFile;
	private String errorMessage;
	private String clusterParameterName;
	private File clusterParameterFile;

	public void setWorkspaceString(String workspaceString) {
		this.workspaceString = workspaceString;
	}

	public String getWorkspaceString() {
		return workspaceString;
	}

	public void setCSVFile(File csvFile) {
		this.csvFile = csvFile;
	}

	public File getCSVFile() {
		return csvFile;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setClusterParameter(String name, File file) {
		clusterParameterName = name;
		clusterParameterFile = file;
	}

	public String getClusterParameterName() {
		return clusterParameterName;
	}

	public File getClusterParameterFile() {
		return clusterParameterFile;
	}
}
