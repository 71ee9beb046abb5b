package logic;

import java.util.Locale;

/**
 * Tells the operating systems apart, so that the plugin starts the matching UMAP executable.
 */
public class CMLFlowCalculator {

	private static String osName() {
		return System.getProperty("os.name", "").toLowerCase(Locale.US);
	}

	/**
	 * Linux, macOS and the other Unix systems count as Unix.
	 */
	public static boolean isUNIX() {
		String os = osName();
		return os.contains("nux") || os.contains("nix") || os.contains("mac") || os.contains("aix") || os.contains("sunos")
				|| os.contains("bsd");
	}

	public static boolean isWindows() {
		return osName().startsWith("windows");
	}
}
