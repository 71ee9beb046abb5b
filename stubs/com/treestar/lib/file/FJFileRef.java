// Stand-in for the host application's plug-in API, written from the plug-in's calls; the real class comes with the host.
package com.treestar.lib.file;

import java.io.File;

/**
 * A reference to a file on this machine.
 */
public class FJFileRef {

	private final File localFile;

	public FJFileRef(File localFile) {
		this.localFile = localFile;
	}

	public File getLocalFile() {
		return localFile;
	}
}
