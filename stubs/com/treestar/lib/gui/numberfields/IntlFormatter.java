// Stand-in for the host application's plug-in API, written from the plug-in's calls; the real class comes with the host.
package com.treestar.lib.gui.numberfields;

import java.text.DecimalFormat;

/**
 * Formats a number with at most the given count of fraction digits.
 */
public class IntlFormatter extends DecimalFormat {

	public IntlFormatter(int fractionDigits) {
		super("0.#");
		setMaximumFractionDigits(fractionDigits);
	}
}
