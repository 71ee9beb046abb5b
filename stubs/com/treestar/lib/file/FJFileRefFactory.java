// Stand-in for the host application's plug-in API, written from the plug-in's calls; the real class comes with the host.
package com.treestar.lib.file;

import java.io.File;
import java.io.IOException;

public class FJFileRefFactory {

	public static FJFileRef make(String path) throws IOException {
		return new FJFileRef(new File(path).getCanonicalFile());
	}
}
