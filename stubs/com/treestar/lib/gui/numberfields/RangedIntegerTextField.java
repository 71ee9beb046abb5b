// Stand-in for the host application's plug-in API, written from the plug-in's calls; the real class comes with the host.
package com.treestar.lib.gui.numberfields;

import javax.swing.JTextField;

/**
 * A text field for a whole number. What getInt returns is kept within min and max; text that is
 * no number gives the last value.
 */
public class RangedIntegerTextField extends JTextField {

	private final int min;
	private final int max;
	private int value;

	public RangedIntegerTextField(int min, int max) {
		super(6);
		this.min = min;
		this.max = max;
		value = min;
	}

	public void setInt(int newValue) {
		value = newValue;
		setText(String.valueOf(newValue));
	}

	public int getInt() {
		try {
			value = Integer.parseInt(getText().trim());
		} catch (NumberFormatException e) {
		}
		return Math.max(min, Math.min(max, value));
	}
}
