/*
 * Holds string constants in three nested classes. CML has command-line option prefixes, shell
 * launch tokens and pieces of output names. ERR has error texts and MSG has status texts.
 */
package logic;

public class UMAPML {
	
	public class CML {
		/**
		 * Each value-taking option ends in "=" so the value is appended directly, as in "--input="
		 * + path.
		 */
		public final static String INPUT 	  = "--input=";
		public final static String OUTPUT 	  = "--output=";
		public final static String RUNID 	  = "--runID=";
		
		public final static String N_NEIGHBORS = "--n_neighbors=";
		public final static String METRIC 	   = "--metric=";
		public final static String MIN_DIST    = "--min_dist=";
		/**
		 * These two are bare flags that take no value.
		 */
		public final static String VERBOSE     = "-v";
		public final static String ISSEQGEQ    = "-s";
		
		public final static String PYTHON	  = "python";
		/**
		 * "/bin/sh" with "-c", and "CMD" with "/C", are the usual pairs for running one command
		 * string on Unix-like and Windows shells.
		 */
		public final static String BIN_SH     = "/bin/sh";
		public final static String DASH_C     = "-c";
		public final static String SLASH_C    = "/C";
		public final static String CMD 		  = "CMD";
		
		public final static String UMAP = "UMAP";
		/**
		 * The trailing underscore lets a suffix be appended, as in "UMAP_X_" + "1".
		 */
		public final static String UMAP_X = "UMAP_X_";
		public final static String UMAP_Y = "UMAP_Y_";
		public final static String PLUGIN = "plugin";
		public final static String CSV_EXTENSION = ".csv";


		public final static String RESULTS_UMAP   = "Results_UMAP_";
	};
	
	public class ERR {
		public final static String SCRIPT_COPY_FAIL = "Could not copy script to file system.";
		public final static String INVOKE_BLOCKED   = "Blocked run again, can only be invoked by opening plugin node.";
		public final static String FAILED_CALCULATE = "Error in calculating UMAP";
		public final static String CONTACT_TECH_SUPPORT = "contact Technical Support.";
		public final static String EXCEPTION_EXECUTING  = "Exception raised when executing UMAP";
		public final static String JAR_DN_CONTAIN_RESOURCE = "Jar did not contain resource";
	};
	
	
	public class MSG {
		public final static String UMAP_COMPLETED = "UMAP completed";
		public final static String UMAP = "UMAP";
		public final static String INIT_SCRIPT = "Initiate script";
		public final static String END_SCRIPT  = "End Executing script";
	};



}
